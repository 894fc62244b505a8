/*
 * Drives MainActivity under Robolectric against the VK API that VkStub serves, and checks three
 * things: the status line, the ListView rows, and what default SharedPreferences holds (the
 * message list through savePrefArrStr/loadPrefArrStr, max_id, service_enabled). setUp restarts
 * VkStub and marks the first launch as done, so every test starts from the same server messages
 * and skips the instruction screen unless it removes that flag. open stores a token, builds the
 * activity and waits until the button is enabled again, which the tests take as the end of the
 * check run at start.
 */
package com.meltavik.zorg.VKgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Brings back VkStub's starting messages, so counts such as three new messages and max_id
        // 3 hold in each test.
        VkStub.restart();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without this flag onCreate would start InstructionActivity. Only
        // firstLaunchOpensInstructionOnce removes it.
        prefs.edit().putBoolean("first_launch", false).commit();
    }

    /** Stores two messages as an earlier run left them: one with an attachment image, one without. */
    private void storeTwoMessages() {
        // Stored newest first, so Olga is row 0 and Ivan is row 1. The empty last argument of
        // Ivan's message gives a row with no attachment image.
        MainActivity.savePrefArrStr(app, new ArrayList<>(Arrays.asList(
                new MainActivity.VKMessage("2", "Smirnova Olga", "Stored one", "https://api.vk.com/img/olga.png", "https://api.vk.com/img/a.png"),
                new MainActivity.VKMessage("1", "Petrov Ivan", "Stored \"two\"", "https://api.vk.com/img/ivan.png", ""))));
    }

    /** Opens the main screen with the given VK token and waits for the check that it runs at once. */
    private MainActivity open(String token) throws Exception {
        prefs.edit().putString("vk_token", token).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button stays disabled while a check runs, so waiting for it makes the status text
        // and rows final.
        VkStub.idleUntil(() -> activity.findViewById(R.id.button).isEnabled());
        return activity;
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private static View row(MainActivity activity, int position) {
        // getChildAt indexes the row views that are laid out, which for these short lists start at
        // row 0.
        return ((ListView) activity.findViewById(R.id.List)).getChildAt(position);
    }

    private static String rowText(MainActivity activity, int position) {
        View row = row(activity, position);
        return ((TextView) row.findViewById(R.id.itemFIO)).getText() + ": " + ((TextView) row.findViewById(R.id.itemText)).getText();
    }

    /** Whether Picasso has put the stand-in's 60x40 image into the view. */
    private static boolean loaded(ImageView view) {
        // A width of 60 tells a loaded image from a placeholder drawable. No bitmap, or a bitmap
        // of any other width, counts as not loaded.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 60;
    }

    @Test
    public void launcherOpensMainScreenWithStoredMessagesAndChecksAtOnce() throws Exception {
        storeTwoMessages();
        prefs.edit().putString("vk_token", "ivan-token").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher intent targets MainActivity, so the activity is
        // started the way the launcher does it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Read before any idling: the check is still running, yet the stored rows are already
        // shown.
        assertEquals(app.getString(R.string.CheckingMessages), status(activity));
        ViewGroup first = (ViewGroup) row(activity, 0).findViewById(R.id.itemLL);
        ViewGroup second = (ViewGroup) row(activity, 1).findViewById(R.id.itemLL);
        // Child 1 of itemLL is the attachment image, which only a message with an att_img has. The
        // wait covers both avatars and Olga's attachment.
        VkStub.idleUntil(() -> loaded((ImageView) first.getChildAt(1))
                && loaded((ImageView) first.findViewById(R.id.itemIcon))
                && loaded((ImageView) second.findViewById(R.id.itemIcon)));

        assertEquals(app.getString(R.string.nonewmes), status(activity));
        // No service is listed as running, so the switch starts off.
        assertFalse(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertEquals("Smirnova Olga: Stored one", rowText(activity, 0));
        assertEquals("Petrov Ivan: Stored \"two\"", rowText(activity, 1));
        assertTrue(loaded((ImageView) first.getChildAt(1)));
        assertTrue(loaded((ImageView) first.findViewById(R.id.itemIcon)));
        assertTrue(loaded((ImageView) second.findViewById(R.id.itemIcon)));
        // Ivan's message has an empty att_img, so its itemLL holds only one child.
        assertEquals("no attachment image", 1, second.getChildCount());
    }

    @Test
    public void switchShowsRunningService() throws Exception {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, VKgm_service.class);
        // The switch state comes from the list of running services, so listing VKgm_service here
        // turns the switch on.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        assertTrue(((Switch) open("ivan-token").findViewById(R.id.switch1)).isChecked());
    }

    @Test
    public void firstLaunchOpensInstructionOnce() throws Exception {
        // With first_launch removed, open starts InstructionActivity. The second open finds the
        // flag that the first one set and starts nothing.
        prefs.edit().remove("first_launch").commit();
        open("ivan-token");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), started.getComponent().getClassName());
        InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, started).setup().get();
        // The instruction layout's root is a scroll container whose first child is the instruction
        // text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) instruction.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.instruction), ((TextView) scroll.getChildAt(0)).getText().toString());

        open("ivan-token");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void checkAddsNewMessagesOnTopAndSavesThem() throws Exception {
        // The check's worker runs to its end before the main thread takes what it found
        List<Runnable> workers = new ArrayList<>();
        // Queues the check's AsyncTask instead of running it. The test then runs the background
        // part on its own thread and lets the main looper deliver the result afterwards.
        ShadowPausedAsyncTask.overrideExecutor(workers::add);
        prefs.edit().putString("vk_token", "group-token").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Restores normal execution for later tasks in this test, such as the button's check.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread worker = new Thread(workers.get(0));
        worker.start();
        worker.join();
        // The shown list is still empty after the worker has ended, which proves the background
        // part only fetches and the main thread applies the result.
        assertTrue("the shown list changed off the main thread", MainActivity._vkMessages.isEmpty());
        VkStub.idleUntil(() -> activity.findViewById(R.id.button).isEnabled());

        assertEquals(app.getString(R.string.newmes), status(activity));
        assertEquals("Petrov Ivan: And this link", rowText(activity, 0));
        // The newest message, Ivan's link, comes first.
        assertEquals("Smirnova Olga: Here is the photo of my order", rowText(activity, 1));
        List<MainActivity.VKMessage> saved = MainActivity.loadPrefArrStr(app);
        assertEquals(3, saved.size());
        assertEquals("https://api.vk.com/img/link.png", saved.get(0).att_img);
        assertEquals("https://api.vk.com/img/order.png", saved.get(1).att_img);
        assertEquals("", saved.get(2).att_img);
        // The three new messages are saved in display order, and max_id becomes the highest id
        // fetched, 3.
        assertEquals(3, prefs.getInt("max_id", 0));

        activity.findViewById(R.id.button).performClick();
        VkStub.idleUntil(() -> activity.findViewById(R.id.button).isEnabled());
        // A second check with max_id 3 finds nothing new.
        assertEquals(app.getString(R.string.nonewmes), status(activity));

        // Adds one more message through messages.send. The next check counts it as id 4, shows it
        // on top and stores four messages.
        VkStub.call("messages.send?user_id=100&message=Are+you+there%3F&access_token=olga-token");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_checkmsg));
        VkStub.idleUntil(() -> activity.findViewById(R.id.button).isEnabled());
        assertEquals(app.getString(R.string.newmes), status(activity));
        assertEquals("Smirnova Olga: Are you there?", rowText(activity, 0));
        assertEquals(4, MainActivity.loadPrefArrStr(app).size());
        assertEquals(4, prefs.getInt("max_id", 0));
    }

    @Test
    public void checkReportsTokenNetworkAndUnknownErrors() throws Exception {
        // A token rejected by the API shows tokenerr.
        assertEquals(app.getString(R.string.tokenerr), status(open("wrong-token")));

        // A server that takes the connection but never answers: the 2 s timeout
        VkStub.pause();
        assertEquals(app.getString(R.string.NetErr), status(open("group-token")));

        // No server at all: the connection is refused, which the check does not count as a timeout
        VkStub.stop();
        MainActivity activity = open("group-token");
        assertEquals(app.getString(R.string.UnkError), status(activity));
        // The failed check adds no rows and leaves max_id at 0.
        assertEquals(0, ((ListView) activity.findViewById(R.id.List)).getCount());
        assertEquals(0, prefs.getInt("max_id", 0));
    }

    @Test
    public void failedLookupKeepsAddedMessagesWithoutDuplicates() throws Exception {
        // users.get does not know the sender of the newest message
        VkStub.restart("message\t7\t100\t1765001800\tFrom an unknown account");
        MainActivity activity = open("group-token");
        assertEquals(app.getString(R.string.UnkError), status(activity));
        // The retry fails on the same unknown sender. It keeps the three messages already added
        // without duplicating them, and max_id stays at 3.
        activity.findViewById(R.id.button).performClick();
        VkStub.idleUntil(() -> activity.findViewById(R.id.button).isEnabled());
        assertEquals(3, ((ListView) activity.findViewById(R.id.List)).getCount());
        assertEquals(3, MainActivity.loadPrefArrStr(app).size());
        assertEquals(3, prefs.getInt("max_id", 0));
    }

    @Test
    public void deleteRemovesOneRowFromScreenAndStore() throws Exception {
        storeTwoMessages();
        MainActivity activity = open("ivan-token");
        // Deleting row 0 removes Olga's message. The wait is on the child count because the list
        // redraws after the change.
        row(activity, 0).findViewById(R.id.itemIBdel).performClick();
        VkStub.idleUntil(() -> ((ListView) activity.findViewById(R.id.List)).getChildCount() == 1);

        assertEquals(1, ((ListView) activity.findViewById(R.id.List)).getCount());
        assertEquals("Petrov Ivan: Stored \"two\"", rowText(activity, 0));
        List<MainActivity.VKMessage> saved = MainActivity.loadPrefArrStr(app);
        assertEquals(1, saved.size());
        assertEquals("Stored \"two\"", saved.get(0).text);
    }

    @Test
    public void clearEmptiesListFromButtonAndMenu() throws Exception {
        storeTwoMessages();
        MainActivity activity = open("ivan-token");
        // button3 clears at once without a check, and the VKmessages key is removed rather than
        // stored empty.
        activity.findViewById(R.id.button3).performClick();
        assertEquals(0, ((ListView) activity.findViewById(R.id.List)).getCount());
        assertNull(prefs.getString("VKmessages", null));

        // A fresh store and a new activity, so the menu path is tested on its own.
        storeTwoMessages();
        activity = open("ivan-token");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        assertEquals(0, ((ListView) activity.findViewById(R.id.List)).getCount());
        assertNull(prefs.getString("VKmessages", null));
    }

    @Test
    public void switchStartsAndStopsService() throws Exception {
        MainActivity activity = open("ivan-token");
        Switch service = activity.findViewById(R.id.switch1);

        // The first click starts VKgm_service, shows startservice and stores service_enabled true.
        // The second click stops it, shows stopservice and stores false.
        service.performClick();
        assertEquals(VKgm_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.startservice), status(activity));
        assertTrue(prefs.getBoolean("service_enabled", false));

        service.performClick();
        assertEquals(VKgm_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.stopservice), status(activity));
        assertFalse(prefs.getBoolean("service_enabled", true));
    }

    @Test
    public void settingsMenuOpensSettings() throws Exception {
        open("ivan-token").onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoInstructionOpensYoutubeAppElseBrowser() throws Exception {
        MainActivity activity = open("ivan-token");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_vid_instr));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The YouTube app scheme is tried first. Robolectric by default accepts any started
        // intent, so no fallback happens here.
        assertEquals("vnd.youtube:" + MainActivity.YouTubeVideoID, video.getDataString());

        // No app takes vnd.youtube, a browser takes https
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Now that activities are checked, the vnd.youtube intent throws
        // ActivityNotFoundException, so the https intent that this filter resolves is started
        // instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_vid_instr));
        assertEquals("https://www.youtube.com/watch?v=" + MainActivity.YouTubeVideoID,
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitFinishesFromButtonAndMenu() throws Exception {
        MainActivity activity = open("ivan-token");
        // button2 and menu_exit both finish the activity.
        activity.findViewById(R.id.button2).performClick();
        assertTrue(activity.isFinishing());

        activity = open("ivan-token");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        assertTrue(activity.isFinishing());
    }
}
