/*
 * Follows the forgotten-password path. ValidatePhoneScreen's remember link starts
 * RememberPasswordScreen, which sends document and phone, shows the backend's answer and finishes.
 * The login screen then comes back, receives the SMS with the new password and logs in with it.
 * Both screens are driven by hand with ActivityController, so the test sets the order of their
 * lifecycle steps.
 */
package com.meldetec.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.User;
import com.meldetec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A citizen who forgot the password gets a new one by SMS, which fills the login form. */
@RunWith(RobolectricTestRunner.class)
public class RememberPasswordTest extends BackendTest {

    @Test
    public void newPasswordArrivesBySmsAndLetsTheCitizenIn() throws Exception {
        Device.newProcess();
        Device.ready("https://localhost:" + backend.port());
        Device.fonts();
        Citizen.signUp(backend, "00000627Y", "clave123", "612000627", false);
        // Built with setup() rather than through Device, so that the test itself calls pause,
        // stop, restart and resume.
        ActivityController<ValidatePhoneScreen> login = Robolectric.buildActivity(ValidatePhoneScreen.class,
                new Intent().putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", false)).setup();
        ValidatePhoneScreen screen = login.get();
        User.tap(screen, R.id.mRememberPassword);
        // Stopping the login screen matches it going to the background while the remember screen
        // is on top.
        login.pause().stop();

        // The intent started by the remember link is passed into a new controller, so any extras
        // it carries reach RememberPasswordScreen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        ActivityController<RememberPasswordScreen> remember = Robolectric.buildActivity(RememberPasswordScreen.class, next).setup();
        // The document is typed with a lowercase letter; the success message asserted below shows
        // it still matches the citizen signed up in uppercase.
        User.type(remember.get(), R.id.remember_id_document_edittext, "00000627y");
        User.type(remember.get(), R.id.remember_phone_edittext, "612000627");
        User.tap(remember.get(), R.id.remember_send_button);
        assertEquals(screen.getString(R.string.ac_service_response_info_remember_pass), User.message(remember.get(), 10000));
        User.tapDialog(remember.get(), R.id.dialog_button);
        // The dialog's button finishes the remember screen, which is then torn down while the
        // login screen is restarted and resumed.
        assertTrue(remember.get().isFinishing());
        remember.pause().stop().destroy();
        login.restart().resume();

        // The password is whatever follows the first colon, trimmed, e.g. "Your new password:
        // k7Q2" gives "k7Q2".
        String password = backend.lastSms().substring(backend.lastSms().indexOf(':') + 1).trim();
        User.sms(backend.lastSms());
        // The password field was filled from the SMS; the test never typed it.
        assertEquals(password, ((EditText) screen.findViewById(R.id.mPasswordEditText)).getText().toString());
        AddPhoneTest.fill(screen, "00000627Y", password, "612000627");
        User.tap(screen, R.id.mAccess);
        // The new password is accepted, since the login reaches the second-enrollment step instead
        // of a 0101 answer.
        assertEquals(screen.getString(R.string.ac_service_response_info_second_enrollment), User.message(screen, 10000));
    }
}
