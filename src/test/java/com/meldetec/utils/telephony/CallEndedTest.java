/*
 * Checks with Robolectric that when the app places a 112 call from the tabs screen, the end of
 * that call brings the app back to the splash screen, and that this happens for one call only. The
 * test drives the shadowed TelephonyManager through off-hook and idle states, then reads the
 * activities started on the shadow application in order.
 */
package com.meldetec.utils.telephony;

import com.meldetec.BackendTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.main.TabsScreen;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallEndedTest extends BackendTest {


    @Test
    public void theAppComesBackOnceTheCallItPlacedEnds() throws Exception {
        TabsScreen tabs = Citizen.start(Citizen.phone(backend, "10000015P"), null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Device.run(1000);
        tabs.findViewById(R.id.call_112_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.call112).performClick();
        // The dial intent is consumed here, so later reads see only what the call states start.
        assertEquals("tel:112", shadowOf(app).getNextStartedActivity().getDataString());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off-hook alone starts nothing: the return waits for the call to end.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), back.getComponent().getClassName());
        // The splash intent must carry FLAG_ACTIVITY_CLEAR_TOP, checked by masking the flags.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Only once: the listener is gone
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Null here shows that the second idle queued no new activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
