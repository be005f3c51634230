/*
 * Builds the settings screen in code with one text preference, stored under "dir" in the "app"
 * preferences. Its summary is kept showing the current folder.
 */
package com.vk.video;

import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Settings: the download folder, "dir" in the "app" preferences, which DownLoad saves into.
 */
public class MySettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("app");
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        EditTextPreference dir = new EditTextPreference(this);
        dir.setKey("dir");
        dir.setTitle("Папка для загрузок");
        // The default is written only when the key has no value yet, so a folder that was already
        // set survives reopening.
        dir.setDefaultValue(Environment.getExternalStorageDirectory() + "/Video/");
        dir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                preference.setSummary((String) value);
                // Returning true accepts the value so it is saved.
                return true;
            }
        });
        screen.addPreference(dir);
        setPreferenceScreen(screen);
        // By now the preference is attached and holds either the saved folder or the
        // external-storage default, so the summary is right from the first showing.
        dir.setSummary(dir.getText());
    }
}
