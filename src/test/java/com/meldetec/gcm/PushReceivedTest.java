/*
 * Checks the two ways a push is handled, depending on which app is in front. With the app in
 * front, an alert push (type 0) stores nothing in SecureData and is left to the chat, and a news
 * push (type 1) makes the news reach the database with no notification. After home, with the
 * launcher in front, the same alert push posts one notification whose tap opens SplashScreen with
 * the alert id. Platform.push returns only after GcmIntentService has stopped itself, so each
 * check after it sees the push already handled.
 */
package com.meldetec.gcm;

import com.meldetec.BackendTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.orm.DBManager;
import com.meldetec.ui.SplashScreen;

import library.utils.security.securedata.SecureData;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceivedTest extends BackendTest {


    @Test
    public void anOpenScreenFetchesTheNewsAndTheAppInTheBackgroundIsNotified() throws Exception {
        Device device = Citizen.phone(backend, "10000013P");
        Citizen.start(device, null);
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The app's own package as the top task makes the app count as being in front.
        Platform.inFront(app.getPackageName());
        // An alert push while the app is in front is left to the chat
        Platform.push("{\"type\":\"0\",\"content\":\"We are on our way\",\"alert\":\"Fire\",\"id\":\"5\"}");
        // The service has already stopped, so null means the alert push was not stored.
        assertNull(SecureData.get("com.meldetec.intent.extra.PUSH_DATA"));
        Platform.push("{\"type\":\"1\",\"content\":\"Road closed\",\"alert\":\"News\",\"id\":\"3\"}");
        // The news comes from the backend, so this waits up to 20 s of real time for it to be
        // stored.
        assertTrue(Device.runUntil(() -> !DBManager.get().getAllNewsDB().isEmpty(), 20000));
        // No notification is posted while the app is in front, even for news.
        assertEquals(0, notifications.size());

        device.home();
        // Home alone does not change what ActivityManager reports, so the launcher is set in front
        // explicitly.
        Platform.inFront("com.android.launcher");
        Platform.push("{\"type\":\"0\",\"content\":\"We are on our way\",\"alert\":\"Fire\",\"id\":\"5\"}");
        assertTrue(Device.runUntil(() -> notifications.size() == 1, 10000));
        // The notification is looked up by id 1, the only one expected after the size check.
        Notification notification = notifications.getNotification(1);
        assertEquals("We are on our way", notification.extras.getString(Notification.EXTRA_TEXT));
        // Gets the intent that the PendingIntent would deliver when the user taps the
        // notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("com.meldetec.intent.extra.ALERT_ID"));
    }
}
