package com.galronor.tracking;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that Common reads, saved in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
