/*
 * Exercises ValidatePhoneScreen in its add-phone mode against the test backend. The first test
 * reaches it from the add-phone button on the screen the splash leads to, and logs in with the SMS
 * code. The second opens it directly with VALIDATE_SCREEN false and first tries a wrong password.
 * It then tries a phone enrolled on another terminal, which the user releases before entering the
 * code. Both tests end once an enrollment is saved in Preferences. fill is also used by
 * RememberPasswordTest and ValidatePhoneTest.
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
import com.meldetec.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A citizen adds this phone (ValidatePhoneScreen, VALIDATE_SCREEN false). */
@RunWith(RobolectricTestRunner.class)
public class AddPhoneTest extends BackendTest {

    private Device start() throws Exception {
        Device.newProcess();
        return Device.ready("https://localhost:" + backend.port());
    }

    @Test
    public void citizenLogsInAndEntersTheCodeSent() throws Exception {
        Device device = start();
        Citizen.signUp(backend, "00000624A", "clave123", "612000624", false);
        device.open(SplashScreen.class, new Intent());
        // The screen the splash leads to within 20000 ms holds the add-phone button;
        // ValidatePhoneScreen must then open within 2000 ms.
        User.tap(device.follow(20000), R.id.add_phone_button);
        ValidatePhoneScreen screen = (ValidatePhoneScreen) device.follow(2000);
        fill(screen, "00000624A", "clave123", "612000624");
        User.tap(screen, R.id.mAccess);
        assertEquals(screen.getString(R.string.ac_service_response_info_second_enrollment), User.message(screen, 10000));
        User.type(screen, R.id.mRandomNumber, backend.lastSms().replaceAll("\\D", ""));
        // The same Access button sends the code once the second-enrollment message has been shown.
        User.tap(screen, R.id.mAccess);
        assertTrue(device.follow(10000) instanceof TabsScreen);
        // A non-empty enrollment in Preferences is the lasting result of the login.
        assertTrue(Preferences.getInstance(screen).getEnrollment().length() > 0);
    }

    @Test
    public void wrongPasswordAndPhoneOnAnotherTerminal() throws Exception {
        Device device = start();
        Citizen.signUp(backend, "00000625G", "clave123", "612000625", true);
        Device.fonts();
        ValidatePhoneScreen screen = device.open(ValidatePhoneScreen.class,
                new Intent().putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", false));
        // Password clave124 differs from the clave123 signed up, so the backend answers 0101.
        fill(screen, "00000625G", "clave124", "612000625");
        User.tap(screen, R.id.mAccess);
        assertEquals("0101 - Wrong document or password", User.message(screen, 10000));

        // The phone is enrolled on another terminal: the user moves it to this one
        fill(screen, "00000625G", "clave123", "612000625");
        User.tap(screen, R.id.mAccess);
        // Only the 0119 prefix is checked; the rest of the text is not fixed by this test.
        assertTrue(User.message(screen, 10000).startsWith("0119 - "));
        User.tapDialog(screen, R.id.ok);
        assertEquals(screen.getString(R.string.ac_service_response_info_second_enrollment), User.message(screen, 10000));
        // Released: Access again is answered that the code sent is needed
        User.tapDialog(screen, R.id.dialog_button);
        User.tap(screen, R.id.mAccess);
        assertEquals(screen.getString(R.string.ac_service_response_info_second_enrollment), User.message(screen, 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mValidateCodeLayout).getVisibility());
        User.type(screen, R.id.mRandomNumber, backend.lastSms().replaceAll("\\D", ""));
        User.tap(screen, R.id.mAccess);
        // No screen change is asserted here, only that an enrollment is saved within 10000 ms.
        assertTrue(Device.runUntil(() -> Preferences.getInstance(screen).getEnrollment().length() > 0, 10000));
    }

    /**
     * Types the three login fields; the second attempt above depends on refilling them, with the
     * right password replacing the wrong one.
     */
    static void fill(ValidatePhoneScreen screen, String document, String password, String phone) {
        User.type(screen, R.id.mUserEditText, document);
        User.type(screen, R.id.mPasswordEditText, password);
        User.type(screen, R.id.mPhoneEditText, phone);
    }
}
