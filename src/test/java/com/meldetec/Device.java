package com.meldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Preferences;
import com.meldetec.xmpp.XMPPChat;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The phone the app runs on under Robolectric: a new process, a SIM that is ready, network on,
 * location on with a fix and the permissions granted, pointed at the stand-in servers; and the
 * user, who follows the screens the app starts.
 */
public final class Device {

    public static final String SIM_SERIAL = "8934071234567890123";

    /** The singletons a new process starts without: Robolectric keeps static fields between tests. */
    private static final String[][] SINGLETONS = {
            {"com.meldetec.utils.Preferences", "mPreferences"},
            {"com.meldetec.basic.Session", "mInstance"}, {"com.meldetec.basic.pojo._UserData", "mInstance"},
            {"com.meldetec.orm.DBManager", "instance"}, {"com.meldetec.orm.DBManager", "dBHelper"},
            {"com.meldetec.xmpp.XMPPChat", "mInstance"}, {"com.meldetec.gcm.GcmManager", "mInstance"},
            {"com.meldetec.utils.LocationUtils", "mInstance"}, {"com.meldetec.utils.CustomTypeface", "mInstance"},
            {"com.meldetec.ui.main.tabs.more.MoreScreen", "mList"}};

    static {
        // The app ends its process with System.exit (MyLifecycleHandler): refused, so that the tests' JVM goes on.
        // Surefire's own exit at the end, with no frame of the app's, goes through.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission permission) {
                }

                @Override
                public void checkPermission(Permission permission, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    for (StackTraceElement frame : new Throwable().getStackTrace()) {
                        if (frame.getClassName().startsWith("com.meldetec.")
                                && !frame.getClassName().startsWith(Device.class.getName())) {
                            throw new SecurityException("The app's exit, refused in tests");
                        }
                    }
                }
            });
        }
    }

    private ActivityController<? extends Activity> current;
    /** The screens stopped below the one on top, the nearest first. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();

    private Device() {
    }

    /**
     * A phone ready for the app, whose web service base is {@code serverBase} (for example
     * https://localhost:8443) when not null.
     */
    public static Device ready(String serverBase) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber(SIM_SERIAL);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.VIBRATE, Manifest.permission.GET_TASKS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix(40.4168, -3.7038, 10f);
        System.setProperty("meldetec.xmpp.host", "localhost");
        if (serverBase != null) {
            Preferences preferences = Preferences.getInstance(app);
            preferences.mEditor.putString("com.alercops.preferences.ADDRESS_SERVER", serverBase + "/simascservices/rest/");
            preferences.saveSettings();
        }
        return new Device();
    }

    /** Clears what a new process would not have (the Application is new already); call first in each test. */
    public static void newProcess() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof XMPPChat) {
                // the old process's chat connection ends with it
                ((XMPPChat) field.get(null)).disconnect();
            }
            field.set(null, null);
        }
        OpenHelperManager.setHelper(null);
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.set(null, 0);
    }

    /** A new location fix from both providers. */
    public static void fix(double latitude, double longitude, float accuracy) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            location.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(location);
        }
    }

    /** Lets the app's clock and background threads run for {@code millis} of its time. */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /** Runs the app until {@code condition} holds or {@code millis} of real time pass; tells which. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        return true;
    }

    /**
     * Opens {@code cls} as the launcher or a notification would, in Android's order: the screen
     * below pauses, the new one shows, then the one below stops.
     */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<? extends Activity> under = current;
        if (under != null) {
            under.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        current = controller;
        if (under != null && under.get().isFinishing()) {
            under.stop().destroy();
        } else if (under != null) {
            under.stop();
            below.push(under);
        }
        return controller.get();
    }

    /** The user leaves the app (Home): the screen on top pauses and stops. */
    public void home() {
        current.pause().stop();
        current = null;
    }

    /**
     * The user presses Back; when the screen on top finishes, the one below it comes back before
     * it stops, as on Android. Returns the screen on top.
     */
    public Activity back() {
        ActivityController<? extends Activity> top = current;
        top.get().onBackPressed();
        if (top.get().isFinishing() && !below.isEmpty()) {
            top.pause();
            current = below.pop();
            current.restart().resume();
            top.stop().destroy();
        }
        return screen();
    }

    /** The screen on top. */
    public Activity screen() {
        return current == null ? null : current.get();
    }

    /**
     * Opens the next screen the app started, waiting up to {@code millis} of real time for it;
     * null when none was started.
     */
    public Activity follow(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // Intents without a component (a call, a web page) go to other apps.
        runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null, millis);
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        try {
            return open(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Loads the fonts as SplashScreen does, for tests that open a later screen directly. */
    public static void fonts() {
        CustomTypeface.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The screen's receivers, registered now, take broadcasts only from senders that hold the app's own permission. */
    public static void appBroadcastsOnly(Class<?> screen) {
        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getName().startsWith(screen.getName() + "$")) {
                assertEquals(Constant.BROADCAST_PERMISSION, receiver.broadcastPermission);
                receivers++;
            }
        }
        assertTrue(receivers > 0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
