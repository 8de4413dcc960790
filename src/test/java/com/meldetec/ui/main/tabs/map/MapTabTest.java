/*
 * Drives the map tab under a geocoder shadow that answers from latitude alone, which makes the
 * address label predictable. One test checks the latitude, longitude, accuracy and address labels
 * for the starting fix. It moves the fix, sees the labels follow, and presses back to reach the
 * new-alert tab. The other opens the FAQ screen over the map right after the tab click. It checks
 * that the map stays invisible until the user comes back.
 */
package com.meldetec.ui.main.tabs.map;

import com.meldetec.BackendTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.meldetec.Device;
import com.meldetec.R;
import com.meldetec.Citizen;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.NewAlertScreen;
import com.meldetec.ui.more_options.faq.FaqScreen;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTabTest.Places.class)
public class MapTabTest extends BackendTest {

    /** The platform's geocoder, naming each place by its coordinates: Madrid in two lines, Barcelona in one. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Reports a geocoder as present, so geocoding is available in these tests.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores longitude and max. Latitude above 41 gives the one-line Barcelona address, and
         * anything else gives two lines. For example, 41.38706 gives "Plaça de Catalunya,
         * Barcelona", while 40.4168 gives "Puerta del Sol" and "Madrid".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ROOT);
            if (latitude > 41) {
                address.setAddressLine(0, "Plaça de Catalunya, Barcelona");
            } else {
                address.setAddressLine(0, "Puerta del Sol");
                address.setAddressLine(1, "Madrid");
            }
            return Collections.singletonList(address);
        }
    }


    @Test
    public void showsTheFixAndFollowsNewFixesAndBackReturnsToNewAlert() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "90000001N");
        TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
        Device.run(1000);
        tabHost.getTabWidget().getChildTabViewAt(TabsScreen.LabelTabs.MAP.ordinal()).performClick();
        Device.run(1500);
        assertEquals(View.VISIBLE, ((MapView) tabs.findViewById(R.id.map)).getVisibility());
        // The two Madrid lines are expected joined by ", ", and the accuracy 10 as "10 m".
        assertEquals("40.4168 | -3.7038 | 10 m | Puerta del Sol, Madrid", labels(tabs));

        // Latitude 41.38706 switches the shadow to Barcelona, and accuracy 25.5 is expected as "25
        // m", without its fraction.
        Device.fix(41.38706, 2.17015, 25.5f);
        Device.run(500);
        assertEquals("41.38706 | 2.17015 | 25 m | Plaça de Catalunya, Barcelona", labels(tabs));

        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.run(500);
        assertEquals(TabsScreen.LabelTabs.NEW_ALERT.label, tabHost.getCurrentTabTag());
        assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_tab_content) instanceof NewAlertScreen);
    }

    @Test
    public void mapWaitsBelowAnotherScreenAndShowsWhenBack() throws Exception {
        Device device = Citizen.phone(backend, "90000001N");
        TabsScreen tabs = Citizen.start(device, null);
        Device.run(1000);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(TabsScreen.LabelTabs.MAP.ordinal()).performClick();
        // another screen opens over the map before it has shown: the map stays hidden below it
        Device.run(200);
        MapView map = (MapView) tabs.findViewById(R.id.map);
        device.open(FaqScreen.class, null);
        Device.run(1500);
        assertEquals(View.INVISIBLE, map.getVisibility());

        // back() must return the same tabs instance, so the map checked next is the one that was
        // hidden.
        assertSame(tabs, device.back());
        Device.run(1500);
        assertEquals(View.VISIBLE, map.getVisibility());
    }

    /**
     * Joins latitude, longitude, accuracy and address with " | ". The separator is added only once
     * text exists, so the result has no leading bar.
     */
    private static String labels(TabsScreen tabs) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.lat, R.id.lon, R.id.acc, R.id.address}) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) tabs.findViewById(id)).getText());
        }
        return text.toString();
    }
}
