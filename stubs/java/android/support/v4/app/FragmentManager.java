/*
 * Stand-in for the Android support library's FragmentManager (com.android.support:support-v4),
 * which no registry reached here serves. It wraps the activity's platform FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    public android.app.Fragment findFragmentById(int id) {
        return platform.findFragmentById(id);
    }
}
