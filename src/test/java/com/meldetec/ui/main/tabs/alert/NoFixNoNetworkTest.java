/*
 * Sends the fire alert twice through its category and confirm steps. The first pass has no
 * location fix, so confirming opens the phone-call dialog. Its OK starts an ACTION_CALL to
 * "tel:112" while the new-alert screen stays. The second pass turns the network off and sets a fix
 * partway through, so confirming offers the SMS dialog. Its OK sends one text that starts with the
 * stored enrollment, and the chats screen opens.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.chats.ChatsScreen;
import com.meldetec.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoFixNoNetworkTest extends BackendTest {

    /** Job 7: without a fix the phone-call dialog and a call to 112; without network the SMS dialog and the SMS. */
    @Test
    public void offersACallWithoutFixAndSendsAnSmsWithoutNetwork() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7SMS");
        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        assertEquals(tabs.getString(R.string.phonenumber_alert_title), dialog());
        press(R.id.ok);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
        assertTrue(shown(tabs) instanceof NewAlertScreen);

        // The network goes off before the second pass, and the fix comes only after the FIRE tap.
        // By confirm time the phone has a position but no connection.
        network(false);
        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        Device.fix(40.4168, -3.7038, 10.5f);
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        assertEquals(tabs.getString(R.string.error_create_alert_sms), dialog());
        press(R.id.ok);
        // The fix appears in the text exactly as given: 40.4168, -3.7038 and 10.5 become
        // "#40.4168#-3.7038#10.5#".
        assertEquals(Preferences.getInstance(tabs).getEnrollment() + "#101201399499599#40.4168#-3.7038#10.5#2#3#31#null#null",
                shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertTrue(shown(tabs) instanceof ChatsScreen);
    }
}
