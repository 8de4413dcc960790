/*
 * Checks that tapping the 110 button on the alert tab opens the leaf of that button's own alert.
 * The leaf is identified by the phrase it shows.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.*;
import static com.meldetec.ui.main.tabs.alert.AlertTab.*;
import static org.junit.Assert.assertEquals;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.app.R;
import com.meldetec.ui.main.TabsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Alert110Test extends BackendTest {

    /** Job 6: the 110 button opens its own alert's leaf. */
    @Test
    public void opensItsAlert() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7HELP");
        // The button is looked up in the view of the fragment shown in the tab content.
        tap(shown(tabs).getView().findViewById(R.id.call_110_button));
        assertEquals("YOUR POSITION WILL BE SENT. AN OPERATOR WILL ANSWER YOU IN THE CHAT.",
                AlertTreeWalkTest.text(tabs, R.id.phrase));
    }
}
