package com.meltavik.zorg.VKgm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README, not a test: starts the VK API stand-in, launches the app as
 * Android does from its launcher intent, and prints what the main screen shows. The system
 * property vk_token, when given, is stored first, as a user enters it in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        VkStub.restart();
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("vk_token") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vk_token", System.getProperty("vk_token")).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        VkStub.idleUntil(() -> main.findViewById(R.id.button).isEnabled());

        System.out.println(((TextView) main.findViewById(R.id.textView)).getText());
        Switch service = main.findViewById(R.id.switch1);
        System.out.println(service.getText() + ": " + (service.isChecked() ? "on" : "off"));
        ListView list = main.findViewById(R.id.List);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.itemFIO)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.itemText)).getText());
        }
    }
}
