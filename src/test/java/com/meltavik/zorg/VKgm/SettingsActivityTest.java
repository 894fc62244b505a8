/*
 * Checks that SettingsActivity shows stored preferences as their summaries, keeps those summaries
 * current when values change and on resume, and finishes on Up. The ringtone summary is the
 * sound's title, so the test registers media info for the chosen URI before changing it.
 */
package com.meltavik.zorg.VKgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Used both as the listener's new value and as the stored value read again on resume.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";

    @Test
    public void showsStoredValuesFollowsChangesAndGoesUp() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("vk_token", "group-token").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        // check_time has no stored value here, so the shown 15 and the minutes unit come from its
        // default. The ringtone shows silent and vibration shows checked.
        assertEquals("15 " + app.getString(R.string.pref_minutes), settings.findPreference("check_time").getSummary());
        assertEquals("group-token", settings.findPreference("vk_token").getSummary());
        Preference ringtone = settings.findPreference("notify_ringtone");
        assertEquals(app.getString(R.string.pref_ringtone_silent), ringtone.getSummary());
        assertTrue(((CheckBoxPreference) settings.findPreference("notify_vib_enabled")).isChecked());
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Summaries follow values written to prefs from outside the screen, with no listener call
        // in between.
        prefs.edit().putString("check_time", "30").putString("vk_token", "olga-token").commit();
        assertEquals("30 " + app.getString(R.string.pref_minutes), settings.findPreference("check_time").getSummary());
        assertEquals("olga-token", settings.findPreference("vk_token").getSummary());

        // The host knows this sound, and its title is the last part of its URI
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        // The listener returns true, so the change would be kept, and it sets the summary. An
        // empty string gives the silent text.
        assertTrue(ringtone.getOnPreferenceChangeListener().onPreferenceChange(ringtone, RINGTONE));
        assertEquals("7", ringtone.getSummary());
        assertTrue(ringtone.getOnPreferenceChangeListener().onPreferenceChange(ringtone, ""));
        assertEquals(app.getString(R.string.pref_ringtone_silent), ringtone.getSummary());
        prefs.edit().putString("notify_ringtone", RINGTONE).commit();
        // Pause and resume rebuild the ringtone summary from the stored value.
        controller.pause().resume();
        assertEquals("7", ringtone.getSummary());

        // Up finishes the activity.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
