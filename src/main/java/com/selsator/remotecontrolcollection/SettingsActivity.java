/*
 * Shows the preference screen built from R.xml.preferences. The framework stores each change
 * itself, so the class holds no state.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the SettingsHelper.PREF_* keys, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
