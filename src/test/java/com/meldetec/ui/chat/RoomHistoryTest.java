/*
 * Cuts the chat connection of a joined alert room and checks that rejoining, which replays the
 * room's history, leaves the operator's earlier message shown once in the list and stored once in
 * the session. It also checks that the message keeps the time it was sent. The test waits for the
 * adapter to list the message, then closes the connection's socket by reflection to force the
 * drop. It then waits for the session's joined flag to come back.
 */
package com.meldetec.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.xmpp.XMPPChat;

import java.lang.reflect.Field;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomHistoryTest extends BackendTest {

    @Test
    public void historyGivenAgainOnRejoiningShowsEachMessageOnceAtItsTime() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        Citizen.Operator operator = new Citizen.Operator(alert, "operator");
        SimpleDateFormat time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The operator's message is stamped between this reading and the next. At one-second
        // precision the shown date must equal one of them, for example 10:00:59 before and
        // 10:01:00 after.
        String before = time.format(new Date());
        operator.say("Sent before you came");
        String after = time.format(new Date());
        // The pause puts the join at least two seconds after the send, so a date taken at join
        // time would match neither reading.
        Thread.sleep(2000);
        ChatScreen chat = Citizen.chat(device, Citizen.joined(device), alert);
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 1, 10000));
        _AlertMessage message = chat.mAdapter.mList.get(0);
        assertEquals("Sent before you came", message.text);
        assertTrue(message.date, message.date.equals(before) || message.date.equals(after));

        // The connection drops; on reconnecting the app joins again and is given the history again
        XMPPChat xmpp = XMPPChat.getInstance(chat);
        // XMPPConnection keeps its socket private, so reflection is used to close it directly, as
        // a lost network would.
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        // Clearing the flag before the socket is closed means the wait below can only pass on the
        // new join, not on the earlier one.
        Session.getInstance(chat).setXMPPJoinedFinished(false);
        ((Socket) socket.get(xmpp.mConnection)).close();
        assertTrue(Device.runUntil(() -> Session.getInstance(chat).mXMPPJoinedFinished, 40000));
        // The extra two seconds let any replayed history arrive. The checks then show it was
        // merged both in the adapter and in the session's list for the alert.
        Device.run(2000);
        assertEquals(1, chat.mListView.getAdapter().getCount());
        assertEquals(1, Session.getInstance(chat).getListMessages(alert).size());
        operator.leave();
    }
}
