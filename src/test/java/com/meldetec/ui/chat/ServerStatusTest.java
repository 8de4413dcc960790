/*
 * Checks how ChatScreen handles messages from the room's server participant. Each message is
 * listed as a SERVER row with its tags removed. An encrypted status tag changes the alert status
 * label, and an encrypted chat tag closes the chat. The send bar stays visible through the status
 * change and is hidden once the chat is closed.
 */
package com.meldetec.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.utils.Enums;
import com.meldetec.utils.security.Encrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest extends BackendTest {

    @Test
    public void aServerMessageChangesTheStatusAndAClosedChatHidesTheSendBar() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String alert = citizen.alert();
        Citizen.Operator server = new Citizen.Operator(alert, "server");
        ChatScreen chat = Citizen.chat(device, Citizen.joined(device), alert);
        // Three seconds let the screen finish its setup, so the send bar's starting visibility is
        // read in a settled state.
        Device.run(3000);
        View sendBar = chat.findViewById(R.id.send_layout);
        assertEquals(View.VISIBLE, sendBar.getVisibility());

        // A status of 3 is expected to show as IN_PROGRESS's text in the my_alert_status label,
        // while the send bar stays visible.
        server.say("<status>" + Encrypt.ecryptAES("3") + "</status>An operator has your alert");
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 1, 10000));
        _AlertMessage message = chat.mAdapter.mList.get(0);
        assertEquals("An operator has your alert", message.text);
        assertEquals(_AlertMessage.Type.SERVER, message.type);
        assertEquals(Enums.AlertStatus.IN_PROGRESS.toString(chat), ((TextView) chat.findViewById(R.id.my_alert_status)).getText().toString());
        assertEquals(View.VISIBLE, sendBar.getVisibility());

        // A chat tag holding 1 hides the send bar, as the GONE check below shows, and its text is
        // still listed.
        server.say("<chat>" + Encrypt.ecryptAES("1") + "</chat>The chat is closed");
        assertTrue(Device.runUntil(() -> chat.mListView.getAdapter().getCount() == 2, 10000));
        assertEquals("The chat is closed", chat.mAdapter.mList.get(1).text);
        assertEquals(View.GONE, sendBar.getVisibility());
        server.leave();
    }
}
