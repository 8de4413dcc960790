/*
 * Tests ChatScreen against BackendTest's backend and the chat server. Citizen enrols a phone and
 * raises an alert, and Citizen.Operator joins that alert's room and sends messages. The tests open
 * a chat from a My Alerts row and check its header and the operator's message. Others cover a chat
 * with the server unreachable, a chat for an alert not in the session, and a chat closed before
 * its check runs. The last covers a failed chat login that is retried. Tests that set
 * meldetec.xmpp.host to an unresolvable host reset it to "localhost" in finally, so later tests
 * reach the server.
 */
package com.meldetec.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Enums;
import com.meldetec.xmpp.XMPPChat;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenAlertChatTest extends BackendTest {

    @Test
    public void aRowOpensTheChatWithTheAlertAndItsMessages() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        // The operator joins the room before the citizen's tabs open.
        Citizen.Operator operator = new Citizen.Operator(alert, "operator");
        TabsScreen tabs = Citizen.joined(device);
        operator.say("Stay where you are");
        ((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        Device.run(1000);
        ListView list = tabs.findViewById(R.id.chats_list);
        // getView builds row 0 fresh from the adapter, and clicking that view opens the chat.
        list.getAdapter().getView(0, null, list).performClick();

        ChatScreen chat = (ChatScreen) device.follow(5000);
        assertEquals("I need help", text(chat, R.id.alert_title_text_view));
        // Only the shape is checked, dd/dd/dddd dd:dd:dd, not the time itself.
        assertTrue(text(chat, R.id.my_alert_time_text_view).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Calle Mayor 1, Madrid", text(chat, R.id.my_alert_address));
        assertEquals(Enums.AlertStatus.SENT.toString(chat), text(chat, R.id.my_alert_status));
        // The operator's message arrives asynchronously; the test waits up to 10 s for exactly one
        // entry.
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 1, 10000));
        _AlertMessage message = chat.mAdapter.mList.get(0);
        assertEquals("Stay where you are", message.text);
        assertEquals(_AlertMessage.Type.OPERATOR, message.type);
        operator.leave();
    }

    @Test
    public void withoutTheChatServerTheChatSaysSoAndCloses() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        // A host under the reserved .invalid domain does not resolve, so the chat cannot connect.
        System.setProperty("meldetec.xmpp.host", "xmpp.invalid");
        try {
            Citizen citizen = Citizen.enrol(backend);
            String alert = citizen.alert();
            TabsScreen tabs = Citizen.start(device, null);
            Device.run(1000);
            // Opened directly with the alert id extra, not through the list.
            tabs.startActivity(new Intent(tabs, ChatScreen.class).putExtra("com.meldetec.intent.extra.ALERT_ID", alert));
            ChatScreen chat = (ChatScreen) device.follow(5000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(chat.getString(R.string.chat_error_no_connection), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            // the room is not joined either: the send bar goes once the check of the join has run
            Device.run(3000);
            // The send bar is hidden because the room was never joined.
            assertEquals(View.GONE, chat.findViewById(R.id.send_layout).getVisibility());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
            Device.run(500);
            assertTrue(chat.isFinishing());
        } finally {
            System.setProperty("meldetec.xmpp.host", "localhost");
        }
    }

    @Test
    public void theChatOfAnAlertNotInTheSessionSaysItIsNotAvailable() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen.enrol(backend).alert();
        // "0" is an alert id the session does not hold, so the chat cannot join its room.
        ChatScreen chat = Citizen.chat(device, Citizen.joined(device), "0");
        Device.run(3000);
        assertEquals(chat.getString(R.string.chat_error_no_join), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.send_layout).getVisibility());
    }

    @Test
    public void aChatClosedBeforeItsCheckShowsNoMoreDialogs() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        System.setProperty("meldetec.xmpp.host", "xmpp.invalid");
        try {
            String alert = Citizen.enrol(backend).alert();
            ChatScreen chat = Citizen.chat(device, Citizen.start(device, null), alert);
            Device.run(500);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
            Device.run(500);
            assertTrue(chat.isFinishing());
            // Android pauses the finished screen
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
            Device.run(3000);
            // Three more seconds cover the check that would have fired later; since the chat
            // already finished, no new dialog may show.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("meldetec.xmpp.host", "localhost");
        }
    }

    @Test
    public void aFailedChatLoginIsTriedAgainUntilItSucceeds() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        // deleteAccount is called before the tabs start, so the first chat logins fail.
        new Citizen.Operator(citizen.document).deleteAccount();
        TabsScreen tabs = Citizen.start(device, null);
        // the first login fails; so does the first retry
        Thread.sleep(2000);
        Device.run(4000);
        assertFalse(XMPPChat.getInstance(tabs).isAuthenticated());
        Citizen.Operator again = new Citizen.Operator(citizen.document);
        // After the new Operator, a later retry is expected to authenticate within 15 s of app
        // time.
        assertTrue(Device.runUntil(() -> XMPPChat.getInstance(tabs).isAuthenticated(), 15000));
        again.leave();
    }

    /**
     * Package-private helper that reads a TextView's current text by id.
     */
    static String text(ChatScreen chat, int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }
}
