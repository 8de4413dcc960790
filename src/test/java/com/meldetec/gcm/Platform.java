package com.meldetec.gcm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meldetec.Device;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the platform does around the app: GCM delivering a push, another app coming to the front. */
public final class Platform {

    private Platform() {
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
