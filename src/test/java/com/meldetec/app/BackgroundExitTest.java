/*
 * Checks what happens when the app leaves the screen and what happens over time once a screen
 * opens. The first test signs a citizen in against the backend, waits for the chat to
 * authenticate, then sends the app home: the chat must be disconnected, the location listeners
 * gone, ExitActivity started and finishing, and the process recorded as killed. The second test
 * starts from a fresh process with no server set and advances the main looper by three minutes to
 * see Session's endCounter turn on.
 */
package com.meldetec.app;

import com.meldetec.BackendTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.basic.Session;
import com.meldetec.ui.common.ExitActivity;
import com.meldetec.xmpp.XMPPChat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundExitTest extends BackendTest {


    @Test
    public void whenEveryScreenStopsTheAppDisconnectsAndExits() throws Exception {
        Device device = Citizen.phone(backend, "10000012P");
        Citizen.start(device, null);
        Context app = RuntimeEnvironment.getApplication();
        XMPPChat chat = XMPPChat.getInstance(app);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Waits up to 20 s of real time, so the later isConnected check follows a connection that
        // really existed.
        assertTrue(Device.runUntil(chat::isAuthenticated, 20000));
        // Listeners exist while a screen is up; the emptiness check after home only means
        // something if this holds.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // The top screen pauses and stops, and the screens below it were already stopped by
        // Device.open, so no screen is running.
        device.home();
        assertFalse(chat.isConnected());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Waits up to 5 s for the started screen; a null result would fail on getClass in the next
        // line.
        Activity exit = device.follow(5000);
        assertEquals(ExitActivity.class, exit.getClass());
        assertTrue(exit.isFinishing());
        // The app's System.exit is refused by Device's SecurityManager, so the kill is checked
        // through ShadowProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void threeMinutesAfterAScreenOpensTheSessionCounterHasEnded() throws Exception {
        Device.newProcess();
        Device.ready(null);
        Robolectric.buildActivity(Activity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(Session.getInstance(app).endCounter);
        // Moves the main looper's clock three minutes ahead and runs what falls due, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(Session.getInstance(app).endCounter);
    }
}
