package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldetec.Device;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.request.NewUserRequest;
import com.meldetec.web_service.response.EnrollmentResponse;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A later start of an enrolled phone. */
@RunWith(RobolectricTestRunner.class)
public class EnrolledStartTest {

    private Backend backend;

    @Before
    public void start() throws Exception {
        Device.newProcess();
        backend = Backend.start(0);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Makes a citizen with this document and enrols this phone for it as sign-up does: NEW_USER,
     * then LOGIN_RANDOM_NUMBER with the code sent, saved as ValidatePhoneScreen saves it.
     */
    public static void enrol(Backend backend, String document) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpsConnection<ServiceRequest> con = new HttpsConnection<>();
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(document);
        user.password = Encrypt.ecryptMD5("clave123");
        user.name = Encrypt.ecryptAES("Ana");
        user.phone = Encrypt.ecryptAES("612345678");
        assertTrue(con.executeHttps(user, app, WebServices.Service.NEW_USER).isResponseOk());
        LoginRequest login = new LoginRequest();
        login.idDocument = user.numIdentity;
        login.password = user.password;
        login.codCountry = Encrypt.ecryptAES("+34");
        login.phone = user.phone;
        login.randomNumber = Encrypt.ecryptAES(backend.lastSms().replaceAll("\\D", ""));
        EnrollmentResponse enrolled = (EnrollmentResponse) con.executeHttps(login, app,
                WebServices.Service.LOGIN_RANDOM_NUMBER);
        Preferences preferences = Preferences.getInstance(app);
        preferences.setEnrollment(Encrypt.decryptAES(enrolled.enrollment));
        preferences.setPhone("612345678");
        preferences.setConuntryCode("+34");
        preferences.setSimSerialNumber(Utils.getSimSerialNumber(app));
        preferences.saveSettings();
    }

    @Test
    public void checksTheLoginLoadsMyAlertsAndOpensTabs() throws Exception {
        Device device = Device.ready("https://localhost:" + backend.port());
        enrol(backend, "12345678Z");
        // The first start loads the tree too; the later one finds it stored.
        for (int start = 0; start < 2; start++) {
            Device.newProcess();
            SplashScreen splash = device.open(SplashScreen.class, null);
            assertTrue(Device.runUntil(() -> splash.mLogin, 20000));
            assertEquals("12345678z", Session.getInstance(splash).getIdDocument());
            Device.run(5000);
            assertEquals(TabsScreen.class, device.follow(1000).getClass());
        }
    }
}
