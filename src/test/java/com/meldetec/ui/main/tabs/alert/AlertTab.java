package com.meldetec.ui.main.tabs.alert;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.meldetec.app.R;
import com.meldetec.ui.main.TabsScreen;

/** What the alert tab shows, as its tests read it. */
final class AlertTab {

    private AlertTab() {
    }

    /** The fragment shown in the tab. */
    static Fragment shown(TabsScreen tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_tab_content);
    }

    /** The row of the alert grid on screen titled {@code title}. */
    static View row(TabsScreen tabs, int grid, String title) {
        GridView view = shown(tabs).getView().findViewById(grid);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (((TextView) view.getChildAt(i).findViewById(2131558612)).getText().toString().equals(title)) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The loading overlay shows. */
    static boolean loading(TabsScreen tabs) {
        return tabs.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE;
    }
}
