package com.meldetec.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldetec.Device;
import com.meldetec.gcm.Enrolled;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = Backend.start(0);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void tabsScreenRegistersThePhonesTokenWithTheBackend() throws Exception {
        Device device = Enrolled.phone(backend, "10000010P");
        Enrolled.tabs(device, null);
        assertTrue(Device.runUntil(() -> backend.token(Enrolled.PHONE) != null, 20000));
        String token = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("sender");
        assertEquals(token, backend.token(Enrolled.PHONE));
    }
}
