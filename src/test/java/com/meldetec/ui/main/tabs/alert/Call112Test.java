package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.ui.main.TabsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Call112Test extends BackendTest {

    /** Job 5: with network the confirm dialog, CREATE_ALERT_CALL and a call to the backend's number; without, the emergency numbers. */
    @Test
    public void callsTheNumberTheBackendGivesOrShowsEmergencyNumbers() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7CALL");
        Device.appBroadcastsOnly(NewAlertScreen.class);
        tap(shown(tabs).getView().findViewById(R.id.call_112_button));
        assertEquals(tabs.getString(R.string.dialog_help_button_call_112_text), dialog());
        press(R.id.ok);
        Intent[] call = new Intent[1];
        assertTrue(Device.runUntil(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000));
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:112", call[0].getDataString());
        assertEquals("111299399499599", backend.lastAlert().get("param2"));
        assertFalse(loading(tabs));

        network(false);
        tap(shown(tabs).getView().findViewById(R.id.call_112_button));
        assertEquals(tabs.getString(R.string.dialog_message_calls), dialog());
    }
}
