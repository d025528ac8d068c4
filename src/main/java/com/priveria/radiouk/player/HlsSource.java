package com.priveria.radiouk.player;

import android.content.Context;
import android.net.Uri;

/**
 * An HLS (m3u8) stream; the platform MediaPlayer reads the playlist itself.
 */
public class HlsSource extends AudioPlayer.MediaSource {

    public HlsSource(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
