/*
 * Checks the 112 button on the alert tab. With network, the button shows a confirm dialog. OK then
 * sends CREATE_ALERT_CALL, whose param2 the backend records, starts an ACTION_CALL to tel:112, and
 * leaves the overlay hidden. Without network, the same button shows the emergency numbers dialog.
 * The second test makes the session refuse first the call and then an alert, by sending each
 * service twice just before. It expects the emergency numbers dialog, a hidden overlay and no
 * location listeners left.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.web_service.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        // The call is the next activity started on the application, and call[0] keeps it for the
        // checks that follow.
        assertTrue(Device.runUntil(() -> (call[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 15000));
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:112", call[0].getDataString());
        assertEquals("111299399499599", backend.lastAlert().get("param2"));
        assertFalse(loading(tabs));

        // Without network the tap shows the emergency numbers dialog directly, with no confirm
        // step.
        network(false);
        tap(shown(tabs).getView().findViewById(R.id.call_112_button));
        assertEquals(tabs.getString(R.string.dialog_message_calls), dialog());
    }

    /** A call, then an alert, that the session refuses to send (its service went out just before): no overlay left, no updates left running, the emergency numbers. */
    @Test
    public void refusedRequestsLeaveNoOverlay() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7REFUSED");
        tap(shown(tabs).getView().findViewById(R.id.call_112_button));
        // The confirm dialog is opened first, so the two requests below can fill the session's
        // recent-send record just before OK.
        Device.run(1000);
        // the same service has just gone out twice: the session refuses it for 450 ms
        Session.getInstance(tabs).canSendRequest(WebServices.Service.CREATE_ALERT_CALL);
        Session.getInstance(tabs).canSendRequest(WebServices.Service.CREATE_ALERT_CALL);
        // OK is clicked on the latest dialog at once, with no wait, so the refusal is still in
        // force.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Device.run(1000);
        assertEquals(tabs.getString(R.string.dialog_message_calls), dialog());
        assertFalse(loading(tabs));
        LocationManager locations = (LocationManager) tabs.getSystemService(Context.LOCATION_SERVICE);
        // No location update listener remains, so the refused call leaves nothing running.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        Device.fix(40.4168, -3.7038, 10f);
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        Device.run(1000);
        // The same two sends refuse CREATE_ALERT, and the confirm follows at once so the refusal
        // still applies.
        Session.getInstance(tabs).canSendRequest(WebServices.Service.CREATE_ALERT);
        Session.getInstance(tabs).canSendRequest(WebServices.Service.CREATE_ALERT);
        shown(tabs).getView().findViewById(R.id.button_confirm).performClick();
        Device.run(1000);
        assertFalse(loading(tabs));
    }
}
