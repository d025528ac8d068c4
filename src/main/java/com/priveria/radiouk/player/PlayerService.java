/*
 * Runs radio stream playback as a started and bound Android service. initializePlayer picks one of
 * up to three Base64-encoded station URLs, builds an HLS or progressive source, prepares the
 * AudioPlayer, takes Wi-Fi and wake locks and raises the foreground notification, while
 * releasePlayer undoes these steps. Player state changes and errors come back through the
 * PlayerListener methods, and errors retry another URL before reporting to the server.
 * Notification buttons, phone calls, unplugged headphones and the sleep timer all lead into
 * pausePlayback, startPlayback or releasePlayer, and UI updates go to the PlaybackCallback set by
 * the bound client. onStartCommand must run before playback, since it creates the notification
 * manager and the static handlers.
 */
package com.priveria.radiouk.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.equipme.radiouk.R;
import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.ui.ToastHelper;
import com.priveria.radiouk.network.StationApi;
import com.priveria.radiouk.notification.PlayerNotificationManager;
import com.priveria.radiouk.stations.Station;
import com.priveria.radiouk.support.ApiUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.FormBody;

@SuppressWarnings("UnnecessaryBoxing")
public class PlayerService extends Service implements AudioPlayer.PlayerListener {
    private final static String LOG_CAT = "PlayerService";
    /**
     * Static so PlayerNotificationManager can post to them without a service reference; both are
     * replaced on every onStartCommand.
     */
    public static Handler playPauseHandler;
    public static Handler exitHandler;
    private final Binder binder = new LocalBinder();
    /**
     * True when the current player still needs prepare(); set when a player is created and by
     * releasePlayer, cleared once prepare has run.
     */
    private boolean startPending = true;
    private Station station = null;
    /**
     * Failures counted for the current station; a retry follows while it stays at or below
     * maxUrlAttempts.
     */
    private int urlAttempt = 0;
    /**
     * Raised to 2 by initializePlayer when both url2 and url3 are present.
     */
    private int maxUrlAttempts = 1;
    private AudioPlayer mediaPlayer;
    /**
     * -1 until the first station is played.
     */
    private int currentStationId = -1;
    private long playbackStartTime;
    private PreferenceStore stationTracker = new PreferenceStore();
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * False when a phone call paused playback, so the idle call state resumes it; true for pauses
     * from the user or from unplugged headphones, which stay paused.
     */
    private Boolean pausedByUser = true;
    private boolean sleepTimerActive = false;
    /**
     * Seconds left, counted down once per second by the sleep timer task.
     */
    private int sleepTimerRemaining = 0;
    private final Handler sleepHandler = new Handler();
    private Runnable sleepTimerTask;
    private PlayerNotificationManager notificationManager = null;
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver();
    private PlaybackCallback playerCallback;
    private TelephonyManager telephonyManager;

    /**
     * Ringing and off-hook pause a playing stream and mark the pause as not from the user;
     * returning to idle restarts playback only after such a pause.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String IncomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mediaPlayer != null && isPlaying()) {
                    pausedByUser = false;
                    pausePlayback();
                    playerCallback.updatePlaybackControls(false, true);
                    Log.i(LOG_CAT, "State : RING RING");

                }

            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mediaPlayer != null && isPlaying()) {
                    pausedByUser = false;
                    pausePlayback();
                    playerCallback.updatePlaybackControls(false, true);
                    Log.i(LOG_CAT, "State : OFFHOOK");

                }

            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (mediaPlayer != null && isPaused() && !pausedByUser) {
                    startPlayback();
                    Log.i(LOG_CAT, "State : IDLE");

                }

            }

        }
    };


    /**
     * Listens to call state for the service's lifetime; onDestroy stops the listening.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        assert telephonyManager != null;
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }


    /**
     * Stops call listening, cancels any sleep timer and releases the player, its receiver and both
     * locks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        assert telephonyManager != null;
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        cancelSleepTimer();
        releasePlayer();
        stopSelf();
    }


    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {

    }



    /**
     * Maps the numeric state to a log label; only state 4 (ready) acts, rebuilding the
     * notification so the loading entry becomes a pause or play button and telling the UI to hide
     * its progress bar.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case 3:
                text += "buffering";
                break;
            case 5:
                text += "ended";
                break;
            case 1:
                text += "idle";
                break;
            case 4:
                text += "ready";
                notificationManager.updateNotification();
                playerCallback.hideProgressBar();
                playerCallback.updatePlaybackControls(false, false);
                break;
            case 2:
                text += "preparing";
                break;
            default:
                text += "unknown";
                break;
        }
        Log.d(LOG_CAT, "@onStateChanged" + text + ", Ms Time=" + String.valueOf((System.currentTimeMillis() - playbackStartTime)));
    }

    /**
     * Every error releases the player and counts one attempt. With maxUrlAttempts 2 the first
     * error retries on url2, the second on url3 and the third reports; with 1, a single retry runs
     * on url2 if present, otherwise on the main URL, and the second error reports.
     */
    @Override
    public void onPlayerError(Exception e) {
        Log.d(LOG_CAT, "@onError:" + station.getId() + "-" + station.getName() + "-" + ApiUtils.decodeBase64(station.getUrl()));

        urlAttempt++;
        releasePlayer();

        if (urlAttempt <= maxUrlAttempts) {
            mediaPlayer = null;
            initializePlayer(station);
        } else {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String stringError = errors.toString();

            // Sent to api_domain/api_version/error with the station id, device details, message
            // and full stack trace.
            FormBody formBody = new FormBody.Builder()
                    .add("id_emisora", Integer.toString(station.getId()))
                    .add("manufacturer", Build.MANUFACTURER)
                    .add("device", Build.MODEL)
                    .add("message", String.valueOf(e.getMessage()))
                    .add("stacktrace", stringError)
                    .add("api", String.valueOf(android.os.Build.VERSION.SDK_INT))
                    .build();

            ToastHelper toastHelper = new ToastHelper(getApplicationContext());
            toastHelper.show(getResources().getString(R.string.station_error_desc), 17, 1);

            StationApi stationsRequest = new StationApi(getApplicationContext());
            // A failure to post is only printed, so onPlaybackStopped still reaches the UI.
            try {
                stationsRequest.postErrorRequest(formBody, getResources().getString(R.string.api_domain) + "/" + getResources().getString(R.string.api_version) + "/error");
            } catch (Exception err) {
                err.printStackTrace();
            }

            playerCallback.onPlaybackStopped();

            Log.e(LOG_CAT, String.valueOf(e.getMessage()));

        }

    }



    public AudioPlayer getPlayer() {
        return mediaPlayer;
    }

    /**
     * Type 2 gives an HLS source and 3 a progressive one; any other value throws. The user agent
     * comes from the http.agent system property.
     */
    private AudioPlayer.MediaSource createMediaSource(int type, Uri uri) {
        String userAgent = System.getProperty("http.agent");
        switch (type) {
            case 2:
                return new HlsSource(this, userAgent, uri.toString());
            case 3:
                return new ProgressiveSource(this, userAgent, uri);
            default:
                throw new IllegalStateException("Exoplayer : Unsupported type: " + type);

        }
    }

    /**
     * Serves both a fresh start and a retry from onPlayerError; the same station id keeps
     * urlAttempt, so a retry picks the next URL. A new AudioPlayer is built only when none exists,
     * and prepare runs only while startPending is set.
     */
    public void initializePlayer(Station station) {
        this.station = station;

        stationTracker.saveCurrentStationId(getApplicationContext(), station.getId());

        // Switching stations resets the attempt counter before the URL is chosen, so a new station
        // starts on its main URL.
        if (currentStationId == -1 || currentStationId != station.getId()) {
            currentStationId = station.getId();
            urlAttempt = 0;
        }

        String url = ApiUtils.decodeBase64(station.getUrl());

        if (station.getUrl2() != null && station.getUrl3() != null) {
            maxUrlAttempts = 2;
            Log.d(LOG_CAT, "@initializePlayer.Número de urls :3" );
        }

        // Attempt 1 uses url2 and attempt 2 uses url3 when present; otherwise the main URL stays,
        // e.g. attempt 1 with no url2 replays the main URL.
        if (urlAttempt == 1 && station.getUrl2() != null) {
            url = ApiUtils.decodeBase64(station.getUrl2());
            Log.d(LOG_CAT, "@initializePlayer.Número de urls :2" );
        } else if (urlAttempt == 2 && station.getUrl3() != null) {
            url = ApiUtils.decodeBase64(station.getUrl3());
        }

        Log.d(LOG_CAT, "@initializePlayer.La url a reproducir es : " + url);
        playbackStartTime = System.currentTimeMillis();

        // 2 = HLS stream, 3 = any other stream
        int type = url.contains("m3u8") ? 2 : 3;

        Uri mediaUri = Uri.parse(url).buildUpon().build();
        AudioPlayer.MediaSource mediaSource = createMediaSource(type, mediaUri);

        if(mediaPlayer==null) {
            mediaPlayer = new AudioPlayer(mediaSource);
            mediaPlayer.setListener(this);
            startPending = true;
        }

        if (startPending) {
            mediaPlayer.prepare();
            startPending = false;
        }
        // Both locks are created and acquired only when absent, so retries do not take them again;
        // releasePlayer releases and clears them.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert wifiManager != null;
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOG_CAT);
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
        if (wakeLock == null) {

            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            assert powerManager != null;
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_CAT);
            // The wake lock lapses after 600000 ms, ten minutes, even if releasePlayer never runs.
            wakeLock.acquire(600000);

        }

        mediaPlayer.setPlayWhenReady(true);

        // Returns at once when the notification is already in the foreground.
        notificationManager.startForegroundNotification();

        registerReceiver(noisyReceiver, noisyFilter);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Recreates both static handlers on every start command, bound to this instance on the main
     * thread; the notification manager is made only once per service instance. START_STICKY asks
     * the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        playPauseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String action = (String) msg.obj;
                // Play always clears pausedByUser and starts, even with no player, in which case
                // startPlayback builds one from the last station; pause is honoured only while a
                // player exists.
                if (action.equalsIgnoreCase(getResources().getString(R.string.play))) {
                    pausedByUser = false;
                    PlayerService.this.startPlayback();
                } else if (mediaPlayer != null && action.equalsIgnoreCase(getResources().getString(R.string.pause))) {
                    pausedByUser = true;
                    PlayerService.this.pausePlayback();
                    playerCallback.updatePlaybackControls(false, true);
                }
                Log.d(LOG_CAT, "@onStartCommand.PLAY_PAUSE_HANDLER: " + action);
                return false;
            }
        });

        exitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                PlayerService.this.releasePlayer();
                playerCallback.onExitRequested();
                Log.d(LOG_CAT, "@onStartCommand.EXIT_HANDLER: " + msg.obj);
                return false;
            }
        });

        if (this.notificationManager == null) {
            this.notificationManager = new PlayerNotificationManager(this);
            Log.d(LOG_CAT, "@onStartCommand:Notification call");

        } else {
            Log.d(LOG_CAT, "@onStartCommand:Notification not called");

        }

        Log.d(LOG_CAT, "@onStartCommand:START_STICKY");

        return START_STICKY;
    }



    /**
     * Pauses by clearing playWhenReady, so the player and its stream stay loaded; the notification
     * rebuild then shows the play action.
     */
    public void pausePlayback() {
        Log.d(LOG_CAT, "@pauseMediaPlayer() called");
        if (mediaPlayer != null) {
            mediaPlayer.setPlayWhenReady(false);
            notificationManager.updateNotification();
        }
    }


    public void setPlaybackCallback(PlaybackCallback callback) {
        playerCallback = callback;
    }


    /**
     * Resumes an existing player, or rebuilds one from the last station after a release; station
     * must have been set by an earlier initializePlayer.
     */
    public void startPlayback() {
        Log.d(LOG_CAT, "@startMediaPlayer() called");
        if (mediaPlayer != null) {
            mediaPlayer.setPlayWhenReady(true);
            notificationManager.updateNotification();
        } else {
            initializePlayer(station);
        }
    }

    /**
     * Each step is guarded, so repeated calls do nothing extra; an error from unregistering the
     * noisy receiver is logged, not thrown. Resetting startPending makes the next initializePlayer
     * prepare the new player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            notificationManager.stopForegroundNotification();
            mediaPlayer.release();
            mediaPlayer = null;

            try {
                unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(LOG_CAT, "IllegalArgumentException unregistering receiver.");
            }
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        startPending = true;

    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }


    /**
     * False with no player, so the call listener does not resume playback after a release.
     */
    public boolean isPaused() {
        return mediaPlayer != null && !mediaPlayer.isPlaying();
    }

    public int getSleepTimerRemaining() {
        return sleepTimerRemaining;
    }

    public boolean isSleepTimerActive() {
        return sleepTimerActive;
    }

    /**
     * Counts down in seconds, one tick per 1000 ms: 1 minute gives 60, ticks report 59 down to 1,
     * and the 60th tick reaches 0, stops posting and requests exit.
     */
    public void startSleepTimer(int minutes) {

        this.sleepTimerRemaining = minutes * 60;
        this.sleepTimerActive = true;

        sleepTimerTask = new Runnable() {
            @Override
            public void run() {
                sleepTimerRemaining--;

                if (sleepTimerRemaining < 1) {

                    sleepHandler.removeCallbacks(sleepTimerTask);
                    sleepTimerActive = false;
                    playerCallback.onExitRequested();

                } else {

                    sleepHandler.postDelayed(sleepTimerTask, 1000);
                    playerCallback.onPositionChanged(sleepTimerRemaining);

                }
            }
        };

        sleepHandler.postDelayed(sleepTimerTask, 1000);
    }

    /**
     * Also zeroes the remaining seconds and clears the flag, so the getters report no timer.
     */
    public void cancelSleepTimer() {
        sleepHandler.removeCallbacks(sleepTimerTask);
        sleepTimerActive = false;
        sleepTimerRemaining = 0;
    }

    public Station getStation() {
        return this.station;
    }


    public void setPausedByUser(boolean pausedByUser) {
        this.pausedByUser = pausedByUser;
    }


    /**
     * Unplugging headphones pauses and counts as a user pause, so the end of a phone call does not
     * resume playback.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i(LOG_CAT, "BecomingNoisyReceiver");
                pausedByUser = true;
                PlayerService.this.pausePlayback();
                playerCallback.updatePlaybackControls(false, true);
            }
        }
    }


    /**
     * Lets a bound client in the same process reach the service directly, for example to call
     * setPlaybackCallback.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
