/*
 * Stand-in for the Android support library's DialogFragment (com.android.support:support-v4), which
 * no registry reached here serves. The platform's android.app.DialogFragment does the work; these
 * overloads take the support FragmentManager and FragmentTransaction stand-ins.
 */
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.platform, tag);
    }

    public int show(FragmentTransaction transaction, String tag) {
        return show(transaction.platform, tag);
    }
}
