/*
 * Fills a list view with one row per alert. The constructor copies the incoming alerts into mList,
 * dropping any whose decrypted id is already there, and sorts them with the bean's comparator.
 * getView decrypts the alert's fields and looks up its title and icon in DBManager by level. It
 * takes the last-message text and shown date from the Session's stored messages for that alert.
 * Unread state, from the Session or XMPPChat's mIdAlertNoRead, switches the chat icon, bold text
 * and accessibility text. A click opens ChatScreen with the decrypted id.
 */
package com.meldetec.ui.main.tabs.chats.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.Icon;
import com.meldetec.orm.dao.Title;
import com.meldetec.ui.chat.ChatScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;
import com.meldetec.xmpp.XMPPChat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import library.customview.R;
import library.utils.images.Images;

/**
 * Chats list adapter
 *
 */
public final class ChatsAdapter extends BaseAdapter {

    /** The constant TAG_CLASS. */
    public static final String TAG_CLASS = ChatsAdapter.class.getSimpleName();

    /**
     * Elapsed-realtime of the last accepted row click; one field shared by every row's listener,
     * so the debounce covers the whole list rather than each row.
     */
    private long mLastClickTime = 0;

    /** The Activity. */
    private Activity mActivity;

    /** The Context. */
    private final Context mContext;

    /** The inflater. */
    private LayoutInflater mInflater;

    /** List of MyAlert */
    public List<RestAlertsBean> mList;

    /**
     * Class constructor
     *
     * @param context
     *            The context
     * @param list
     *            The list.
     */
    public ChatsAdapter(final Activity context, final List<RestAlertsBean> list) {
        Logger.print(TAG_CLASS, "constructor");
        mActivity = context;
        mContext = context;
        // mList is still null here, so insertMyAlertList creates a new ArrayList and copies the
        // alerts into it; the caller's list itself is not kept.
        insertMyAlertList(list);
        // Sorting happens only here; alerts merged later through insertMyAlertList are appended at
        // the end in arrival order.
        Collections.sort(mList, RestAlertsBean.COMPARE_REST_ALERTS_BEAN);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Insert alert list, skipping alerts already present.
     * 
     */
    public final void insertMyAlertList(final List<RestAlertsBean> list) {
        // The initial value is never read; each loop pass overwrites it.
        boolean find = true;
        if (mList == null) {
            mList = new ArrayList<RestAlertsBean>();
        }

        // Each incoming alert is checked against mList as it grows, so duplicates inside the
        // argument are dropped too: with A already stored and input A, B, B, only one B is added.
        for (int i = 0; i < list.size(); i++) {
            RestAlertsBean restAlertsBean = list.get(i);

            find = find(mList, restAlertsBean);
            if (find == false) {
                mList.add(restAlertsBean);
            }

        }
    }

    /**
     * Matching is on the decrypted id, not the stored string; each call decrypts every stored id
     * plus the candidate's, once per stored entry.
     */
    private static boolean find(List<RestAlertsBean> list, RestAlertsBean alert) {
        for (int i = 0; i < list.size(); i++) {
            if (Encrypt.decryptAES(list.get(i).idAlert)
                    .equals(Encrypt.decryptAES(alert.idAlert))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int getCount() {
        return mList.size();
    }

    @Override
    public final Object getItem(final int position) {
        return position;
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    /**
     * Set fontFamily
     */
    private void setFontFamily(final View view) {
        // Walks the view tree depth-first, applying the custom font to every TextView and
        // descending into each ViewGroup's children.
        try {
            if (view instanceof TextView) {
                CustomTypeface.getInstance().setFont(view);
            } else if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    final View child = group.getChildAt(i);
                    setFontFamily(child);
                }
            }
        } catch (NullPointerException npe) {
            // A NullPointerException anywhere in the walk restarts the whole application through
            // the Session.
            final Session session = Session.getInstance(mContext);
            session.restartApplication();
        }
    }

    @Override
    public final View getView(final int poss, final View cv, final ViewGroup par) {
        View convertView = cv;
        ViewHolder holder;

        final RestAlertsBean item = mList.get(poss);

        DBManager mDbManager = DBManager.get();
        // The decrypted levelAlert is parsed as an int and keys both the title and the icon
        // lookups; a non-numeric value throws NumberFormatException out of getView.
        Title titleAlert =
                mDbManager
                        .getTitleById(Integer.parseInt(Encrypt.decryptAES(item.levelAlert)));
        // Check if exist this title
        String title;
        // A level with no stored title shows an empty row title.
        if (titleAlert == null) {
            title = ""; 

        } else {
            title = titleAlert.title;
        }

        Icon iconAlertDB =
                mDbManager
                        .getIconById(Integer.parseInt(Encrypt.decryptAES(item.levelAlert)));

        // Check if exist this icon
        Bitmap iconAlert;
        if (iconAlertDB == null) {
            iconAlert = null;
        } else {
            // Convert icon from base 64 to bitmap
            iconAlert = Utils.base64ToBitmap(MeldeTec.getContext(), iconAlertDB.data);
        }

        // Falls back to the bundled R.drawable.icon both when no icon row exists and when
        // base64ToBitmap yields null.
        if (iconAlert == null) {
            // if it doesn't have icon
            iconAlert = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon);
        }

        Logger.print(TAG_CLASS, "getView - size list " + mList.size()); 
        Logger.print(TAG_CLASS, "getView - item " + title + " | " //$NON-NLS-1$ $NON-NLS-2$
                + Encrypt.decryptAES(item.idAlert));

        // New rows inflate the layout and cache their child views in a ViewHolder stored as the
        // tag; recycled rows reuse it. Every field below must be set on each call, or values from
        // the alert this view last showed would remain.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.adapter_view_chats, par, false);

            holder = new ViewHolder();
            holder.rootView = (RelativeLayout) convertView;
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessage);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.chatImage = (ImageView) convertView.findViewById(R.id.chatImage);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind, recycled rows included.
        setFontFamily(holder.rootView);

        holder.title.setText(title);

        // --- Date shown for the item. ---
        holder.date.setText(getDateItem(item));

        // --- Get the last message. ---
        final String messageLast = getLastMessage(item);

        // getLastMessage returns null when the alert has no stored messages and is not closed.
        if (messageLast == null) {
            holder.lastMessage.setText("-"); //$NON-NLS-1$
        } else {
            holder.lastMessage.setText(messageLast);
        }

        // Set the status text and its color depending on the current status of the alert.
        Enums.AlertStatus statusAlert = Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(item.state)));

        // The label comes from the enum with the context; the color string is parsed by
        // Color.parseColor, which throws IllegalArgumentException on an unknown format.
        holder.status.setText(statusAlert.toString(mContext));
        holder.status.setTextColor(Color.parseColor(statusAlert.color));

        // Alerts with this alarm code get a tinted icon
        if (Encrypt.decryptAES(item.codAlarm).equals("110299399499599")) {
            // The tint is parsed from hex and passed with the icon and target view to
            // Images.changeBitmapColor instead of setting the bitmap directly.
            int colorI = Integer.parseInt("3D587E", 16); //$NON-NLS-1$
            Images.changeBitmapColor(iconAlert, holder.icon, colorI);
        } else {
            holder.icon.setImageBitmap(iconAlert);
        }

        // Built after the three texts are set, so it reflects this bind; the parts are joined
        // without separators.
        final String contentDescriptionString = holder.title.getText().toString()
        + holder.date.getText().toString() + holder.lastMessage.getText().toString();

        // A row counts as unread if the Session reports unread messages for this alert or
        // XMPPChat's mIdAlertNoRead holds the same id.
        boolean thereAreMessagesNoRead =
                Session.getInstance(mContext).thereAreMessagesNoReadInAlert(
                        Encrypt.decryptAES(item.idAlert));

        // - If there are messages no read or not read last message receive in real time.
        if (thereAreMessagesNoRead || Encrypt.decryptAES(item.idAlert).equals(XMPPChat.getInstance(mContext).mIdAlertNoRead)) {
        	Logger.print(TAG_CLASS, "getView - messages without read " + title + " | " + Encrypt.decryptAES(item.idAlert)); //$NON-NLS-1$ //$NON-NLS-2$
            holder.chatImage.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.icon_chat_message));
            // Both branches set the icon, typeface, drawable and description, so a recycled row
            // never keeps the other state's styling.
            holder.lastMessage.setTypeface(Typeface.DEFAULT_BOLD);
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_waiting_chat, 0, 0, 0);
            holder.rootView.setContentDescription(mActivity.getResources().getString(
                    R.string.accessibility_unread_message_in)
                    + contentDescriptionString);
        } else {
            Logger.print(TAG_CLASS, "getView - all messages read " + title + " | " + Encrypt.decryptAES(item.idAlert)); //$NON-NLS-1$ //$NON-NLS-2$
            holder.chatImage.setImageDrawable(mContext
                    .getResources().getDrawable(R.drawable.icon_chat));
            holder.lastMessage.setTypeface(Typeface.DEFAULT);
            holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    0);
            holder.rootView.setContentDescription(contentDescriptionString);
        }

        // The title is copied to a final local so the listener can log it.
        final String clickedTitle = title;
        // A fresh listener on each bind replaces the recycled row's old one, so the click always
        // opens the alert now shown.
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click within Constant.CLICK_TIME ms of the last accepted click is dropped
                // without moving mLastClickTime, so rapid taps cannot extend the window.
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Logger.print(TAG_CLASS, "getView - click in " + clickedTitle + " | " + Encrypt.decryptAES(item.idAlert)); //$NON-NLS-1$ //$NON-NLS-2$
                
                final Intent intentChat = new Intent(mContext,
                        ChatScreen.class);
                // ChatScreen receives the decrypted alert id under this extra key.
                intentChat.putExtra("com.meldetec.intent.extra.ALERT_ID",
                        Encrypt.decryptAES(item.idAlert));
                // mContext was set from the Activity argument, so the cast to Activity for the
                // slide transition holds.
                mContext.startActivity(intentChat);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        return convertView;
    }

    /**
     * Get the last message for an item.
     *
     * @param alert
     *            The alert.
     * @return last message.
     */
    private String getLastMessage(final RestAlertsBean alert) {
        // Stays null when there are no stored messages and the alert is not closed; getView then
        // shows "-".
        String message = null;

        final Enums.AlertStatus status =
                Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(alert.state)));

        final Session session = Session.getInstance(mContext);

        List<_AlertMessage> aux =
                session.getListMessages(Encrypt.decryptAES(alert.idAlert));
        // A closed alert with no messages shows the closed-chat string; otherwise the text of the
        // last entry in the Session's list is used.
        if (status == Enums.AlertStatus.CLOSED && aux.size() == 0) {
            message = mContext.getResources().getString(R.string.message_chat_closed_alert);
        } else if (aux.size() > 0) {
            message = "" + aux.get(aux.size() - 1).text;
        }

        return message;
    }

    /**
     * Get a correct date for an item.
     *
     * @param alert
     *            The alert.
     * @return Correct time.
     */
    private String getDateItem(final RestAlertsBean alert) {
        String shortDate = null;

        final Enums.AlertStatus status =
                Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(alert.state)));

        final Session session = Session.getInstance(mContext);

        List<_AlertMessage> aux =
                session.getListMessages(Encrypt.decryptAES(alert.idAlert));
        // The whole condition reduces to aux.size() > 0: whenever messages exist, the negated part
        // is already true.
        if (!(status == Enums.AlertStatus.CLOSED && aux.size() == 0) && aux.size() > 0) {
            // The stored message date is split on a space; the first part is read as dd/MM/yyyy by
            // isDateBefore, the second is the time. For "d t", a day before today shows d, and
            // today or an unparseable d shows t.
            final String[] messageDate =
                aux.get(aux.size() - 1).date.split(" "); //$NON-NLS-1$
            final boolean isBefore = isDateBefore(messageDate[0]);

            if (isBefore) {
                shortDate = messageDate[0];
            } else {
                shortDate = messageDate[1];
            }

        } else {
            // Without messages the decrypted update date is shown as stored.
            shortDate = Encrypt.decryptAES(alert.upDate);
        }

        return shortDate;
    }

    /**
     * Is this date before today
     *
     * @param then
     *            The date
     * @return True if the date is before today, false otherwise.
     */
    private static boolean isDateBefore(final String then) {
        // Formatting today and parsing it back drops the time of day, so comparison is by calendar
        // day; a message from today is not "after", giving false.
        final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$

        final Date nowDate = new Date();
        try {
            final Date nowLessDate = dateFormat.parse(dateFormat.format(nowDate));
            final Date thenDate = dateFormat.parse(then);
            if (nowLessDate.after(thenDate)) {
                return true;
            }
        } catch (ParseException e) {
            // An unparseable date returns false, so the caller shows the time part.
            return false;
        }

        return false;
    }

    /**
     * Caches one row's child views, stored as the row view's tag, so recycled rows skip
     * findViewById.
     */
    static final class ViewHolder {
        RelativeLayout rootView;
        TextView title;
        TextView date;
        TextView lastMessage;
        ImageView icon;
        ImageView chatImage;
        TextView status;
    }

}
