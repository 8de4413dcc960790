/*
 * Drives SplashScreen's device checks with no backend by setting Robolectric shadows and settings
 * to a failing value one at a time. For each, it opens a new splash, reads the message of the
 * splash's mAlertDialog and clicks a button. Each failing value is put back before the next case
 * in the same test, so the next splash gets past it. Cancel and single-button dialogs are expected
 * to finish the splash, and the retry buttons to start a new SplashScreen.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.meldetec.Device;
import com.meldetec.R;
import com.meldetec.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** SplashScreen's device checks: each failing one shows its dialog, whose buttons close or retry. */
@RunWith(RobolectricTestRunner.class)
public class SplashDeviceChecksTest {

    /**
     * Shared by the shadows, Preferences and the intent queue read by next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() throws Exception {
        Device.newProcess();
        Device.ready(null);
    }

    @Test
    public void noSimClosesAndAChangedSimClearsTheEnrollment() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, the splash is expected to stop at the first check.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        SplashScreen splash = open().get();
        assertEquals(app.getString(R.string.alert_need_sim_card), message(splash));
        click(splash, R.id.dialog_button);
        assertTrue(splash.isFinishing());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // Both buttons are tried, each on a fresh splash. Every pass first stores an enrollment
        // and a SIM serial, so the splash is expected to see a changed SIM.
        for (int button : new int[] {R.id.cancel, R.id.ok}) {
            Preferences preferences = Preferences.getInstance(app);
            preferences.setEnrollment("enrolled with the old SIM");
            preferences.setSimSerialNumber("8934070000000000000");
            preferences.saveSettings();
            splash = open().get();
            assertEquals(app.getString(R.string.alert_sim_changed), message(splash));
            // The enrollment is already cleared while the dialog shows, before any button is
            // clicked, so both buttons start from a cleared enrollment.
            assertEquals("", Preferences.getInstance(app).getEnrollment());
            click(splash, button);
            if (button == R.id.cancel) {
                assertTrue(splash.isFinishing());
            } else {
                // "Yes" starts the checks again on a new splash.
                assertEquals(SplashScreen.class.getName(), next().getComponent().getClassName());
            }
        }
    }

    @Test
    public void noNetworkDeveloperOptionsLocationOffAndAPermissionDenied() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the later cases.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashScreen splash = open().get();
        assertEquals(app.getString(R.string.alert_msg_local_error), message(splash));
        click(splash, R.id.dialog_button);
        assertTrue(splash.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        splash = open().get();
        assertEquals(app.getString(R.string.alert_dev_options), message(splash));
        click(splash, R.id.cancel);
        assertTrue(splash.isFinishing());
        // Reset so the later cases get past the developer-options check.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);

        // Location off: first the settings prompt; once the user cancels it, the dialog.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is disabled as well as the location mode.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<SplashScreen> controller = open();
        splash = controller.get();
        // The first reaction is to start the location settings screen, not a dialog.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
        // Pause, cancelled result, then resume mimic the user coming back from the settings screen
        // without turning location on.
        controller.pause();
        splash.onActivityResult(5, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(app.getString(R.string.alert_gps_off), message(splash));
        click(splash, R.id.ok);
        assertEquals(SplashScreen.class.getName(), next().getComponent().getClassName());
        Device.ready(null);

        // With CALL_PHONE denied, the splash asks for it, and it is expected to be the first
        // permission in the request.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        splash = open().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CALL_PHONE, asked[0]);
        // The denial is delivered directly, with no pause or resume around it.
        splash.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.alert_gps_permission_not_granted), message(splash));
        click(splash, R.id.dialog_button);
        assertTrue(splash.isFinishing());
    }

    private static ActivityController<SplashScreen> open() {
        // setup runs the activity through its start, so the checks run before the controller is
        // returned.
        return Robolectric.buildActivity(SplashScreen.class).setup();
    }

    private static String message(Activity screen) {
        // Reads the splash's own dialog rather than the latest shadow dialog, so a dialog from an
        // earlier splash cannot be read by mistake.
        return ((TextView) ((SplashScreen) screen).mAlertDialog.mDialog.findViewById(R.id.message)).getText().toString();
    }

    private static void click(SplashScreen screen, int button) {
        // One second of app time before the click and 100 ms after it let the dialog settle and
        // the click's handlers run.
        Device.run(1000);
        screen.mAlertDialog.mDialog.findViewById(button).performClick();
        Device.run(100);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }
}
