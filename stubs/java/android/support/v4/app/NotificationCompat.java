/*
 * Stand-in for the Android support library's NotificationCompat (com.android.support:support-v4),
 * which no registry reached here serves. The platform's Notification.Builder and Notification.Action
 * do the work.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }

    public static class Action extends Notification.Action {
        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
