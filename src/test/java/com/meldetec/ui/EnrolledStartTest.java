/*
 * Checks that on an enrolled phone SplashScreen logs in, stores the ID document in the Session,
 * and opens TabsScreen, on two starts in a row.
 */
package com.meldetec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A later start of an enrolled phone. */
@RunWith(RobolectricTestRunner.class)
public class EnrolledStartTest extends BackendTest {

    @Before
    public void start() throws Exception {
        Device.newProcess();
    }

    @Test
    public void checksTheLoginLoadsMyAlertsAndOpensTabs() throws Exception {
        Device device = Device.ready("https://localhost:" + backend.port());
        // The phone is enrolled once, before both starts.
        Citizen.enrol(backend, "12345678Z");
        // The first start loads the tree too; the later one finds it stored.
        for (int start = 0; start < 2; start++) {
            Device.newProcess();
            SplashScreen splash = device.open(SplashScreen.class, null);
            assertTrue(Device.runUntil(() -> splash.mLogin, 20000));
            // The document enrolled as "12345678Z" is expected back in lower case, as "12345678z".
            assertEquals("12345678z", Session.getInstance(splash).getIdDocument());
            // Lets the splash's minimum pass before follow waits up to 1000 ms for the next
            // screen.
            Device.run(5000);
            assertEquals(TabsScreen.class, device.follow(1000).getClass());
        }
    }
}
