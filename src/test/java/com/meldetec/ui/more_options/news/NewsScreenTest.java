/*
 * Follows the news list through one session for "90000005Q". A Drill item is added first, so the
 * first visit lists Drill and Welcome, both unread, and stores last id "2". A Storm item added
 * later is fetched alone on the next visit. A tap reads one and marks it read. A delete and a
 * mark-all each need a confirming OK, and mark-all clears the More marks. Deleting the rest leaves
 * an empty list whose next visit shows a dialog.
 */
package com.meldetec.ui.more_options.news;

import static com.meldetec.User.press;
import static com.meldetec.User.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldetec.BackendTest;
import com.meldetec.Citizen;
import com.meldetec.Device;
import com.meldetec.basic.Session;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Preferences;
import com.meldetec.widgets.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import library.customview.R;

@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest extends BackendTest {

    /**
     * A field because news() follows this device to the screen it opened.
     */
    private Device device;

    @Test
    public void storesNewNewsAndReadsDeletesAndMarksThemRead() throws Exception {
        backend.addNews("Drill", "Evacuation drill on Monday.");
        device = Citizen.phone(backend, "90000005Q");
        TabsScreen tabs = Citizen.start(device, null);
        Device.run(1000);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(TabsScreen.LabelTabs.MORE.ordinal()).performClick();
        NewsScreen news = news(tabs);
        assertEquals("unread Drill|unread Welcome", rows(news));
        assertEquals("2", Preferences.getInstance(news).getLastNewsId());

        // REQUEST_ALL_NEWS asks only for the news after the last one seen
        backend.addNews("Storm", "Storm warning tonight.");
        // Going back and reopening fetches again. The session list holds only the one new item,
        // while the screen lists all three.
        tabs = (TabsScreen) device.back();
        news = news(tabs);
        assertEquals(1, Session.getInstance(news).mNewsList.size());
        assertEquals("unread Storm|unread Drill|unread Welcome", rows(news));

        // a tap shows one and marks it read
        tap(row(news, 0));
        assertEquals("Storm", text(ShadowDialog.getLatestDialog(), R.id.title));
        assertEquals("Storm warning tonight.", text(ShadowDialog.getLatestDialog(), R.id.message));
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("read Storm|unread Drill|unread Welcome", rows(news));

        // delete, after its confirmation
        tap(row(news, 1).findViewById(R.id.delete));
        press(R.id.ok);
        assertEquals("read Storm|unread Welcome", rows(news));

        // mark all read, after its confirmation; the More item and tab lose their mark
        tap(((Header) news.findViewById(R.id.news_header)).mRightButton);
        press(R.id.ok);
        assertEquals("read Storm|read Welcome", rows(news));
        tabs = (TabsScreen) device.back();
        Device.run(500);
        // Grid index 4 is the News item and tab index 3 carries the tab's mark; both must be GONE
        // after mark-all.
        assertEquals(View.GONE, ((GridView) tabs.findViewById(R.id.gvItems)).getChildAt(4).findViewById(R.id.alerta).getVisibility());
        assertEquals(View.GONE, ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(3).findViewById(R.id.alertIcon).getVisibility());

        // with every news deleted, the empty list shows its dialog
        news = news(tabs);
        // Two items remain, so row 0 is deleted twice, each time confirmed with OK.
        for (int i = 0; i < 2; i++) {
            tap(row(news, 0).findViewById(R.id.delete));
            press(R.id.ok);
        }
        assertEquals("", rows(news));
        tabs = (TabsScreen) device.back();
        news = news(tabs);
        // The empty-list message is compared with a string given by its raw resource id.
        assertEquals(news.getString(2131100097), text(ShadowDialog.getLatestDialog(), R.id.message));
    }

    /** Taps the News item of the More tab and waits for the list. */
    private NewsScreen news(TabsScreen tabs) {
        Device.run(1000);
        ((GridView) tabs.findViewById(R.id.gvItems)).getChildAt(4).performClick();
        // Waits up to 5000 ms for the started NewsScreen.
        NewsScreen news = (NewsScreen) device.follow(5000);
        // Polls until the latest dialog is dismissed or holds a message view.
        assertTrue(Device.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.message) != null, 10000));
        return news;
    }

    /**
     * Builds a new row view from the adapter for this position rather than reading a laid-out
     * child.
     */
    private static View row(NewsScreen news, int position) {
        ListView list = (ListView) news.findViewById(R.id.list_view);
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row as "read|unread title", read from what the row says to a screen reader. */
    private static String rows(NewsScreen news) {
        ListView list = (ListView) news.findViewById(R.id.list_view);
        StringBuilder rows = new StringBuilder();
        // The adapter null check makes a list with no adapter read as "".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(news, i);
            String title = text(row, R.id.title);
            // A row is unread when its content description equals a fixed string (by raw id)
            // followed by the title, as with that string plus "Storm". Any other description
            // counts as read.
            boolean unread = row.getContentDescription().toString().equals(news.getString(2131100098) + title);
            rows.append(i > 0 ? "|" : "").append(unread ? "unread " : "read ").append(title);
        }
        return rows.toString();
    }

    /**
     * Accepts a dialog or a view, so the same helper reads dialog titles and row fields.
     */
    private static String text(Object holder, int id) {
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
