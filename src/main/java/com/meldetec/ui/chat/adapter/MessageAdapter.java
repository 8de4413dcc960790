/*
 * Feeds chat messages into a list view, one row per _AlertMessage. The constructor passes the
 * given list through addAll, which drops entries whose date and text match one already kept, and
 * then sorts with _AlertMessage.COMPARE_MESSAGE. Later addAll calls append without sorting again.
 * getView picks a row layout from the message type, applies the custom typeface to every TextView
 * in the row, and fills in the text and date.
 */
package com.meldetec.ui.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import library.customview.R;

public final class MessageAdapter extends BaseAdapter {
    public static final String TAG_CLASS = MessageAdapter.class.getSimpleName();
    public List<_AlertMessage> mList;
    private final Context mContext;
    private LayoutInflater mInflater;

    public MessageAdapter(Context context, List<_AlertMessage> list) {
        Logger.print(TAG_CLASS, "constructor");
        // mList has no initializer, so at this point it is null and a new empty list is always
        // created.
        if (this.mList == null) {
            this.mList = new ArrayList<>();
        }
        this.mList.clear();
        this.mContext = context;
        addAll(list);
        Collections.sort(this.mList, _AlertMessage.COMPARE_MESSAGE);
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Adds only messages whose date and text are not already in the list
    public final void addAll(List<_AlertMessage> list) {
        // Duplicates inside the incoming list are dropped too, because each kept entry is already
        // in mList when the next one is checked: of two entries both dated "10:00" with text "hi",
        // only the first is added. Existing messages need a non-null date and text, since equals
        // is called on them.
        for (_AlertMessage alert : list) {
            boolean found = false;
            for (_AlertMessage message : this.mList) {
                if (message.date.equals(alert.date) && message.text.equals(alert.text)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.mList.add(alert);
            }
        }
    }

    @Override
    public final int getCount() {
        return this.mList.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position itself, not the message, so callers must read mList to get the
        // item.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Walks the view tree depth-first and gives each TextView the shared custom font. A
     * NullPointerException during the walk restarts the application through Session instead of
     * propagating.
     */
    private void setFontFamily(View view) {
        try {
            if (view instanceof TextView) {
                CustomTypeface.getInstance().setFont(view);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    setFontFamily(viewGroup.getChildAt(i));
                }
            }
        } catch (NullPointerException e) {
            Session.getInstance(this.mContext).restartApplication();
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        _AlertMessage item = this.mList.get(position);
        View view;
        ViewHolder viewHolder;
        // SERVER messages reuse the operator layout, and any other type falls back to the default
        // layout. Every layout needs a RelativeLayout root with R.id.text and R.id.date children,
        // or the casts and setText calls below fail.
        switch (item.type) {
            case OPERATOR:
                view = this.mInflater.inflate(R.layout.item_message_operator, parent, false);
                Logger.print(TAG_CLASS, "getView - Type: OPERATOR");
                break;
            case OWN:
                view = this.mInflater.inflate(R.layout.item_message_own, parent, false);
                Logger.print(TAG_CLASS, "getView - Type: OWN");
                break;
            case SERVER:
                view = this.mInflater.inflate(R.layout.item_message_operator, parent, false);
                Logger.print(TAG_CLASS, "getView - Type: SERVER");
                break;
            default:
                view = this.mInflater.inflate(R.layout.item_message_default, parent, false);
                Logger.print(TAG_CLASS, "getView - Type: DEFAULT");
                break;
        }
        // A fresh view and holder are made on each call and convertView is not reused, so every
        // row gets the layout for its own type.
        viewHolder = new ViewHolder();
        viewHolder.rootView = (RelativeLayout) view;
        viewHolder.text = (TextView) view.findViewById(R.id.text);
        viewHolder.date = (TextView) view.findViewById(R.id.date);
        setFontFamily(viewHolder.rootView);
        viewHolder.text.setText(item.text);
        viewHolder.date.setText(item.date);
        return view;
    }

    static final class ViewHolder {
        TextView date;
        RelativeLayout rootView;
        TextView text;
    }
}
