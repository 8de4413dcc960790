/*
 * With the citizen's tabs open and an operator in the alert's room, checks how an operator message
 * marks the chat unread. While My Alerts shows, a message posts one notification, shows the tab's
 * alertIcon and sets the row's last message in bold. Opening the chat shows the message and
 * appends a new one live, and clears the notifications and the session's unread flag. Going back
 * then hides the icon and unbolds the row. A second test sends a room invitation and expects one
 * message with "invited you" in the alert's session list.
 */
package com.meldetec.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest extends BackendTest {

    @Test
    public void anOperatorMessageShowsOrMarksTheChatUnreadUntilRead() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        Citizen.Operator operator = new Citizen.Operator(alert, "operator");
        TabsScreen tabs = Citizen.joined(device);
        // The shadow counts notifications posted through the tabs' NotificationManager.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE));

        // My Alerts on screen, the chat not
        TabWidget tabWidget = tabs.findViewById(android.R.id.tabs);
        tabWidget.getChildAt(1).performClick();
        Device.run(1000);
        operator.say("We are on our way");
        // Exactly one notification is expected for the first message, within 10 s.
        assertTrue(Device.runUntil(() -> notifications.size() == 1, 10000));
        Device.run(500);
        assertEquals(View.VISIBLE, tabWidget.getChildAt(1).findViewById(R.id.alertIcon).getVisibility());
        ListView list = tabs.findViewById(R.id.chats_list);
        // The row is built fresh from the adapter so it reflects the current unread state.
        TextView last = list.getAdapter().getView(0, null, list).findViewById(R.id.lastMessage);
        assertEquals("We are on our way", last.getText().toString());
        // Bold marks the chat as unread.
        assertEquals(Typeface.DEFAULT_BOLD, last.getTypeface());

        // Reading the chat clears the marks; the chat on screen shows the next message
        Device.run(1000);
        list.getAdapter().getView(0, null, list).performClick();
        ChatScreen chat = (ChatScreen) device.follow(5000);
        assertEquals("We are on our way", chat.mAdapter.mList.get(0).text);
        operator.say("Two minutes away");
        // The second message reaches the open chat, giving two entries.
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 2, 10000));
        assertEquals("Two minutes away", chat.mAdapter.mList.get(1).text);
        Device.run(500);
        // Reading the chat removes the notification posted earlier.
        assertEquals(0, notifications.size());
        assertFalse(Session.getInstance(chat).thereAreMessagesNoRead());
        Device.run(1000);
        device.back();
        Device.run(500);
        // After returning, the tab's alertIcon is hidden again.
        assertEquals(View.GONE, tabWidget.getChildAt(1).findViewById(R.id.alertIcon).getVisibility());
        last = list.getAdapter().getView(0, null, list).findViewById(R.id.lastMessage);
        // The plain typeface shows the chat is no longer marked unread.
        assertEquals(Typeface.DEFAULT, last.getTypeface());
        operator.leave();
    }

    @Test
    public void anInvitationFromTheRoomShowsInItsChat() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        Citizen.Operator operator = new Citizen.Operator(alert, "operator");
        TabsScreen tabs = Citizen.joined(device);
        // The invitation goes to an address built from the citizen's document.
        operator.invite(citizen.document + "@simasc/Smack");
        // The invitation is stored as a message of this alert in the Session; the test waits until
        // there is exactly one.
        assertTrue(Device.runUntil(() -> Session.getInstance(tabs).getListMessages(alert).size() == 1, 10000));
        assertTrue(Session.getInstance(tabs).getListMessages(alert).get(0).text.contains("invited you"));
        operator.leave();
    }
}
