/*
 * Binds a list of _Tree items to ListView rows, in one of two layouts chosen by the type given at
 * construction. The constructor sorts the supplied list in place with _Tree.COMPARE_ALERT, while
 * lists passed to updateContent are shown in the order given. getView reuses rows through a
 * ViewHolder stored as the view's tag, then sets the custom font, upper-cased title, icon and a
 * debounced click listener. A click broadcasts the pressed item's idTree. For the white type it
 * first sets the session's alert mode and asks LocationUtils for updates.
 */
package com.meldetec.ui.main.tabs.alert.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.R;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.ScreenUtils;

import java.util.Collections;
import java.util.List;

public final class AlertAdapter extends BaseAdapter {

    private static final String TAG_CLASS = AlertAdapter.class.getSimpleName();

    /**
     * Values for the type argument; only WHITE is ever tested, so any other value, BLUE included,
     * gets the blue layout and the blue broadcast action.
     */
    public static final class TypeAdapter {
        public static final int WHITE = 0x01;
        public static final int BLUE = 0x02;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById; it is attached with setTag and read
     * back in getView.
     */
    private final class ViewHolder {
        RelativeLayout rootView;
        TextView textView;
        ImageView icon;
    }

    /**
     * Reference to the context of this adapter.
     */
    private final Context mContext;

    /**
     * List of contents.
     */
    private List<_Tree> mList;

    /**
     * Layout menu inflater.
     */
    private LayoutInflater mInflater;

    /**
     * Type adapter.
     */
    private int mType;

    /**
     * Last time that button is pressed.
     */
    private long mLastClickTime = 0;

    /**
     * Constructor.
     *
     * @param context
     *            Context of the application.
     * @param list
     *            List of items.
     * @param type int
     *            Define type depends on screen.
     */
    public AlertAdapter(final Context context, final List<_Tree> list,
            final int type) {

        Logger.print(TAG_CLASS, "contructor");

        mContext = context;
        mList = list;
        mType = type;

        // Sorting changes the caller's list itself, so the caller sees the new order too;
        // positions in getView index this sorted order.
        Collections.sort(mList, _Tree.COMPARE_ALERT);

        mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Update the content of our list.
     *
     * @param list List<_Tree>
     *              List of new items.
     */
    public void updateContent(final List<_Tree> list) {

        Logger.print(TAG_CLASS, "updateContent");

        // Only the reference is swapped, with no sort, so rows follow the caller's order;
        // notifyDataSetChanged makes the ListView call getCount and getView again.
        mList = list;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Walks the view tree depth first and applies the custom typeface to every TextView it
     * reaches; other leaf views are left unchanged. A NullPointerException anywhere in the walk
     * restarts the application through Session instead of propagating.
     */
    private void setFontFamily(final View view) {
        try {
            if (view instanceof TextView) {
                CustomTypeface.getInstance().setFont(view);
            } else if (view instanceof ViewGroup) {
                final ViewGroup viewContainer = (ViewGroup) view;
                for (int i = 0; i < viewContainer.getChildCount(); i++) {
                    final View child = viewContainer.getChildAt(i);
                    setFontFamily(child);
                }
            }
        } catch (NullPointerException e) {
            Session.getInstance(mContext).restartApplication();
        }
    }

    @SuppressWarnings({"boxing", "deprecation"})
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {

        final _Tree item = mList.get(position);

        Logger.print(TAG_CLASS, "getView | IDTree: " + item.idTree);

        View view = convertView;

        ViewHolder holder;

        // A null convertView means there is no row to reuse, so a new one is inflated from the
        // layout matching mType and its views are cached in a fresh ViewHolder.
        if (convertView == null) {

            // Inflate view
            if (mType == TypeAdapter.WHITE) {
                Logger.print(TAG_CLASS, "getView - Type: white");
                view = mInflater.inflate(R.layout.item_alert_white, parent, false);
            } else {
                Logger.print(TAG_CLASS, "getView - Type: blue");
                view = mInflater.inflate(R.layout.item_alert_blue, parent, false);
            }

            holder = new ViewHolder();

            holder.rootView = (RelativeLayout) view;
            holder.textView = (TextView) view.findViewById(R.id.item_alert_text);
            holder.icon = (ImageView) view.findViewById(R.id.item_alert_icon);

            view.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();
        }

        // Set font
        setFontFamily(holder.rootView);

        // Set text
        holder.textView.setText(item.title.toUpperCase());

        // Text size 12 is forced only when the screen size is SMALL or NORMAL and the density is
        // LOW, MEDIUM, HIGH or OTHER; any other combination keeps the size from the layout.
        final Resources resources = mContext.getResources();
        if (ScreenUtils.getScreenSize(resources) == ScreenUtils.ScreenSize.SMALL
                || ScreenUtils.getScreenSize(resources)
                        == ScreenUtils.ScreenSize.NORMAL) {

            if (ScreenUtils.getScreenDesnsity(resources)
                    == ScreenUtils.ScreenDensity.LOW
                    || ScreenUtils.getScreenDesnsity(resources)
                            == ScreenUtils.ScreenDensity.MEDIUM
                    || ScreenUtils.getScreenDesnsity(resources)
                            == ScreenUtils.ScreenDensity.HIGH
                    || ScreenUtils.getScreenDesnsity(resources)
                            == ScreenUtils.ScreenDensity.OTHER) {
                Logger.print(TAG_CLASS,
                        "getView - small/normal screen, min text size");
                holder.textView.setTextSize(12);
            }
        }

        // Set icon
        holder.icon.setImageBitmap(item.icon);

        // Set click listener
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // mLastClickTime belongs to the adapter, so every row shares one debounce: a click
                // on any row within Constant.CLICK_TIME milliseconds of the last accepted click is
                // ignored. elapsedRealtime is monotonic, so wall-clock changes do not affect the
                // gap.
                if ((SystemClock.elapsedRealtime() - mLastClickTime)
                        >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Logger.print(TAG_CLASS, "getView - click in alert "
                            + item.idTree);

                    Intent intent;
                    if (mType == TypeAdapter.WHITE) {
                        intent = new Intent(
                                "com.meldetec.action.ALERT_VIEW_PRESSED_WHITE");

                        // ChatsScreen.onCreateView later resets this flag and calls removeUpdates,
                        // which undoes both of these steps.
                        Session.getInstance(mContext).mModeAlert = true;
                        LocationUtils.getInstance(mContext)
                                .requestUpdates(false);
                    } else {
                        intent = new Intent(
                                "com.meldetec.action.ALERT_VIEW_PRESSED_BLUE");
                    }
                    // The listener is rebuilt on every bind and captures that bind's item, so a
                    // recycled row sends the idTree of the item it currently shows.
                    intent.putExtra("com.meldetec.intent.extra.ALERT_ID",
                            item.idTree);
                    mContext.sendBroadcast(intent);
                }
            }
        });

        return view;
    }

}
