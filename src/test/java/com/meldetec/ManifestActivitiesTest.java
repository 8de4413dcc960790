package com.meldetec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetec.basic.Session;
import com.meldetec.orm.DBManager;
import com.meldetec.ui.chat.ChatScreen;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.RestResultAlertsResponse;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest opens, with the state SplashScreen leaves behind in the app. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    /** The two call buttons of NewAlertScreen (TabsScreen's first tab), as GET_TREE sends them. */
    private static final String TREE = "{\"param4\":["
            + "{\"param1\":1,\"param3\":\"Llamar al 112\",\"param5\":\"1\"},"
            + "{\"param1\":2,\"param3\":\"Llamar a la Guardia Civil\",\"param5\":\"2\"}],"
            + "\"param5\":["
            + "{\"param1\":1,\"param2\":1,\"param3\":0,\"param5\":111299399499599},"
            + "{\"param1\":2,\"param2\":2,\"param3\":0,\"param5\":110299399499599}]}";

    @Test
    public void everyActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // SplashScreen loads the fonts that BaseActivity and TabsScreen set on every text view.
        CustomTypeface.getInstance(app);
        // SplashScreen stores the alert tree, in the device's language, and the signed-in citizen
        // before TabsScreen opens.
        RestResultAlertsResponse tree = new ObjectMapper().readValue(TREE, RestResultAlertsResponse.class);
        DBManager.get().insertListTitles(tree.textLevels, String.valueOf(Utils.getLangage().code));
        DBManager.get().insertListAlerts(tree.treeAlerts);
        Session.getInstance(app).setIdDocument("12345678z");
        // ChatScreen is opened for one of the citizen's alerts, which SplashScreen keeps in Session.
        RestAlertsBean alert = new RestAlertsBean();
        alert.idAlert = Encrypt.ecryptAES("7");
        alert.codAlarm = Encrypt.ecryptAES("111299399499599");
        alert.address = Encrypt.ecryptAES("Calle Mayor 1, Madrid");
        alert.upDate = Encrypt.ecryptAES("01/02/2024 10:00");
        alert.state = Encrypt.ecryptAES("1");
        alert.levelAlert = Encrypt.ecryptAES("1");
        Session.getInstance(app).setMyAlertList(Collections.singletonList(alert));

        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, cls);
            if (cls == ChatScreen.class) {
                intent.putExtra("com.meldetec.intent.extra.ALERT_ID", "7");
            }
            try {
                Robolectric.buildActivity(cls, intent).setup();
            } catch (RuntimeException e) {
                throw new AssertionError(info.name + " does not open", e);
            }
        }
    }
}
