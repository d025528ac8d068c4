/*
 * Stand-in for the Android support library's PreferenceFragmentCompat (com.android.support:
 * preference-v7), which no registry reached here serves. It is a support Fragment whose view holds
 * a platform android.preference.PreferenceFragment: that one inflates the preferences resource and
 * shows the list.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Preferences show in a nested platform PreferenceFragment added into a generated frame, not in
 * the support library's own list.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    private static final int CONTAINER_ID = View.generateViewId();
    private int preferencesResId;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public void addPreferencesFromResource(int preferencesResId) {
        // Only stores the id, unlike the support library, which inflates the preferences right
        // away.
        this.preferencesResId = preferencesResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(CONTAINER_ID);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(CONTAINER_ID) == null) {
            Bundle arguments = new Bundle();
            arguments.putInt("preferences", preferencesResId);
            PreferenceList list = new PreferenceList();
            list.setArguments(arguments);
            getChildFragmentManager().beginTransaction().add(CONTAINER_ID, list).commit();
        }
    }

    public static class PreferenceList extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt("preferences"));
        }
    }
}
