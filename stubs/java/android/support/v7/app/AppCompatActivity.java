/*
 * Stand-in for the Android support library's AppCompatActivity (com.android.support:appcompat-v7),
 * which no registry reached here serves. The toolbar becomes the platform action bar, which shows
 * the title and the options menu. The app's theme has no title, so the window supplies no action
 * bar of its own even when one is requested, and setActionBar takes the toolbar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
