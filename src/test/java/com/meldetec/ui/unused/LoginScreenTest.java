/*
 * Drives LoginScreen against the test backend. Each test starts a new device process pointed at
 * the backend's localhost port and signs a citizen up directly in the backend. It then types
 * document, password and phone, taps through the screen, reads dialogs with User.message and reads
 * codes from backend.lastSms. The first test covers a login that asks for an SMS code and ends on
 * TabsScreen. The second covers a phone tied to another terminal, then the remember-password and
 * new-user links. fill and sendCode are static so that other tests in the package can reuse them;
 * NewUserP3ScreenTest calls sendCode.
 */
package com.meldetec.ui.unused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import backend.Backend;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.User;
import com.meldetec.app.R;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.user.create_user.NewUserP1Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ui.unused.LoginScreen, which a blocked citizen's screens open. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends BackendTest {

    /**
     * Device.ready gets the HTTPS URL built from the inherited backend's port, so the app's
     * requests go to that local server.
     */
    private Device start() throws Exception {
        Device.newProcess();
        return Device.ready("https://localhost:" + backend.port());
    }

    @Test
    public void loginAsksForTheCodeThenOpensTabs() throws Exception {
        Device device = start();
        Citizen.signUp(backend, "00000628F", "clave123", "612000628", false);
        device.open(SplashScreen.class, new Intent());
        device.follow(20000);
        LoginScreen login = device.open(LoginScreen.class, new Intent());
        fill(login, "00000628F", "clave123", "612000628");
        User.tap(login, R.id.ac_act_1_access_btn);
        // Access is answered with the second-enrollment text, and the code section turns visible;
        // only after this does sendCode find its fields on screen.
        assertEquals(login.getString(R.string.ac_service_response_info_second_enrollment), User.message(login, 10000));
        assertEquals(View.VISIBLE, login.findViewById(R.id.ac_act_1_second_login).getVisibility());
        sendCode(login, backend);
        assertTrue(device.follow(10000) instanceof TabsScreen);
    }

    @Test
    public void phoneOnAnotherTerminalRememberPasswordAndNewUser() throws Exception {
        Device device = start();
        // The last sign-up argument is true here, and the login is then first answered with a 0119
        // message that the user accepts with OK, as in AddPhoneTest.
        Citizen.signUp(backend, "00000629P", "clave123", "612000629", true);
        Device.fonts();
        LoginScreen login = device.open(LoginScreen.class, new Intent());
        fill(login, "00000629P", "clave123", "612000629");
        User.tap(login, R.id.ac_act_1_access_btn);
        assertTrue(User.message(login, 10000).startsWith("0119 - "));
        User.tapDialog(login, R.id.ok);
        assertEquals(login.getString(R.string.ac_service_response_info_second_enrollment), User.message(login, 10000));
        assertEquals(View.VISIBLE, login.findViewById(R.id.ac_act_1_second_login).getVisibility());

        User.tap(login, R.id.ac_act_1_remember_password_tv);
        assertEquals(login.getString(R.string.ac_service_response_info_remember_pass), User.message(login, 10000));
        // The new password goes out by SMS; only the prefix is checked because the generated
        // password is not known to the test.
        assertTrue(backend.lastSms().startsWith("Your new password: "));

        User.tap(login, R.id.ac_act_1_new_user_tv);
        // Only the started intent is inspected; NewUserP1Screen itself is never launched.
        assertEquals(NewUserP1Screen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    static void fill(LoginScreen login, String document, String password, String phone) {
        User.type(login, R.id.ac_act_1_id_document_et, document);
        User.type(login, R.id.ac_act_1_password_et, password);
        User.type(login, R.id.ac_act_1_phone_number_et, phone);
    }

    /** Types the code the backend sent, accepts the terms and sends. */
    static void sendCode(LoginScreen login, Backend backend) {
        // Stripping every non-digit keeps just the code, e.g. an SMS reading "Code: 4821" becomes
        // "4821".
        User.type(login, R.id.ac_act_1_random_number_et, backend.lastSms().replaceAll("\\D", ""));
        ((CheckBox) login.findViewById(R.id.ac_act_1_term_of_use_cb)).setChecked(true);
        User.tap(login, R.id.ac_act_1_send_btn);
    }
}
