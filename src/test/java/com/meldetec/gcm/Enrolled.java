package com.meldetec.gcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meldetec.Device;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.request.NewUserRequest;
import com.meldetec.web_service.response.EnrollmentResponse;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * A citizen enrolled through the backend as NewUserP2Screen and ValidatePhoneScreen do (NEW_USER,
 * then LOGIN_RANDOM_NUMBER with the SMS code, the enrollment stored in Preferences), on a new phone;
 * and what the platform does around the app: GCM delivering a push, another app coming to the front.
 */
public final class Enrolled {

    public static final String PHONE = "611222333", PASSWORD = "clave1234";

    private Enrolled() {
    }

    /** Enrols {@code document} on a new phone; the app is not started yet. */
    public static Device phone(Backend backend, String document) throws Exception {
        // XMPPChat reads its host once, when Device.newProcess first loads the class
        System.setProperty("meldetec.xmpp.host", "localhost");
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Context app = RuntimeEnvironment.getApplication();
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(document);
        user.password = Encrypt.ecryptMD5(PASSWORD);
        user.name = Encrypt.ecryptAES("Eva");
        user.secondName = Encrypt.ecryptAES("Gil");
        user.email = Encrypt.ecryptAES("eva@example.org");
        user.simLanguage = Encrypt.ecryptAES(Enums.Languages.ENGLISH.code);
        user.simPhoneCountryCode = Encrypt.ecryptAES(Enums.CountryCode.SPAIN.id);
        user.simTypeDocumentIdentity = Encrypt.ecryptAES(Enums.DocumentType.DNI.code);
        user.ownership = Encrypt.ecryptAES(Enums.Titularidad.PROPIO.code);
        user.phone = Encrypt.ecryptAES(PHONE);
        user.aceptUse = Encrypt.ecryptAES("1");
        new HttpsConnection<ServiceRequest>().executeHttps(user, app, WebServices.Service.NEW_USER);
        LoginRequest login = new LoginRequest();
        login.language = Encrypt.ecryptAES(Enums.Languages.ENGLISH.code);
        login.idDocument = Encrypt.ecryptAES(document);
        login.password = Encrypt.ecryptMD5(PASSWORD);
        login.codCountry = Encrypt.ecryptAES(Enums.CountryCode.SPAIN.code);
        login.phone = Encrypt.ecryptAES(PHONE);
        login.randomNumber = Encrypt.ecryptAES(backend.lastSms().replaceAll("\\D", ""));
        EnrollmentResponse enrolled = (EnrollmentResponse) new HttpsConnection<ServiceRequest>()
                .executeHttps(login, app, WebServices.Service.LOGIN_RANDOM_NUMBER);
        Preferences preferences = Preferences.getInstance(app);
        preferences.setEnrollment(Encrypt.decryptAES(enrolled.enrollment));
        preferences.setPhone(PHONE);
        preferences.setConuntryCode(Enums.CountryCode.SPAIN.code);
        preferences.setSimSerialNumber(Device.SIM_SERIAL);
        preferences.saveSettings();
        return device;
    }

    /** Opens SplashScreen with {@code intent} and follows the app to TabsScreen. */
    public static TabsScreen tabs(Device device, Intent intent) {
        device.open(SplashScreen.class, intent);
        while (!(device.screen() instanceof TabsScreen) && device.follow(20000) != null) {
            // each screen the app opens
        }
        if (!(device.screen() instanceof TabsScreen)) {
            throw new AssertionError("The app stopped on " + device.screen());
        }
        return (TabsScreen) device.screen();
    }

    /** A push as GCM delivers it: the RECEIVE broadcast, then the service that its receiver starts. */
    public static void push(String json) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", json));
        Intent[] started = new Intent[1];
        assertTrue(Device.runUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 5000));
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started[0]).create()
                .startCommand(0, 1).get();
        assertTrue(Device.runUntil(() -> shadowOf(service).isStoppedBySelf(), 10000));
    }

    /** The package of the screen in front, as ActivityManager tells the app. */
    public static void inFront(String packageName) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(packageName, packageName + ".Main");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }
}
