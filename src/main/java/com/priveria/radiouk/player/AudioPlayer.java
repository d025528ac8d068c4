/*
 * Wraps one MediaPlayer per prepare call and drives it both from the caller's setPlayWhenReady and
 * from the platform callbacks that this object itself receives. prepare must run before
 * setPlayWhenReady can reach the MediaPlayer, and until preparation ends the wish to play is only
 * stored for onPrepared to apply. Callback-driven changes pass through setPlaybackState, which
 * reports only real changes. Errors instead go through a Runnable posted to the main looper, and
 * release drops any such pending Runnable.
 */
package com.priveria.radiouk.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one stream with the platform MediaPlayer. States are numbered as PlayerService and
 * PlayerNotificationManager read them: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended. Every
 * change of the state or of playWhenReady is reported to the listener; errors are posted to the
 * main looper, so they never arrive from inside a call to this player.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private final MediaSource mediaSource;
    /**
     * Tied to the main looper, so an error posted by postError is delivered later, never within
     * the call that posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerListener listener;
    private boolean playWhenReady = false;
    /**
     * Starts as 1 (idle) and returns to 1 on release and when a posted error runs.
     */
    private int playbackState = 1;

    public AudioPlayer(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void prepare() {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnInfoListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            mediaSource.open(player);
            player.prepareAsync();
            // Set only after prepareAsync returns; if open or prepareAsync throws, the state is
            // left unchanged and the error goes out through postError.
            setPlaybackState(2);
        } catch (IOException | RuntimeException e) {
            postError(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        // The MediaPlayer is prepared only in buffering (3) or ready (4). In idle or preparing the
        // flag is only stored, and onPrepared starts playback if it is still true then.
        if (playbackState == 3 || playbackState == 4) {
            if (playWhenReady) {
                player.start();
            } else {
                player.pause();
            }
        }
        // Reported even though the state number is unchanged, because the listener also receives
        // playWhenReady.
        notifyListener();
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == 4;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void release() {
        // Removes posted errors so that none reaches the listener after release. The listener is
        // not told about the reset to idle.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        playbackState = 1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (playWhenReady) {
            mp.start();
        }
        setPlaybackState(4);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setPlaybackState(3);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setPlaybackState(4);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setPlaybackState(5);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        postError(new IOException("MediaPlayer error " + what + ", extra " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the state does not become 5.
        return true;
    }

    private void setPlaybackState(int playbackState) {
        // Same-state calls are ignored, so a second MEDIA_INFO_BUFFERING_END while ready (4) sends
        // no report.
        if (this.playbackState != playbackState) {
            this.playbackState = playbackState;
            notifyListener();
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void postError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Set without notifyListener, so onPlayerStateChanged never reports this idle
                // state; onPlayerError is the only report.
                playbackState = 1;
                if (listener != null) {
                    listener.onPlayerError(e);
                }
            }
        });
    }

    public interface PlayerListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio);
    }

    /**
     * A stream the player opens, with the user agent sent in its requests.
     */
    public abstract static class MediaSource {
        private final Context context;
        private final String userAgent;
        private final Uri uri;

        protected MediaSource(Context context, String userAgent, Uri uri) {
            this.context = context;
            this.userAgent = userAgent;
            this.uri = uri;
        }

        void open(MediaPlayer player) throws IOException {
            Map<String, String> headers = new HashMap<>();
            // With a null user agent the map stays empty and no User-Agent header is added.
            if (userAgent != null) {
                headers.put("User-Agent", userAgent);
            }
            player.setDataSource(context, uri, headers);
        }
    }
}
