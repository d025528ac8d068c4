/*
 * Stand-in for the Android support library's FragmentActivity (com.android.support:support-v4),
 * which no registry reached here serves. Fragments live in the platform's FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
