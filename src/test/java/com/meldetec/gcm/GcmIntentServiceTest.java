/*
 * Checks that a news push handled while the app is in the background can be read back from
 * SecureData the way the app reads it later. The top task is set to a launcher so the app looks as
 * if it is not in front. The service's onHandleIntent is then called directly with a GCM RECEIVE
 * intent, skipping the broadcast and the service start. After that, SplashScreen is created.
 */
package com.meldetec.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meldetec.ui.SplashScreen;
import com.meldetec.web_service.response.basic_response.RestPushNotification;

import java.util.Collections;

import library.utils.security.securedata.SecureData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /**
     * Calls onHandleIntent on the calling thread, so the push is fully handled when this returns.
     */
    private static void push(GcmIntentService service, String json) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("message", json);
        service.onHandleIntent(intent);
    }

    @Test
    public void aStoredPushIsReadBackAsTabsScreenReadsIt() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // A launcher package in front makes ActivityManager report the app as not visible.
        top.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));

        // setupService creates the service, so onHandleIntent runs with its context ready.
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        push(service, "{\"type\":\"1\",\"content\":\"Nueva noticia\",\"alert\":\"Noticias\",\"id\":\"7\"}");

        // The notification is tapped: SplashScreen starts SecureData, then TabsScreen reads the push.
        Robolectric.buildActivity(SplashScreen.class).create();
        // The key is the same extra name the push is stored under; the cast fails if something
        // else was stored.
        RestPushNotification read = (RestPushNotification) SecureData.get("com.meldetec.intent.extra.PUSH_DATA");
        assertEquals("7", read.id);
        assertEquals("1", read.type);
        assertEquals("Nueva noticia", read.content);
    }
}
