/*
 * Checks SplashScreen on a phone that is not enrolled. The first test idles the main looper
 * without moving the app's clock until mFinishProcess is set. It then checks that no login
 * happened, that nothing has started yet, and that DBManager holds the tree tables, icons and
 * titles. After three seconds of app time, Welcome opens and the splash finishes. The second test
 * denies CALL_PHONE so that the splash asks for it, then replays the grant across pause and
 * resume. Draining every started intent, it counts exactly one Welcome start.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.meldetec.BackendTest;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.orm.DBManager;
import com.meldetec.widgets.ProgressWheel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** First start of a phone that is not enrolled. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends BackendTest {

    @Before
    public void start() throws Exception {
        Device.newProcess();
    }

    @Test
    public void loadsTheTreeAndOpensWelcomeAfterTheMinimum() throws Exception {
        Device device = Device.ready("https://localhost:" + backend.port());
        SplashScreen splash = device.open(SplashScreen.class, null);
        assertNotNull(splash.findViewById(R.id.splash_screen_layout));
        // The wheel is already spinning right after setup.
        assertTrue(((ProgressWheel) splash.findViewById(R.id.progress_wheel)).isSpinning);
        // The chain ends with the app's clock stopped, before the 3 s minimum: the splash waits.
        for (long end = System.currentTimeMillis() + 20000; !splash.mFinishProcess && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(splash.mFinishProcess);
        assertFalse(splash.mLogin);
        // Nothing has started yet, because the minimum has not passed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        DBManager db = DBManager.get();
        assertFalse(db.isEmptyTreeTables());
        assertFalse(db.isEmptyTableIcons());
        assertFalse(db.getAllTitles().isEmpty());
        // Moves app time past the minimum so the splash starts Welcome.
        Device.run(3000);
        assertEquals(WelcomeScreen.class, device.follow(1000).getClass());
        assertTrue(splash.isFinishing());
    }

    /** The user grants the permission the splash asks for: the checks run once, and Welcome opens once. */
    @Test
    public void aGrantedPermissionPromptOpensWelcomeOnce() throws Exception {
        Device.ready("https://localhost:" + backend.port());
        Application app = RuntimeEnvironment.getApplication();
        // Denied at first so that the splash requests it during setup.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Pause, grant, result, then resume, in the order a real permission prompt causes. Both
        // the callback and onResume could rerun the checks, which is why the Welcome starts are
        // counted.
        controller.pause();
        shadowOf(app).grantPermissions(asked);
        splash.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        assertTrue(Device.runUntil(() -> splash.isFinishing(), 20000));
        Device.run(3000);
        int welcomes = 0;
        // Drains every started intent; a duplicate Welcome start would make the count 2.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            welcomes += new ComponentName(app, WelcomeScreen.class).equals(next.getComponent()) ? 1 : 0;
        }
        assertEquals(1, welcomes);
    }
}
