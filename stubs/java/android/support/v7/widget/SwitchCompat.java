/*
 * Stand-in for the Android support library's SwitchCompat (com.android.support:appcompat-v7), which
 * no registry reached here serves: the platform Switch.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
