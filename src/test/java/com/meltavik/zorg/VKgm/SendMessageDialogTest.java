/*
 * Tests the reply dialog that a row's reply button opens, against VkStub. replyToOlga stores one
 * message from Olga, opens MainActivity, taps that row's reply button and takes the dialog of the
 * DialogFragment tagged dlg1. send types text, taps send and waits for a toast, which marks a
 * finished send. The olga-token inbox shows whether a message arrived.
 */
package com.meltavik.zorg.VKgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SendMessageDialogTest {

    /**
     * The first five messages of the olga-token account, read to see whether a send arrived.
     */
    private static final String OLGA_INBOX = "messages.get?access_token=olga-token&count=5&offset=0";

    private Application app;
    private Dialog dialog;

    /** Opens the main screen with the given token and a stored message from Olga, and taps its reply button. */
    private void replyToOlga(String token) throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("first_launch", false).putString("vk_token", token).putInt("max_id", 3).commit();
        MainActivity.savePrefArrStr(app, new ArrayList<>(Collections.singletonList(
                new MainActivity.VKMessage("2", "Smirnova Olga", "Hello", "https://api.vk.com/img/olga.png", ""))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VkStub.idleUntil(() -> activity.findViewById(R.id.button).isEnabled());
        ((ListView) activity.findViewById(R.id.List)).getChildAt(0).findViewById(R.id.itemIBreply).performClick();
        // The dialog is shown through a fragment transaction, so it exists only after the looper
        // has run.
        VkStub.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("dlg1") != null);
        dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dlg1")).getDialog();
    }

    private void send(String text) throws Exception {
        ((EditText) dialog.findViewById(R.id.dialog_text)).setText(text);
        dialog.findViewById(R.id.dlg_btn_send).performClick();
        VkStub.idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Before
    public void setUp() throws Exception {
        VkStub.restart();
    }

    @Test
    public void sendDeliversEncodedTextToTheUserAndCloses() throws Exception {
        replyToOlga("group-token");
        // The heading is towhom, a colon, two spaces and the sender's name.
        assertEquals(app.getString(R.string.towhom) + ":  Smirnova Olga", ((TextView) dialog.findViewById(R.id.dlg_tv1)).getText().toString());

        // The characters &, % and ? arrive unchanged in the inbox body only if the text is
        // URL-encoded on the way.
        send("Yes, 10 & 20% off?");
        assertEquals(app.getString(R.string.MessageSend), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        String inbox = VkStub.call(OLGA_INBOX);
        assertTrue(inbox, inbox.contains("\"user_id\":100,\"date\":"));
        assertTrue(inbox, inbox.contains("\"body\":\"Yes, 10 & 20% off?\""));
    }

    @Test
    public void apiErrorAndNetworkErrorKeepTheText() throws Exception {
        replyToOlga("wrong-token");
        send("Hi");
        // VK's error text is quoted after ST_err. The dialog stays open and keeps the text, so the
        // user can retry.
        assertEquals(app.getString(R.string.ST_err) + ": \"User authorization failed: invalid access_token\"", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Hi", ((EditText) dialog.findViewById(R.id.dialog_text)).getText().toString());

        // With VkStub stopped the connection fails, and NetErr is shown instead of an API message.
        VkStub.stop();
        ShadowToast.reset();
        send("Hi");
        assertEquals(app.getString(R.string.NetErr), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void oneCharacterSendsNothingAndCancelClosesWithoutStoppingASend() throws Exception {
        replyToOlga("group-token");
        // A snapshot of the inbox, used to show that a one-character send changes nothing.
        String inbox = VkStub.call(OLGA_INBOX);
        ((EditText) dialog.findViewById(R.id.dialog_text)).setText("k");
        dialog.findViewById(R.id.dlg_btn_send).performClick();
        // For 1.5 s after tapping send with one character there is no toast and no new inbox
        // message, and the dialog stays open.
        long end = System.currentTimeMillis() + 1500;
        VkStub.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(inbox, VkStub.call(OLGA_INBOX));
        assertTrue(dialog.isShowing());

        // Closed before the reply comes
        ((EditText) dialog.findViewById(R.id.dialog_text)).setText("Bye");
        dialog.findViewById(R.id.dlg_btn_send).performClick();
        // Cancel closes the dialog while the send is still in flight. The request still completes,
        // and its toast still appears.
        dialog.findViewById(R.id.dlg_btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        VkStub.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.MessageSend), ShadowToast.getTextOfLatestToast());
        assertTrue(VkStub.call(OLGA_INBOX).contains("\"body\":\"Bye\""));
    }
}
