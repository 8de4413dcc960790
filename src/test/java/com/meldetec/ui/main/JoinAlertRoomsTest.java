/*
 * Checks that after login the app joins the chat room of every open alert of the citizen, here
 * two. It also checks that TabsScreen's own loading layer covers the wait. The test pumps the main
 * looper until XMPP is authenticated, taps the second tab, and sees the layer shown. It then waits
 * for the session's joined flag and for the layer to hide. Finally it asks each room's operator
 * whether the citizen's document is present.
 */
package com.meldetec.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.basic.Session;
import com.meldetec.xmpp.XMPPChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinAlertRoomsTest extends BackendTest {

    @Test
    public void afterLoginTheCitizenJoinsTheRoomOfEachOpenAlert() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        String first = citizen.alert(), second = citizen.alert();
        Citizen.Operator operator = new Citizen.Operator(first, "operator");
        Citizen.Operator other = new Citizen.Operator(second, "operator");

        TabsScreen tabs = Citizen.start(device, null);
        // The join starts 1.5 s of the app's time after the login: the app's clock stands still
        // until the tab is tapped, so the tap always comes before the join.
        long end = System.currentTimeMillis() + 15000;
        // The 15 s limit is measured in wall time, because authentication runs on real threads.
        // Each idle runs only work already posted to the main looper, and the sleep gives the
        // other threads time.
        while (!XMPPChat.getInstance(tabs).isAuthenticated() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(XMPPChat.getInstance(tabs).isAuthenticated());
        ((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // TabsScreen's own loading layer, not the one in the My Alerts layout
        ViewGroup root = tabs.findViewById(R.id.root_layout);
        View[] layer = new View[1];
        // Only direct children of root are searched, and the last one whose id is loading_layout
        // is kept. If none matches, layer[0] stays null and the visibility check throws.
        for (int i = 0; i < root.getChildCount(); i++) {
            layer[0] = root.getChildAt(i).getId() == R.id.loading_layout ? root.getChildAt(i) : layer[0];
        }
        View loading = layer[0];
        assertEquals(View.VISIBLE, loading.getVisibility());

        // The join is awaited first, and then the layer has 5 s to hide, so a layer left showing
        // fails here instead of hanging.
        assertTrue(Device.runUntil(() -> Session.getInstance(tabs).mXMPPJoinedFinished, 20000));
        assertTrue(Device.runUntil(() -> loading.getVisibility() != View.VISIBLE, 5000));
        // Both rooms list the citizen, which shows the join covered each open alert and not only
        // the first.
        assertTrue(operator.inRoom(citizen.document));
        assertTrue(other.inRoom(citizen.document));
        operator.leave();
        other.leave();
    }
}
