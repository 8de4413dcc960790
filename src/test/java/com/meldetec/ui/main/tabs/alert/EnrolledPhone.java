package com.meldetec.ui.main.tabs.alert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.SplashScreen;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;

import backend.Backend;

/**
 * A citizen enrolled on this phone through the backend as NewUserP2Screen and ValidatePhoneScreen
 * do it, then the app started from SplashScreen and followed to TabsScreen.
 */
final class EnrolledPhone {

    static final String PHONE = "600700007";

    private EnrolledPhone() {
    }

    /**
     * TabHost and its TabSpec as on a phone: Robolectric's own shadows put the tab indicators on
     * the host, where TabsScreen does not find them, instead of in its TabWidget.
     */
    @Implements(TabHost.class)
    public static class PhoneTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PhoneTabSpec {
    }

    /**
     * Enrols the citizen {@code document}, also its XMPP user: one per test, since a connection of
     * an earlier test in this JVM would take the same user over again.
     */
    static TabsScreen start(Device device, Backend backend, String document) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NewUserRequest user = new NewUserRequest();
        user.numIdentity = Encrypt.ecryptAES(document);
        user.password = Encrypt.ecryptMD5("secret1");
        user.name = Encrypt.ecryptAES("Ana");
        user.phone = Encrypt.ecryptAES(PHONE);
        user.simPhoneCountryCode = Encrypt.ecryptAES("1");
        user.simLanguage = Encrypt.ecryptAES("1");
        user.aceptUse = Encrypt.ecryptAES("1");
        new HttpsConnection<ServiceRequest>().executeHttps(user, app, WebServices.Service.NEW_USER);

        LoginRequest login = new LoginRequest();
        login.language = Encrypt.ecryptAES("1");
        login.idDocument = Encrypt.ecryptAES(document);
        login.password = Encrypt.ecryptMD5("secret1");
        login.codCountry = Encrypt.ecryptAES("+34");
        login.phone = Encrypt.ecryptAES(PHONE);
        login.randomNumber = Encrypt.ecryptAES(backend.lastSms().replace("Your code: ", ""));
        EnrollmentResponse enrolled = (EnrollmentResponse) new HttpsConnection<ServiceRequest>()
                .executeHttps(login, app, WebServices.Service.LOGIN_RANDOM_NUMBER);
        Preferences preferences = Preferences.getInstance(app);
        preferences.setEnrollment(Encrypt.decryptAES(enrolled.enrollment));
        preferences.setPhone(PHONE);
        preferences.setConuntryCode("+34");
        preferences.setSimSerialNumber(Utils.getSimSerialNumber(app));
        preferences.saveSettings();
        Session.getInstance(app).setIdDocument(document.toLowerCase());

        Activity screen = device.open(SplashScreen.class, new Intent(app, SplashScreen.class));
        while (screen != null && !(screen instanceof TabsScreen)) {
            screen = device.follow(20000);
        }
        Device.run(1000);
        return (TabsScreen) screen;
    }

    /** The fragment shown in the tab. */
    static Fragment shown(TabsScreen tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_tab_content);
    }

    /** The row of the alert grid on screen titled {@code title}. */
    static View row(TabsScreen tabs, int grid, String title) {
        GridView view = shown(tabs).getView().findViewById(grid);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((TextView) view.getChildAt(i).findViewById(2131558612)).getText().toString().equals(title)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The message of the dialog on screen, null when none shows. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Taps the button {@code id} of the dialog on screen. */
    static void press(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** Turns the phone's network on or off. */
    static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The loading overlay shows. */
    static boolean loading(TabsScreen tabs) {
        return tabs.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE;
    }

    /** A tap once the app accepts clicks again, and the app's answer to it. */
    static void tap(View view) {
        Device.run(1000);
        view.performClick();
        Device.run(1000);
    }
}
