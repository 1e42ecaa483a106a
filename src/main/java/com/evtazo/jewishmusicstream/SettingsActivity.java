package com.evtazo.jewishmusicstream;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.android.cts.levtec.jewishmusicstrean.R;

/**
 * The preferences the app reads. Their changes take effect when the main screen resumes.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
