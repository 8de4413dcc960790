/*
 * Covers two other answers SplashScreen gets at startup, using its own Backend rather than
 * BackendTest. Two starts run against the backend, which changes its tree in between, and the
 * stored update date must differ afterwards. The device is then pointed at a port with nothing
 * listening. The splash is expected to show the emergency-calls message, whose button finishes it.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.meldetec.Device;
import com.meldetec.R;
import com.meldetec.utils.Preferences;

import backend.Backend;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What SplashScreen does with CHECK_SYSTEM's other answers: new data to load, or no server. */
@RunWith(RobolectricTestRunner.class)
public class SplashServerAnswersTest {

    @Test
    public void aNewerTreeIsLoadedAgainAndNoServerOffersTheEmergencyCalls() throws Exception {
        // Port 0 lets the system pick a free port; backend.port reports the port chosen.
        Backend backend = Backend.start(0);
        try {
            Device device = Device.ready("https://localhost:" + backend.port());
            for (int start = 0; start < 2; start++) {
                Device.newProcess();
                device.open(SplashScreen.class, null);
                // Each start of an unenrolled phone is expected to end on WelcomeScreen.
                assertEquals(WelcomeScreen.class, device.follow(30000).getClass());
                if (start == 0) {
                    assertEquals("2025-01-01 00:00:00", Preferences.getInstance(RuntimeEnvironment.getApplication()).getDateOfUpdate());
                    // Changes the tree on the server between the two starts, so the second
                    // CHECK_SYSTEM reports newer data.
                    backend.updateTree(true, false);
                }
            }
            // CHECK_SYSTEM told of the newer tree, which GET_TREE and GET_ICONS loaded.
            assertNotEquals("2025-01-01 00:00:00", Preferences.getInstance(RuntimeEnvironment.getApplication()).getDateOfUpdate());
        } finally {
            // Stops the backend even if an assertion fails, before the no-server part runs.
            backend.stop();
        }

        int closed;
        // Binding a socket to a free port and closing it leaves a port where connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Device device = Device.ready("https://localhost:" + closed);
        Device.newProcess();
        SplashScreen splash = device.open(SplashScreen.class, null);
        // Waits up to 30 s for the dialog to exist and show, since the failed connection is
        // reported asynchronously.
        assertTrue(Device.runUntil(() -> splash.mAlertDialog.mDialog != null && splash.mAlertDialog.mDialog.isShowing(), 30000));
        Dialog dialog = splash.mAlertDialog.mDialog;
        assertEquals(splash.getString(R.string.dialog_message_calls), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Device.run(1000);
        dialog.findViewById(R.id.dialog_button).performClick();
        Device.run(100);
        assertTrue(splash.isFinishing());
    }
}
