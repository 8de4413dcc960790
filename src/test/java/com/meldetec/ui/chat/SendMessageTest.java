/*
 * Drives ChatScreen's send button through the send helper and checks what the room's participants
 * receive. In the first test, angle brackets are stripped from the text and a script-only text
 * never shows or reaches the operator. The citizen's text appears as an OWN row. Once a server
 * message carries an encrypted Seneca id, the next text also goes to the Seneca user, prefixed
 * with the plain id in a seneca tag. The second test disconnects XMPPChat and shows that a send
 * then adds no row.
 */
package com.meldetec.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.xmpp.XMPPChat;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest extends BackendTest {

    @Test
    public void theSanitisedTextGoesToTheRoomAndShowsOnceEchoed() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        Citizen.Operator operator = new Citizen.Operator(alert, "operator");
        Citizen.Operator server = new Citizen.Operator(alert, "server");
        Citizen.Operator seneca = new Citizen.Operator("userseneca");
        ChatScreen chat = Citizen.chat(device, Citizen.joined(device), alert);

        send(chat, "<script>alert(1)</script>");
        send(chat, "Help <b>me</b>");
        // Only one row appears although two texts were sent, and operator.heard holding one
        // message confirms the script text never went out.
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 1, 10000));
        _AlertMessage own = chat.mAdapter.mList.get(0);
        // The angle brackets are removed and everything else is kept, so "Help <b>me</b>" becomes
        // "Help bme/b".
        assertEquals("Help bme/b", own.text);
        assertEquals(_AlertMessage.Type.OWN, own.type);
        assertTrue(operator.heard("Help bme/b"));
        assertEquals(1, operator.heard.size());
        // Before any Seneca id has arrived, nothing is copied to the Seneca user.
        assertTrue(seneca.heard.isEmpty());

        // A Seneca id comes in a server message; the next text also goes to the Seneca user
        server.say("<status>" + Encrypt.ecryptAES("2") + "</status><seneca>" + Encrypt.ecryptAES("77") + "</seneca>Operator assigned");
        // The status and seneca tags are taken out of the listed text, leaving only "Operator
        // assigned".
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 2, 10000));
        assertEquals("Operator assigned", chat.mAdapter.mList.get(1).text);
        send(chat, "Thanks");
        assertTrue(Device.runUntil(() -> seneca.heard.size() == 1, 10000));
        Message copy = seneca.heard.get(0);
        // The copy carries the decrypted id, 77, in a seneca tag and comes from the citizen's
        // document at simasc. The room operator never receives this tagged form.
        assertEquals("<seneca>77</seneca>Thanks", copy.getBody());
        assertTrue(copy.getFrom().startsWith(citizen.document + "@simasc"));
        assertFalse(operator.heard("<seneca>77</seneca>Thanks"));
        operator.leave();
        server.leave();
        seneca.leave();
    }

    @Test
    public void withoutTheChatConnectionNothingIsSent() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        Citizen.Operator server = new Citizen.Operator(alert, "server");
        ChatScreen chat = Citizen.chat(device, Citizen.joined(device), alert);
        server.say("<seneca>" + Encrypt.ecryptAES("77") + "</seneca>Operator assigned");
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 1, 10000));
        XMPPChat.getInstance(chat).disconnect();
        send(chat, "Thanks");
        // The count stays at the one server message: with the connection gone, the typed text is
        // neither sent nor listed.
        assertEquals(1, chat.mListView.getAdapter().getCount());
        server.leave();
    }

    static void send(ChatScreen chat, String text) {
        // The first wait lets the screen settle before typing, and the wait after the click lets
        // its work run. The row counts in the tests rely on both.
        Device.run(1000);
        ((EditText) chat.findViewById(R.id.send_text_edit_text)).setText(text);
        chat.findViewById(R.id.butSend).performClick();
        Device.run(500);
    }
}
