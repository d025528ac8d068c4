/*
 * Stand-in for the Android support library's ContextCompat (com.android.support:support-v4), which
 * no registry reached here serves. It hands on to the platform Context.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
