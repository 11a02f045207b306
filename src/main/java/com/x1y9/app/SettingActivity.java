/*
 * Shows the settings screen built from the same preferences XML that App uses for defaults. The up
 * arrow closes it, and the "app_version" summary gets a fixed version string. onPreferenceClick
 * returns false, which leaves clicks to default handling.
 */
package com.x1y9.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.x1y9.app.util.UiUtils;
import com.x1y9.band.R;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        UiUtils.setupActionBar(this, true, R.string.setting, R.layout.activity_setting);
        findPreference("app_version").setSummary("1.2.0");
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
