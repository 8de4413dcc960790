/*
 * Checks the path from the alert tree to a stored alert. After XMPP authenticates, FIRE then
 * BUILDING shows the leaf's message, Confirm sends CREATE_ALERT, and the app moves to ChatsScreen.
 * The test then reads the eleven parameters the backend received. It expects one alert in the
 * session's list, a joined room named by that alert's decrypted id, and the second tab current.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.tap;
import static com.meldetec.ui.main.tabs.alert.AlertTab.row;
import static com.meldetec.ui.main.tabs.alert.AlertTab.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.chats.ChatsScreen;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.xmpp.XMPPChat;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAlertTest extends BackendTest {

    /** Job 3: a leaf's message, Confirm sends CREATE_ALERT, and My Alerts opens with the alert and its room. */
    @Test
    public void confirmedLeafIsSentStoredJoinedAndShown() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7CREATE");
        // The room join checked at the end needs the XMPP session to be up, so authentication is
        // awaited first.
        Device.runUntil(() -> XMPPChat.getInstance(tabs).isAuthenticated(), 15000);

        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        // The fix's latitude and longitude come back unchanged as param5 and param6.
        Device.fix(40.4168, -3.7038, 10.5f);
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        assertEquals("LEAVE THE BUILDING AND KEEP AWAY FROM THE SMOKE.", AlertTreeWalkTest.text(tabs, R.id.phrase));
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        assertTrue(Device.runUntil(() -> shown(tabs) instanceof ChatsScreen, 15000));

        Map<String, String> sent = backend.lastAlert();
        // English (2) is the phone's language; the geocoder knows no address here
        assertEquals(Arrays.asList("2", "101201399499599", "10", Preferences.getInstance(tabs).getEnrollment(),
                "40.4168", "-3.7038", "3", "31", null, null, "Address unknown"),
                Arrays.asList(sent.get("param1"), sent.get("param2"), sent.get("param3"), sent.get("param4"),
                        sent.get("param5"), sent.get("param6"), sent.get("param7"), sent.get("param8"),
                        sent.get("param9"), sent.get("param10"), sent.get("param11")));
        assertEquals(1, Session.getInstance(tabs).getMyAlertList().size());
        // The session keeps the alert id encrypted, and decrypting it gives the id the room join
        // is checked by.
        String id = Encrypt.decryptAES(Session.getInstance(tabs).getMyAlertList().get(0).idAlert);
        assertTrue(XMPPChat.getInstance(tabs).isJoinedRoom(id));
        // Tab index 1 is current, the tab that holds ChatsScreen.
        assertEquals(1, tabs.<android.widget.TabHost>findViewById(android.R.id.tabhost).getCurrentTab());
    }
}
