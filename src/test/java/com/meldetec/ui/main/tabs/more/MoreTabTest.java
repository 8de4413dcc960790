/*
 * Opens the More tab and checks its five grid items. A push broadcast must bring up the unread
 * mark on the News item, polled for up to 10000 ms, and on the tab at index 3. Each item is then
 * clicked in turn. Four are checked by the class name of the activity they start. Legal shows a
 * dialog whose OK starts an ACTION_VIEW intent.
 */
package com.meldetec.ui.main.tabs.more;

import com.meldetec.BackendTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldetec.Device;
import com.meldetec.Citizen;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.more_options.faq.FaqScreen;
import com.meldetec.ui.more_options.news.NewsScreen;
import com.meldetec.ui.more_options.user_guide.UserGuideScreen;
import com.meldetec.ui.more_options.user_profile.UserProfileScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import library.customview.R;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends BackendTest {


    @Test
    public void itsItemsOpenTheirScreensAndNewsShowsTheUnreadMark() throws Exception {
        TabsScreen tabs = Citizen.tabs(backend, "90000002J");
        TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
        Device.run(1000);
        tabHost.getTabWidget().getChildTabViewAt(TabsScreen.LabelTabs.MORE.ordinal()).performClick();
        Device.run(1000);
        GridView grid = (GridView) tabs.findViewById(R.id.gvItems);
        // Index 4 of the five laid-out items is News, whose mark starts GONE before any push.
        assertEquals(5, grid.getChildCount());
        View news = grid.getChildAt(4);
        assertEquals(View.GONE, news.findViewById(R.id.alerta).getVisibility());

        // News arrive by push: the app asks for them (REQUEST_ALL_NEWS) and marks the News item
        tabs.sendBroadcast(new Intent("com.meldetec.action.PUSH_RECEIVED"));
        assertTrue(Device.runUntil(() -> grid.getChildAt(4).findViewById(R.id.alerta).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.VISIBLE, tabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.alertIcon).getVisibility());

        Application app = RuntimeEnvironment.getApplication();
        // titles and screens are parallel arrays indexed by grid position. The null screen marks
        // Legal, which shows a dialog instead of starting an activity.
        int[] titles = {R.string.more_item_my_account, R.string.more_item_user_guide, R.string.more_item_faq,
                R.string.more_item_legal, R.string.tab_news_label};
        Class<?>[] screens = {UserProfileScreen.class, UserGuideScreen.class, FaqScreen.class, null, NewsScreen.class};
        for (int i = 0; i < titles.length; i++) {
            View item = grid.getChildAt(i);
            assertEquals(tabs.getString(titles[i]), ((TextView) item.findViewById(R.id.title)).getText().toString());
            Device.run(1000);
            item.performClick();
            // Each getNextStartedActivity call takes the next queued intent. This keeps every
            // check to the intent started by this click; for Legal, the OK's intent is read
            // separately.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (screens[i] == null) {
                // Legal: a dialog with its text
                Dialog legal = ShadowDialog.getLatestDialog();
                assertTrue(legal.isShowing());
                assertEquals(tabs.getString(R.string.legal_text), ((TextView) legal.findViewById(R.id.message)).getText().toString());
                // its Accept opens the legal terms' page
                Device.run(1000);
                legal.findViewById(R.id.ok).performClick();
                assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
            } else {
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            }
        }
    }
}
