package com.meldetec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.meldetec.app.R;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.request.NewUserRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** The person using the phone: types, taps, reads dialogs and gets SMS. */
public final class User {

    private User() {
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a view once the click guard (Constant.CLICK_TIME) has passed. */
    public static void tap(Activity screen, int id) {
        Device.run(1000);
        screen.findViewById(id).performClick();
        Device.run(100);
    }

    /** Taps a button of the dialog on the screen. */
    public static void tapDialog(BaseActivity screen, int id) {
        Device.run(1000);
        screen.mAlertDialog.mDialog.findViewById(id).performClick();
        Device.run(100);
    }

    /** Picks an item of the spinner menu on the screen. */
    public static void pick(BaseActivity screen, int position) {
        ListView list = (ListView) screen.mAlertDialog.mDialog.findViewById(R.id.listView);
        Device.run(1000);
        list.getAdapter().getView(position, null, list).performClick();
        Device.run(100);
    }

    /** The message of the dialog shown on the screen, once one that is not the loading one shows. */
    public static String message(BaseActivity screen, long millis) {
        Device.runUntil(() -> screen.mAlertDialog.mDialog != null && screen.mAlertDialog.mDialog.isShowing()
                && screen.mAlertDialog.mDialog.findViewById(R.id.message) != null, millis);
        return ((TextView) screen.mAlertDialog.mDialog.findViewById(R.id.message)).getText().toString();
    }

    /**
     * A citizen that signed up on another phone (NEW_USER, as NewUserP2Screen sends it), with that
     * phone enrolled (LOGIN_RANDOM_NUMBER with the code) when {@code enrolled}.
     */
    public static void citizen(Backend backend, String document, String password, String phone, boolean enrolled) throws Exception {
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(document);
        user.password = Encrypt.ecryptMD5(password);
        user.phone = Encrypt.ecryptAES(phone);
        user.name = Encrypt.ecryptAES("Luis");
        user.aceptUse = Encrypt.ecryptAES("1");
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new HttpsConnection<ServiceRequest>().executeHttps(user, context, WebServices.Service.NEW_USER).isResponseOk());
        if (enrolled) {
            LoginRequest login = new LoginRequest();
            login.idDocument = user.numIdentity;
            login.password = user.password;
            login.phone = user.phone;
            login.randomNumber = Encrypt.ecryptAES(backend.lastSms().replaceAll("\\D", ""));
            assertTrue(new HttpsConnection<ServiceRequest>().executeHttps(login, context,
                    WebServices.Service.LOGIN_RANDOM_NUMBER).isResponseOk());
        }
    }

    /** An SMS arrives as the platform delivers it: SMS_RECEIVED with a 3GPP SMS-DELIVER PDU, text in UCS-2. */
    public static void sms(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC, SMS-DELIVER, sender "1234" (international), PID 0, UCS-2, time stamp, length
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte) 0x91, 0x21, 0x43, 0x00, 0x08,
                0x42, 0x21, 0x71, 0x20, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Device.run(100);
    }
}
