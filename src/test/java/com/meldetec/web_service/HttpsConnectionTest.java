package com.meldetec.web_service;

import static org.junit.Assert.assertNotNull;

import com.meldetec.BackendTest;
import com.meldetec.Device;
import com.meldetec.web_service.request.BasicRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpsConnectionTest extends BackendTest {

    /** As on Android, no host is left out of a proxy unless one is set: the request still reaches the server. */
    @Test
    public void aRequestReachesTheServerDirectly() throws Exception {
        Device.newProcess();
        Device.ready("https://localhost:" + backend.port());
        System.setProperty("http.nonProxyHosts", "");
        try {
            assertNotNull(new HttpsConnection<BasicRequest>().executeHttps(new BasicRequest(),
                    RuntimeEnvironment.getApplication(), WebServices.Service.CHECK_SYSTEM));
        } finally {
            System.clearProperty("http.nonProxyHosts");
        }
    }
}
