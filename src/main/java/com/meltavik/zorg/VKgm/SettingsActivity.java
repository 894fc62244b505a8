/*
 * Shows the app's preference screen and keeps each entry's summary text in step with its stored
 * value. onResume fills the summaries for the ringtone, token and check-period entries from the
 * default SharedPreferences and registers this activity as a change listener, and onPause
 * unregisters it, so live updates happen only while the screen is in front. Ringtone changes come
 * through onPreferenceChange instead, because onResume attaches that listener to the ringtone
 * preference itself.
 */
package com.meltavik.zorg.VKgm;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The preferences must be loaded from XML before onResume runs, or the findPreference
        // lookups by key there would find nothing to cast.
        addPreferencesFromResource(R.xml.preferences);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The Up button in the action bar simply closes this screen and returns to whatever
            // activity started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // An empty ringtone value means silent, so the summary shows the silent label; any other
        // value is parsed as a URI and the summary shows that ringtone's title.
        if("".equals(newValue)){

            preference.setSummary(getResources().getString(R.string.pref_ringtone_silent));

        } else {

            preference.setSummary(RingtoneManager.getRingtone(this,Uri.parse((String)newValue)).getTitle(this));

        }

        // Returning true lets the preference store the new value.
        return true;

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only check_time and vk_token are handled here, because the ringtone summary is set
        // through onPreferenceChange. For example, check_time "30" gives the summary "30 "
        // followed by the minutes label.
        if (key.equals("check_time")) {

            ListPreference lp = (ListPreference) findPreference(key);

            // The default "15" matches the default the service uses for its polling period.
            lp.setSummary(sharedPreferences.getString(key,"15") + " " + getResources().getString(R.string.pref_minutes));

        } else if (key.equals("vk_token")) {

            EditTextPreference etp = (EditTextPreference) findPreference(key);

            etp.setSummary(sharedPreferences.getString(key,"token"));

        }

    }


    @Override
    protected void onResume() {

        super.onResume();

        // This registration is paired with the unregister call in onPause.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        SharedPreferences _p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

// Установим описание для списка выбора мелодии
        RingtonePreference pref = (RingtonePreference) findPreference("notify_ringtone");
        pref.setOnPreferenceChangeListener(this);

        // The same empty-means-silent rule as in onPreferenceChange sets the initial summary.
        String ringtone = _p.getString("notify_ringtone", "");
        if(ringtone.isEmpty()){

            pref.setSummary(getResources().getString(R.string.pref_ringtone_silent));

        } else {

            pref.setSummary(RingtoneManager.getRingtone(this,Uri.parse(ringtone)).getTitle(this));

        }

// Установим описание для токена
        EditTextPreference etp = (EditTextPreference) findPreference("vk_token");

        etp.setSummary(_p.getString("vk_token","token"));

// Установим описание для периода проверок
        ListPreference lp = (ListPreference) findPreference("check_time");

        lp.setSummary(_p.getString("check_time","15") + " " + getResources().getString(R.string.pref_minutes));

    }

    @Override
    protected void onPause() {

        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

}
