/*
 * Tests VKgm_service under Robolectric against VkStub, with group-token and a chosen ringtone.
 * Once started, the service polls, resolves senders, saves new messages and max_id, and posts one
 * notification per new message while the main screen is not in front. setUp resets MainActivity's
 * static fields, because the service reads them. startService waits on the saved list size, since
 * polls finish asynchronously. texts() sorts the notification texts so that assertions do not
 * depend on arrival order.
 */
package com.meltavik.zorg.VKgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VKgmServiceTest {

    private static final String RINGTONE = "content://media/internal/audio/media/7";

    private Application app;
    private SharedPreferences prefs;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        VkStub.restart();
        // A process in which the main screen was never opened
        MainActivity._fl = null;
        MainActivity._vkAdapter = null;
        MainActivity._vkMessages = new ArrayList<>();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("vk_token", "group-token").putString("notify_ringtone", RINGTONE).commit();
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    /** Starts the service as Android does and waits until the saved list holds `saved` messages. */
    private ServiceController<VKgm_service> startService(int saved) throws Exception {
        // startCommand passes flags 0 and start id 1 to onStartCommand.
        ServiceController<VKgm_service> service = Robolectric.buildService(VKgm_service.class).create().startCommand(0, 1);
        VkStub.idleUntil(() -> MainActivity.loadPrefArrStr(app).size() == saved);
        return service;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications.getAllNotifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void pollsSavesAndNotifiesNewMessagesUntilStopped() throws Exception {
        // The later assertion lists exactly three texts, so this earlier notification must be gone
        // once the service has run.
        app.getSystemService(NotificationManager.class).notify(5, new Notification());
        // Counted before the start, so only the threads the service adds are compared.
        long threads = volleyThreads();
        ServiceController<VKgm_service> service = startService(3);
        // The polls and the three lookups share one queue of 4 network threads
        assertTrue(volleyThreads() - threads <= 4);

        // max_id is the highest id fetched, 3. The newest message comes first, with its sender's
        // name and avatar.
        assertEquals(3, prefs.getInt("max_id", 0));
        MainActivity.VKMessage first = MainActivity.loadPrefArrStr(app).get(0);
        assertEquals("Petrov Ivan", first.fio);
        assertEquals("https://api.vk.com/img/ivan.png", first.avatar);
        assertEquals("[And this link, Hello! Is the shop open on Sunday?, Here is the photo of my order]", texts().toString());
        // Each notification uses the stored ringtone, and vibrates because notify_vib_enabled was
        // not set to false.
        for (Notification n : notifications.getAllNotifications()) {
            assertEquals(Uri.parse(RINGTONE), n.sound);
            assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        }

        // Destroying the service must end the thread _PTh within 2 s.
        service.destroy();
        service.get()._PTh.join(2000);
        assertFalse(service.get()._PTh.isAlive());
    }

    private static long volleyThreads() {
        // Volley's network workers run as NetworkDispatcher threads, so matching on the class name
        // counts them.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    @Test
    public void lookupErrorLeavesThatMessageOut() throws Exception {
        // users.get does not know the sender of the newest message
        VkStub.restart("message\t7\t100\t1765001800\tFrom an unknown account");
        startService(3);
        // Waits another 1.5 s so that a late save would still show.
        long end = System.currentTimeMillis() + 1500;
        VkStub.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(3, MainActivity.loadPrefArrStr(app).size());
        // The unknown sender's message stays out of the list, yet max_id still advances to 4, so
        // the next poll does not fetch it again.
        assertEquals(4, prefs.getInt("max_id", 0));
    }

    @Test
    public void badTokenGivesTokenErrorNotification() throws Exception {
        prefs.edit().putString("vk_token", "wrong-token").commit();
        Robolectric.buildService(VKgm_service.class).create().startCommand(0, 1);
        VkStub.idleUntil(() -> notifications.size() > 0);
        // A token error is posted as notification 13.
        assertEquals("VK Token error", notifications.getNotification(13).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void noNewMessageGivesNoNotification() throws Exception {
        // With max_id 3 the poll finds nothing new.
        prefs.edit().putInt("max_id", 3).commit();
        List<MainActivity.VKMessage> before = MainActivity._vkMessages;
        Robolectric.buildService(VKgm_service.class).create().startCommand(0, 1);
        // The reply is handled once the service has loaded the stored list
        VkStub.idleUntil(() -> MainActivity._vkMessages != before);
        assertTrue(MainActivity._vkMessages != before);
        assertEquals(0, notifications.size());
        // Nothing new means no notification, and the store stays empty.
        assertEquals(0, MainActivity.loadPrefArrStr(app).size());
    }

    @Test
    public void vibratesOnlyWhenEnabled() throws Exception {
        // With vibration off, no notification sets DEFAULT_VIBRATE.
        prefs.edit().putBoolean("notify_vib_enabled", false).commit();
        startService(3);
        for (Notification n : notifications.getAllNotifications()) {
            assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        }
    }

    @Test
    public void notifiesOnlyWhileMainScreenIsNotInFront() throws Exception {
        // With _fl true, the service saves the three messages but posts no notification.
        MainActivity._fl = true;
        startService(3).destroy();
        assertEquals(0, notifications.size());

        // The screen was opened in this process and then left
        MainActivity._fl = false;
        // A fourth message, so the second run has exactly one new message to notify.
        VkStub.call("messages.send?user_id=100&message=Still+there%3F&access_token=olga-token");
        startService(4);
        assertEquals("[Still there?]", texts().toString());
    }

    @Test
    public void newMessagesJoinTheStoredList() throws Exception {
        MainActivity.savePrefArrStr(app, new ArrayList<>(Collections.singletonList(
                new MainActivity.VKMessage("2", "Smirnova Olga", "Stored", "https://api.vk.com/img/olga.png", ""))));
        startService(4);
        // The stored message stays first, and the three new ones join after it, for four in all.
        assertEquals("Stored", MainActivity.loadPrefArrStr(app).get(0).text);
    }

    @Test
    public void taskRemovalAsksForRestart() throws Exception {
        ServiceController<VKgm_service> service = startService(3);
        // Removing the task posts notification 66613, whose title is stopservice and whose text
        // asks for a restart.
        service.get().onTaskRemoved(new Intent());
        Notification stopped = notifications.getNotification(66613);
        assertEquals(app.getString(R.string.stopservice), stopped.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.needrestart), stopped.extras.getString(Notification.EXTRA_TEXT));
    }
}
