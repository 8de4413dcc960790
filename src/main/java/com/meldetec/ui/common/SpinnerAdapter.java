/*
 * Shows a single-choice list of _SpinnerItem rows, each a label with a radio image, and reports
 * the chosen item by broadcast. Rows are recycled through a ViewHolder tag, and each bind
 * refreshes the font, label, accessibility descriptions and radio state. A click clears mSelected
 * on every item, marks the tapped one, records its position, redraws the list and sends
 * SPINNER_CHANGE with the item as an extra.
 */
package com.meldetec.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Logger;

import java.util.List;

import library.customview.R;

public final class SpinnerAdapter extends BaseAdapter {
    private static final String TAG_CLASS = SpinnerAdapter.class.getSimpleName();
    private List<_SpinnerItem> mList;
    private final Context mContext;
    /**
     * Holds the elapsed-realtime of the last accepted click, shared by all rows. It starts at 0,
     * so the first click is measured against boot time.
     */
    private long mLastClickTime = 0;
    private LayoutInflater mInflater;

    public SpinnerAdapter(Context context, List<_SpinnerItem> list) {
        Logger.print(TAG_CLASS, "constructor");
        this.mContext = context;
        // The list is kept by reference, and the click handler sets mSelected and mPosition on
        // these same objects.
        this.mList = list;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount() {
        return this.mList.size();
    }

    public final Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public final long getItemId(int position) {
        return position;
    }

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

    public final View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        final _SpinnerItem item = this.mList.get(position);
        Logger.print(TAG_CLASS, "getView - item " + item.mText);
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in its tag is reused.
        if (view == null) {
            view = this.mInflater.inflate(R.layout.spinner_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rootView = (RelativeLayout) view;
            viewHolder.textView = (TextView) view.findViewById(R.id.text);
            viewHolder.selector = (ImageView) view.findViewById(R.id.selector);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The font is reapplied on every bind, including for recycled rows.
        setFontFamily(viewHolder.rootView);
        viewHolder.textView.setText(item.mText);
        // The last character of a blood-type label is dropped and replaced by a spoken word, so
        // "AB-" becomes "AB" plus R.string.negativo and "O+" becomes "O" plus R.string.positivo.
        // Any last character other than "-" counts as positive, and mText must be non-empty.
        if (item.mType == _SpinnerItem.SpinnerType.BLOOD_TYPE) {
            if (item.mText.substring(item.mText.length() - 1).equals("-")) {
                viewHolder.textView.setContentDescription(item.mText.substring(0, item.mText.length() - 1) + " " + this.mContext.getResources().getString(R.string.negativo));
            } else {
                viewHolder.textView.setContentDescription(item.mText.substring(0, item.mText.length() - 1) + " " + this.mContext.getResources().getString(R.string.positivo));
            }
        }
        if (item.mType == _SpinnerItem.SpinnerType.CAMERA) {
            // INVISIBLE hides the radio on camera rows but keeps its space in the layout.
            viewHolder.selector.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.selector.setVisibility(View.VISIBLE);
        }
        // The row description joins the label with the selected or not-selected word so that
        // screen readers announce the state.
        if (item.mSelected) {
            viewHolder.selector.setImageResource(R.drawable.radio_on);
            viewHolder.rootView.setContentDescription(viewHolder.textView.getText().toString() + " " + this.mContext.getString(R.string.selected));
        } else {
            viewHolder.selector.setImageResource(R.drawable.radio_off);
            viewHolder.rootView.setContentDescription(viewHolder.textView.getText().toString() + " " + this.mContext.getString(R.string.not_selected));
        }
        // The listener is reset on every bind so that a recycled row captures its current item and
        // position.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // A click that comes less than Constant.CLICK_TIME milliseconds after the last
                // accepted one is ignored, and ignored clicks do not move mLastClickTime.
                if (SystemClock.elapsedRealtime() - SpinnerAdapter.this.mLastClickTime >= Constant.CLICK_TIME) {
                    SpinnerAdapter.this.mLastClickTime = SystemClock.elapsedRealtime();
                    Logger.print(SpinnerAdapter.TAG_CLASS, "getView - click in " + item.mText);
                    for (_SpinnerItem spinnerItem : SpinnerAdapter.this.mList) {
                        spinnerItem.mSelected = false;
                    }
                    item.mSelected = true;
                    item.mPosition = position;
                    // Refreshes the rows so that only this item shows radio_on. The broadcast then
                    // carries the item with mSelected true and mPosition set.
                    SpinnerAdapter.this.notifyDataSetChanged();
                    Intent intent = new Intent("com.meldetec.action.SPINNER_CHANGE");
                    intent.putExtra("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT", item);
                    SpinnerAdapter.this.mContext.sendBroadcast(intent);
                }
            }
        });
        return view;
    }

    static final class ViewHolder {
        RelativeLayout rootView;
        ImageView selector;
        TextView textView;
    }
}
