/*
 * Stand-in for the Android support library's FragmentTransaction (com.android.support:support-v4),
 * which no registry reached here serves. It wraps a platform FragmentTransaction.
 */
package android.support.v4.app;

public class FragmentTransaction {
    final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        platform.replace(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return platform.commit();
    }
}
