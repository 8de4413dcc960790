/*
 * Checks that the third sign-up form sends its extra fields to the backend. The test fills the
 * shared _UserData singleton as the earlier forms would, enters address, other info, disability
 * and a blood type, and sends. It then finishes the SMS-code step on LoginScreen and reads the
 * stored profile back over GET_PROFILE to compare each field.
 */
package com.meldetec.ui.unused;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.meldetec.BackendTest;
import com.meldetec.Device;
import com.meldetec.User;
import com.meldetec.app.R;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.BasicRequest;
import com.meldetec.web_service.response.DataUserResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewUserP3ScreenTest extends BackendTest {

    @Test
    public void sendsNewUserWithItsExtraFieldsAndOpensLogin() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Device.fonts();
        // What the first two forms left
        _UserData user = _UserData.getInstance();
        // Document, phone and name go in AES-encrypted and the password as an MD5 hash, while
        // passClear holds the same password in plain text.
        user.documentID = Encrypt.ecryptAES("00000630D");
        user.password = Encrypt.ecryptMD5("clave123");
        user.passClear = "clave123";
        user.phone = Encrypt.ecryptAES("612000630");
        user.name = Encrypt.ecryptAES("Eva");

        NewUserP3Screen p3 = device.open(NewUserP3Screen.class, new Intent());
        User.type(p3, R.id.address_edittext, "Calle Mayor 1");
        User.type(p3, R.id.info_other_edittext, "Diabetes");
        ((CheckBox) p3.findViewById(R.id.discapacidad_checkbox)).setChecked(true);
        User.tap(p3, R.id.blood_type_button);
        // Opens the blood type list and picks the item at position 5; the profile check below
        // expects it stored as "6".
        User.pick(p3, 5);
        User.tap(p3, R.id.send);

        // Sending leads straight to LoginScreen, which shows that a code was requested; the code
        // is then entered with LoginScreenTest.sendCode.
        LoginScreen login = (LoginScreen) device.follow(10000);
        assertEquals(login.getString(R.string.ac_service_response_info_get_number), User.message(login, 1000));
        LoginScreenTest.sendCode(login, backend);
        // Polls for up to 10000 ms until an enrollment is saved, because the profile request below
        // needs it.
        assertTrue(Device.runUntil(() -> Preferences.getInstance(login).getEnrollment().length() > 0, 10000));

        BasicRequest request = new BasicRequest();
        // The request carries the saved enrollment AES-encrypted.
        request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(login).getEnrollment());
        DataUserResponse.RestResultSimCitizen citizen = ((DataUserResponse) new HttpsConnection<ServiceRequest>()
                .executeHttps(request, login, WebServices.Service.GET_PROFILE)).citizen;
        assertEquals("Calle Mayor 1", citizen.getAddress());
        assertEquals("Diabetes", citizen.getOtherInfo());
        // Profile values come back as strings, so the ticked checkbox is compared as "true".
        assertEquals("true", citizen.getDisability());
        assertEquals("6", citizen.getSimBloodType());
        assertEquals("2", citizen.getOwnership());
    }
}
