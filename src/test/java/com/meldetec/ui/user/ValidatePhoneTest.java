/*
 * Checks that ValidatePhoneScreen, opened through the validate-phone button after the splash,
 * accepts only the latest SMS code. The citizen logs in and asks for a second code. The first code
 * is refused, and the second one leads to TabsScreen.
 */
package com.meldetec.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.User;
import com.meldetec.app.R;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.main.TabsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A citizen validates this phone with a code (ValidatePhoneScreen, VALIDATE_SCREEN true). */
@RunWith(RobolectricTestRunner.class)
public class ValidatePhoneTest extends BackendTest {

    @Test
    public void citizenAsksForTheCodeTwiceAndOnlyTheLastOneLetsHimIn() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen.signUp(backend, "00000626M", "clave123", "612000626", false);
        device.open(SplashScreen.class, new Intent());
        User.tap(device.follow(20000), R.id.validate_phone_button);
        ValidatePhoneScreen screen = (ValidatePhoneScreen) device.follow(2000);
        Device.appBroadcastsOnly(ValidatePhoneScreen.class);
        AddPhoneTest.fill(screen, "00000626M", "clave123", "612000626");
        User.tap(screen, R.id.mAccess);
        // In this mode Access is answered with the get-number text, and the code layout turns
        // visible.
        assertEquals(screen.getString(R.string.ac_service_response_info_get_number), User.message(screen, 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mValidateCodeLayout).getVisibility());
        // The first SMS is kept so that its code can be tried after a newer one has been sent.
        String first = backend.lastSms();

        // The answer dialog is still open and is closed before Get number is tapped.
        screen.mAlertDialog.dismiss();
        User.tap(screen, R.id.mGetNumber);
        // The text is not checked; waiting for it means the second request has been answered
        // before lastSms is compared.
        User.message(screen, 10000);
        assertTrue(!first.equals(backend.lastSms()));
        User.type(screen, R.id.mRandomNumber, first.replaceAll("\\D", ""));
        User.tap(screen, R.id.mAccess);
        // Once a newer code exists, the earlier one is refused with 0103.
        assertEquals("0103 - Wrong code", User.message(screen, 10000));
        User.type(screen, R.id.mRandomNumber, backend.lastSms().replaceAll("\\D", ""));
        User.tap(screen, R.id.mAccess);
        assertTrue(device.follow(10000) instanceof TabsScreen);
    }
}
