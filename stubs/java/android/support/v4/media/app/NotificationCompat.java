/*
 * Stand-in for the Android support library's media NotificationCompat (com.android.support:
 * support-media-compat), which no registry reached here serves. MediaStyle is the platform's
 * Notification.MediaStyle.
 */
package android.support.v4.media.app;

import android.app.Notification;

public class NotificationCompat {

    public static class MediaStyle extends Notification.MediaStyle {
    }
}
