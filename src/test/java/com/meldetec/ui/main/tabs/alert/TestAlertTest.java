/*
 * Sends the test alert for "I7TEST" once chat is authenticated, then polls for its confirmation
 * dialog. It checks the parameter the backend received and that the new-alert screen stays. It
 * also checks that the session keeps exactly one alert in My Alerts and that the chat has joined a
 * room keyed by that alert's decrypted id.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.xmpp.XMPPChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestAlertTest extends BackendTest {

    /** Job 4: the test alert goes out and, stored in My Alerts with its chat room joined, its dialog confirms it. */
    @Test
    public void testAlertIsConfirmedAndKeptInMyAlerts() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7TEST");
        // Polls up to 15000 ms for chat authentication before starting, because the last assertion
        // looks for a joined room.
        Device.runUntil(() -> XMPPChat.getInstance(tabs).isAuthenticated(), 15000);
        tap(row(tabs, R.id.gv_new_alert_icons, "TEST ALERT"));
        Device.fix(40.4168, -3.7038, 10f);
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        String confirmed = tabs.getString(R.string.error_create_test_alert);
        assertTrue(Device.runUntil(() -> confirmed.equals(dialog()), 15000));
        assertEquals("109299399499599", backend.lastAlert().get("param2"));
        assertTrue(shown(tabs) instanceof NewAlertScreen);
        assertEquals(1, Session.getInstance(tabs).getMyAlertList().size());
        // The stored id is AES-encrypted, so it is decrypted before being looked up among the
        // joined rooms.
        String id = Encrypt.decryptAES(Session.getInstance(tabs).getMyAlertList().get(0).idAlert);
        assertTrue(XMPPChat.getInstance(tabs).mMultiUserChatMap.containsKey(id));
    }
}
