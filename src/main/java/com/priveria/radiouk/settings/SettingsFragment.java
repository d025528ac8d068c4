/*
 * Settings screen whose preference entries are all inflated from the settings_tab XML resource
 * when the fragment builds its preferences.
 */
package com.priveria.radiouk.settings;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.equipme.radiouk.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_tab);
    }

}
