package com.meldetec.ui.main;

import android.content.Context;
import android.content.Intent;

import com.meldetec.Device;
import com.meldetec.ui.SplashScreen;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.request.NewUserRequest;
import com.meldetec.web_service.response.EnrollmentResponse;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * A citizen enrolled through the backend as NewUserP2Screen and ValidatePhoneScreen do, on a new
 * phone whose app is started from SplashScreen and followed to TabsScreen.
 */
public final class Enrolled {

    public static final String PASSWORD = "clave1234", PHONE = "600111222", NAME = "Ana", SECOND_NAME = "Ruiz";

    private Enrolled() {
    }

    /** Enrols {@code document} and opens the app up to TabsScreen; returns the device on it. */
    public static Device tabs(Backend backend, String document) throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Context app = RuntimeEnvironment.getApplication();
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(document);
        user.password = Encrypt.ecryptMD5(PASSWORD);
        user.name = Encrypt.ecryptAES(NAME);
        user.secondName = Encrypt.ecryptAES(SECOND_NAME);
        user.email = Encrypt.ecryptAES("ana@example.org");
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
        device.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        while (!(device.screen() instanceof TabsScreen) && device.follow(20000) != null) {
            // follows each screen the app opens
        }
        if (!(device.screen() instanceof TabsScreen)) {
            throw new AssertionError("The app stopped on " + device.screen());
        }
        return device;
    }
}
