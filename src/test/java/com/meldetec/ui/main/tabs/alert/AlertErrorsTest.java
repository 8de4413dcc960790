/*
 * Checks that failed alert requests end in an error dialog with the loading overlay hidden. The
 * first test logs out through the backend so CREATE_ALERT meets no session. It then cuts the
 * network before a 112 call, and finally blocks the citizen, checking each dialog and the overlay
 * after a further second. The second test removes the alert fragment right after confirming as a
 * blocked citizen, then waits for the overlay to hide.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.BasicRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertErrorsTest extends BackendTest {

    /** Job 8: a backend refusal, no network for the 112 call and a blocked citizen each show their dialog, never the overlay. */
    @Test
    public void errorsShowTheirDialogAndNoLoadingOverlay() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7ERRORS");
        // The session ends elsewhere, as the More tab's logout ends it
        BasicRequest logout = new BasicRequest();
        // The logout is sent with the encrypted enrollment, so the backend ends the session the
        // app still holds.
        logout.enrollment = Encrypt.ecryptAES(Preferences.getInstance(tabs).getEnrollment());
        new HttpsConnection<ServiceRequest>().executeHttps(logout, tabs, WebServices.Service.LOGOUT);
        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        // The fix supplies the latitude and longitude the alert request carries, as
        // CreateAlertTest checks.
        Device.fix(40.4168, -3.7038, 10f);
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        assertTrue(Device.runUntil(() -> "0102 - No session, log in".equals(dialog()), 15000));
        // The extra second lets any late show or hide of the overlay happen before it is read.
        Device.run(1000);
        assertFalse(loading(tabs));
        // The refusal leaves the user on the new-alert screen instead of moving on.
        assertTrue(shown(tabs) instanceof NewAlertScreen);

        tap(shown(tabs).getView().findViewById(R.id.call_112_button));
        // The network goes off after the confirm dialog has opened and before OK is pressed, so
        // only the call finds no network.
        network(false);
        press(R.id.ok);
        assertTrue(Device.runUntil(() -> tabs.getString(R.string.dialog_message_calls).equals(dialog()), 15000));
        Device.run(1000);
        assertFalse(loading(tabs));

        network(true);
        // With the network back, the backend's block on this citizen is the only cause of the
        // third refusal.
        backend.block("I7ERRORS", true);
        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        tap(shown(tabs).getView().findViewById(R.id.button_confirm));
        assertTrue(Device.runUntil(() -> "0126 - Citizen blocked".equals(dialog()), 15000));
        Device.run(1000);
        assertFalse(loading(tabs));
    }

    /** A blocked citizen's answer that comes once the alert screen is gone hides the overlay and crashes nothing. */
    @Test
    public void answerAfterTheScreenIsGoneHidesTheOverlay() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7GONE");
        backend.block("I7GONE", true);
        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        Device.fix(40.4168, -3.7038, 10f);
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        Device.run(1000);
        // The click and the fragment's removal happen in one step with no wait between them, so
        // the backend's answer arrives after the screen is gone.
        shown(tabs).getView().findViewById(R.id.button_confirm).performClick();
        tabs.getSupportFragmentManager().beginTransaction().remove(shown(tabs)).commit();
        // Passing shows the late answer still hid the overlay. Any exception thrown while handling
        // that answer would fail the test.
        assertTrue(Device.runUntil(() -> !loading(tabs), 15000));
    }
}
