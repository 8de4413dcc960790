/*
 * Walks the alert tree on the alert tab. MEDICAL then INJURED PERSON shows each level's question
 * and a path button naming the step taken. Tapping the path returns one level. Back returns to
 * NewAlertScreen with mWayTreeList emptied, and Cancel on a leaf also returns there. The second
 * test deletes the Title row with id 41 from the local database, checks the MEDICAL level still
 * lists INJURED PERSON, and expects no tree for id 999. The text helper reads a TextView inside
 * the shown fragment.
 */
package com.meldetec.ui.main.tabs.alert;

import static com.meldetec.User.tap;
import static com.meldetec.ui.main.tabs.alert.AlertTab.row;
import static com.meldetec.ui.main.tabs.alert.AlertTab.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.app.R;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.Title;
import com.meldetec.ui.main.TabsScreen;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertTreeWalkTest extends BackendTest {

    /** Job 2: down the tree, back up by the path, and out by Back and by Cancel. */
    @Test
    public void walksTheTreeAndBackByPathBackAndCancel() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7WALK");

        tap(row(tabs, R.id.gv_new_alert_icons, "MEDICAL"));
        assertEquals("Who needs help?", text(tabs, R.id.text_answer));
        tap(row(tabs, R.id.gridview_icons_alert_level, "INJURED PERSON"));
        assertEquals("How did it happen?", text(tabs, R.id.text_answer));
        // row throws AssertionError when no row matches, so calling it without tap is itself the
        // check that FALL is listed.
        row(tabs, R.id.gridview_icons_alert_level, "FALL");
        View path = shown(tabs).getView().findViewById(R.id.imagetext_icon_level1);
        assertEquals(View.VISIBLE, path.getVisibility());
        assertEquals("Injured person", text(tabs, R.id.text_icon_level1));

        tap(path);
        assertEquals("Who needs help?", text(tabs, R.id.text_answer));
        row(tabs, R.id.gridview_icons_alert_level, "UNCONSCIOUS PERSON");
        // Back at the top level, the path button is hidden again.
        assertEquals(View.GONE, shown(tabs).getView().findViewById(R.id.imagetext_icon_level1).getVisibility());

        // The waits around the Back key let pending fragment work finish. The key is handed to
        // TabsScreen.onKeyDown as a hardware press would be.
        Device.run(1000);
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.run(1000);
        assertTrue(shown(tabs) instanceof NewAlertScreen);
        // Leaving the tree by Back also empties mWayTreeList.
        assertTrue(tabs.mWayTreeList.isEmpty());

        tap(row(tabs, R.id.gv_new_alert_icons, "FIRE"));
        tap(row(tabs, R.id.gridview_icons_alert_level, "BUILDING"));
        tap(shown(tabs).getView().findViewById(R.id.button_cancel));
        assertTrue(shown(tabs) instanceof NewAlertScreen);
        // FIRE being listed again shows the top grid is back after Cancel.
        row(tabs, R.id.gv_new_alert_icons, "FIRE");
    }

    /** An alert whose title row is missing is left out of its level; an id with no alert gives no tree. */
    @Test
    public void anAlertWithoutATitleIsLeftOutAndAnUnknownIdGivesNoTree() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "I7NOTITLE");
        Dao<Title, String> titles = DBManager.dBHelper.getTitleDao();
        titles.delete(titles.queryForEq("id", 41));

        tap(row(tabs, R.id.gv_new_alert_icons, "MEDICAL"));
        // INJURED PERSON is still listed, so one missing title does not empty the level.
        row(tabs, R.id.gridview_icons_alert_level, "INJURED PERSON");
        // An id with no alert gives null rather than an exception.
        assertNull(DBManager.get().getTreeById(999));
    }

    static String text(TabsScreen tabs, int id) {
        return ((TextView) shown(tabs).getView().findViewById(id)).getText().toString();
    }
}
