/*
 * Checks the first view of the alert tab opened for "I7TREE": the two header titles, then the
 * three entries of the alert-icons grid, each with its title and a bitmap icon.
 */
package com.meldetec.ui.main.tabs.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.app.R;
import com.meldetec.ui.main.TabsScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewAlertTreeTest extends BackendTest {

    TabsScreen tabs;

    /**
     * Runs before each test, so every test reads views of a tabs screen opened for it alone.
     */
    @Before
    public void start() throws Exception {
        tabs = Citizen.tabs(backend, "I7TREE");
    }

    /** Job 1: the level-0 alerts with icons and titles, and the two header entries. */
    @Test
    public void showsLevelZeroAlertsAndTheHeaderEntries() {
        assertNotNull(tabs);
        assertEquals("CALL 112", ((TextView) tabs.findViewById(R.id.title_1)).getText().toString());
        assertEquals("I NEED HELP", ((TextView) tabs.findViewById(R.id.title_2)).getText().toString());
        GridView grid = tabs.findViewById(R.id.gv_new_alert_icons);
        assertEquals(3, grid.getAdapter().getCount());
        StringBuilder titles = new StringBuilder();
        // Asks the adapter for each row with a null convertView, so a fresh row is built for every
        // position. Titles are joined with a trailing comma, so three rows give "FIRE,MEDICAL,TEST
        // ALERT,".
        for (int i = 0; i < 3; i++) {
            android.view.View row = grid.getAdapter().getView(i, null, grid);
            titles.append(((TextView) row.findViewById(2131558612)).getText()).append(',');
            assertTrue(((ImageView) row.findViewById(2131558611)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals("FIRE,MEDICAL,TEST ALERT,", titles.toString());
    }
}
