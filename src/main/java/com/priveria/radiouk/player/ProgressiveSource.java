package com.priveria.radiouk.player;

import android.content.Context;
import android.net.Uri;

/**
 * A plain stream (MP3, AAC, ...) read as it arrives.
 */
public class ProgressiveSource extends AudioPlayer.MediaSource {

    public ProgressiveSource(Context context, String userAgent, Uri uri) {
        super(context, userAgent, uri);
    }
}
