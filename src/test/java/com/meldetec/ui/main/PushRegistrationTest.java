/*
 * Checks that starting TabsScreen sends the phone's push token to the backend. The test waits up
 * to 20 s for the backend to hold a token for Citizen.PHONE. It then asks GoogleCloudMessaging for
 * the token itself and expects the same value.
 */
package com.meldetec.ui.main;

import com.meldetec.BackendTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldetec.Citizen;
import com.meldetec.Device;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends BackendTest {


    @Test
    public void tabsScreenRegistersThePhonesTokenWithTheBackend() throws Exception {
        Device device = Citizen.phone(backend, "10000010P");
        Citizen.start(device, null);
        assertTrue(Device.runUntil(() -> backend.token(Citizen.PHONE) != null, 20000));
        // Registering with GoogleCloudMessaging again gives the token to compare with what the
        // backend stored.
        String token = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("sender");
        assertEquals(token, backend.token(Citizen.PHONE));
    }
}
