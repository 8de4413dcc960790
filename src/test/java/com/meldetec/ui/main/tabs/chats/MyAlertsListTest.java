/*
 * Opens the second tab, My Alerts, on a fresh process. It checks that an alert's row shows title,
 * icon, time, status and the operator's last message. It checks that with no alerts a dialog's
 * button returns to the new-alert screen. It also checks that leaving the tab soon after a launch
 * carrying an alert id starts no activity.
 */
package com.meldetec.ui.main.tabs.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.NewAlertScreen;
import com.meldetec.utils.Enums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyAlertsListTest extends BackendTest {

    /**
     * alertId is an out parameter: only when withAlert is set is the raised alert's id written to
     * alertId[0], so callers passing false may pass null.
     */
    TabsScreen myAlerts(boolean withAlert, String[] alertId) throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        Citizen citizen = Citizen.enrol(backend);
        if (withAlert) {
            // The alert is raised before the device joins, so it already exists when the tab is
            // opened.
            alertId[0] = citizen.alert();
        }
        TabsScreen tabs = Citizen.joined(device);
        ((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
        Device.run(500);
        return tabs;
    }

    @Test
    public void listsEachAlertWithTitleIconDateStatusAndLastMessage() throws Exception {
        String[] alert = new String[1];
        TabsScreen tabs = myAlerts(true, alert);
        Citizen.Operator operator = new Citizen.Operator(alert[0], "operator");
        operator.say("We are on our way");
        ListView list = tabs.findViewById(R.id.chats_list);
        // The operator's message arrives asynchronously, so the test polls up to 15000 ms until
        // there is one row and its last message matches.
        assertTrue(Device.runUntil(() -> list.getAdapter().getCount() == 1
                && "We are on our way".equals(text(list, R.id.lastMessage)), 15000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("I need help", text(list, R.id.title));
        // Only the hh:mm:ss shape is checked, such as "14:05:09", since the time depends on the
        // run.
        assertTrue(text(list, R.id.date).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Enums.AlertStatus.SENT.toString(tabs), text(list, R.id.status));
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        operator.leave();
    }

    @Test
    public void withNoAlertsItsDialogReturnsToNewAlert() throws Exception {
        TabsScreen tabs = myAlerts(false, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.my_alerts_empty), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The waits before and after the click let the dialog show and the tab content change
        // before each check.
        Device.run(1000);
        dialog.findViewById(R.id.dialog_button).performClick();
        Device.run(1000);
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_tab_content) instanceof NewAlertScreen);
    }

    @Test
    public void leavingTheTabBeforeItsWaitOpensNoNotifiedChat() throws Exception {
        Device.newProcess();
        Device device = Device.ready("https://localhost:" + backend.port());
        String alert = Citizen.enrol(backend).alert();
        Application app = RuntimeEnvironment.getApplication();
        // Launches through the splash screen with the alert id extra, then switches to tab 1 and
        // back to tab 0 after only 1000 ms. The following 3000 ms give any delayed start time to
        // happen, and none may.
        TabsScreen tabs = Citizen.start(device, new Intent(app, SplashScreen.class).putExtra("com.meldetec.intent.extra.ALERT_ID", alert));
        TabWidget tabWidget = tabs.findViewById(android.R.id.tabs);
        tabWidget.getChildAt(1).performClick();
        Device.run(1000);
        tabWidget.getChildAt(0).performClick();
        Device.run(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds row 0 afresh from the adapter on each call, so it assumes the list has at least one
     * row.
     */
    static String text(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }
}
