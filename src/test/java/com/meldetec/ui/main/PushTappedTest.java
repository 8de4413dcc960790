/*
 * Checks how a tapped push notification routes the app after the app has exited and restarted in a
 * new process. pushesAfterTheExit sends the app home, waits for ExitActivity, then starts a new
 * process with the launcher in front and delivers the pushes. tap fires notification 1's content
 * intent, builds TabsScreen from the activity that intent started, and checks the stored push data
 * is cleared. One news push opens NewsScreen, one alert push opens ChatScreen for that alert, and
 * several alert pushes open no screen but select the My Alerts tab.
 */
package com.meldetec.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.gcm.Platform;
import com.meldetec.ui.chat.ChatScreen;
import com.meldetec.ui.common.ExitActivity;
import com.meldetec.ui.more_options.news.NewsScreen;

import library.utils.security.securedata.SecureData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTappedTest extends BackendTest {

    private static final String ALERT_ID = "com.meldetec.intent.extra.ALERT_ID";
    /**
     * The id placeholder is filled by String.format with an alert id, so the same push text can
     * name any alert.
     */
    private static final String ALERT = "{\"type\":\"0\",\"content\":\"On our way\",\"alert\":\"Fire\",\"id\":\"%s\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the notification: SplashScreen, then TabsScreen. */
    private TabsScreen tap(Device device) throws Exception {
        // Sending the content intent acts as the user's tap. It starts an activity, which
        // getNextStartedActivity then hands to Citizen.start.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1)
                .contentIntent.send();
        TabsScreen tabs = Citizen.start(device, shadowOf(app).getNextStartedActivity());
        // The push data kept in SecureData is expected to be gone once TabsScreen has taken it.
        assertNull(SecureData.get("com.meldetec.intent.extra.PUSH_DATA"));
        return tabs;
    }

    /** Home; the app exits a second later, and the pushes arrive in a new process. */
    private void pushesAfterTheExit(Device device, String... pushes) throws Exception {
        device.home();
        Intent[] exit = new Intent[1];
        // exit[0] carries the intent found inside the lambda out to the check below, since a
        // lambda cannot assign a local variable.
        assertTrue(Device.runUntil(() -> (exit[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(ExitActivity.class.getName(), exit[0].getComponent().getClassName());
        Device.newProcess();
        // With the launcher in front, the pushes arrive while the app is not showing.
        Platform.inFront("com.android.launcher");
        for (String push : pushes) {
            Platform.push(push);
        }
    }

    @Test
    public void tabsScreenRoutesByThePush() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        // the backend numbers alerts from a random start
        String id = Citizen.enrol(backend, "10000014P").alert();

        // News
        Citizen.start(device, null);
        pushesAfterTheExit(device, "{\"type\":\"1\",\"content\":\"Road closed\",\"alert\":\"News\",\"id\":\"3\"}");
        tap(device);
        // A type 1 push routes to NewsScreen.
        assertEquals(NewsScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One alert of mine
        pushesAfterTheExit(device, String.format(ALERT, id));
        tap(device);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getStringExtra(ALERT_ID));

        // Several alerts
        pushesAfterTheExit(device, String.format(ALERT, id), String.format(ALERT, "2"));
        TabsScreen tabs = tap(device);
        // With two alert pushes, no chat is started, and TabsScreen only switches to the My Alerts
        // tab.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(TabsScreen.LabelTabs.MY_ALERTS.label,
                ((TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void eachTapOpensItsAlertsChatOnce() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend, "10000015P");
        String[] ids = {citizen.alert(), citizen.alert()};
        Citizen.start(device, null);
        for (String id : ids) {
            pushesAfterTheExit(device, String.format(ALERT, id));
            PendingIntent notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(1).contentIntent;
            // Before the tap, the notification's saved intent already carries this round's alert
            // id. Across the two rounds, this shows the notification is rebuilt for each push.
            assertEquals(id, shadowOf(notification).getSavedIntent().getStringExtra(ALERT_ID));
            tap(device);
            // past ChatsScreen's 2.5 s wait for a notified alert
            Device.run(3000);
            Intent chat = shadowOf(app).getNextStartedActivity();
            assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
            assertEquals(id, chat.getStringExtra(ALERT_ID));
            // No second ChatScreen start follows, so each tap opens its chat exactly once.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
