/*
 * Activity showing the chat of one Session alert, chosen by the ALERT_ID intent extra. onCreate
 * fills the header from the alert's encrypted fields plus a title and icon from DBManager, and
 * decides whether the send bar shows. It also starts a delayed check that reports an unjoined
 * room. While the screen is resumed, a broadcast receiver refreshes messages and status or
 * finishes the screen. updateListView reloads messages from the Session and can show a loading
 * dialog and join the room after a short delay. Sending posts to the alert's multi-user room and
 * also a direct message to the SeNeCa user.
 */
package com.meldetec.ui.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.Icon;
import com.meldetec.orm.dao.Title;
import com.meldetec.ui.chat.adapter.MessageAdapter;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NotificationHelper;
import com.meldetec.utils.Utils;
import com.meldetec.utils.XSSSaniter;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;
import com.meldetec.xmpp.XMPPChat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import library.customview.R;
import library.utils.images.Images;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Chat screen of one of the user's alerts
 *
 */
public class ChatScreen extends BaseActivity {

    static final String TAG_CLASS = ChatScreen.class.getSimpleName();

    /**
     * One dialog wrapper shared by the no-chat messages and the loading dialog; the timers dismiss
     * whatever dialog it currently holds.
     */
    private AlertDialog mAlertDialog;
    private TextView mTitle;
    private TextView mDate;
    private TextView mStatus;
    private TextView mAddress;
    private ImageView mIcon;
    private RelativeLayout mSendLayout;
    EditText mTextSend;
    private Button mSend;
    ListView mListView;
    MessageAdapter mAdapter;
    /**
     * Messages of this alert as last read from the Session; once updateListView has run with an
     * alert, this is never null.
     */
    private List<_AlertMessage> mList;
    /**
     * Alert taken from the Session; every field used here is decrypted with Encrypt.decryptAES at
     * each use.
     */
    RestAlertsBean mMyAlert = null;
    /**
     * SystemClock.elapsedRealtime, in ms, of the last accepted send tap, used to drop repeated
     * taps.
     */
    long mLastClickTime = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        Logger.print(TAG_CLASS, "onCreate");
        setContentView(R.layout.screen_chat);
        super.onCreate(savedInstanceState);

        mAlertDialog = new AlertDialog(this);

        if (getIntent().getExtras() != null) {
            String alertId = getIntent().getExtras().getString("com.meldetec.intent.extra.ALERT_ID");
            // Stays null without extras or when the session has no such alert. The send listener
            // then sends nothing, the receiver skips new messages, and the check timer shows that
            // the chat is not available.
            mMyAlert = Session.getInstance(this).getMyAlertById(alertId);
            Logger.print(TAG_CLASS, "onCreate - Alert " + alertId);
        }

        Header header = (Header) findViewById(R.id.header);
        header.showBack();

        mTitle = (TextView) findViewById(R.id.alert_title_text_view);
        mDate = (TextView) findViewById(R.id.my_alert_time_text_view);
        mAddress = (TextView) findViewById(R.id.my_alert_address);
        mStatus = (TextView) findViewById(R.id.my_alert_status);
        mIcon = (ImageView) findViewById(R.id.icon);

        // SendMessage View
        mTextSend = (EditText) findViewById(R.id.send_text_edit_text);
        mSend = (Button) findViewById(R.id.butSend);
        mSendLayout = (RelativeLayout) findViewById(R.id.send_layout);

        mListView = (ListView) findViewById(R.id.alert_messages_list);

        DBManager dbManager = DBManager.get();

        // The title comes from the alert's decrypted level. A missing alert, an undecryptable or
        // non-numeric level, or no matching title all leave the description empty through the
        // catch.
        String alertDescription = "";
        try {
            int levelAlert = Integer.parseInt(Encrypt.decryptAES(mMyAlert.levelAlert));
            Title title = dbManager.getTitleById(levelAlert);
            if (title == null) {
                alertDescription = "";
            } else {
                alertDescription = title.title;
            }
        } catch (Exception e) {
            alertDescription = "";
        }

        // Same level lookup for the icon, whose stored data is base64-decoded into a bitmap. Any
        // failure or a missing row ends at null, which the check below replaces with the app icon.
        Bitmap bitMapIcon = null;
        try {
            int levelAlert = Integer.parseInt(Encrypt.decryptAES(mMyAlert.levelAlert));
            Icon icon = dbManager.getIconById(levelAlert);
            if (icon == null) {
                bitMapIcon = null;
            } else {
                bitMapIcon = Utils.base64ToBitmap(MeldeTec.getContext(), icon.data);
            }
        } catch (Exception e) {
            bitMapIcon = null;
        }

        if (bitMapIcon == null) {
            bitMapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }

        // Header views are filled only when the alert exists; otherwise they keep their layout
        // contents.
        if (mMyAlert != null) {
            mTitle.setText(alertDescription);
            // Shows the modified date when it decrypts to non-null, otherwise the upload date.
            mDate.setText(Encrypt.decryptAES(mMyAlert.modifiedDate) == null ? Encrypt.decryptAES(mMyAlert.upDate) : Encrypt.decryptAES(mMyAlert.modifiedDate));
            mAddress.setText(Encrypt.decryptAES(mMyAlert.address));

            // The decrypted state is parsed as an int and mapped to AlertStatus, whose label and
            // colour string set the status text.
            Enums.AlertStatus statusAlert = Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(mMyAlert.state)));
            mStatus.setText(statusAlert.toString(this));
            mStatus.setTextColor(Color.parseColor(statusAlert.color));

            // An alarm code that decrypts to this fixed value gets its icon recoloured by
            // Images.changeBitmapColor with a colour parsed in base 16. Any other code shows the
            // bitmap as it is.
            if (Encrypt.decryptAES(mMyAlert.codAlarm).equals("110299399499599")) {
                int color = Integer.parseInt("3D587E", 16);

                Images.changeBitmapColor(bitMapIcon, mIcon, color);
            } else {
                mIcon.setImageBitmap(bitMapIcon);
            }
        }

        // Focus goes to the input at once; the branches below may take it away again through
        // closeKeyboard.
        mTextSend.requestFocus();

        // Without an authenticated XMPP connection, the send bar is hidden and the no-connection
        // dialog shown. The status block below runs afterwards, so an open alert makes the send
        // bar visible again.
        if (XMPPChat.getInstance(this).isAuthenticated() == false) {
            Logger.print(TAG_CLASS, "onCreate - XMPP no aviable");
            mSendLayout.setVisibility(View.GONE);
            closeKeyboard();

            String title = getResources().getString(R.string.app_name);
            String message = getResources().getString(R.string.chat_error_no_connection);
            mAlertDialog.show(title, message, AlertDialog.AlertType.NO_CHAT);
        }

        // Started once per creation. When it finishes, it dismisses the current dialog and reports
        // the chat as unavailable if the room is still not joined.
        mCounterCheckChat.start();

        if (mMyAlert != null) {

            Enums.AlertStatus currenStatus = Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(mMyAlert.state)));
            // Sending is closed when the alert is CLOSED or its chat flag decrypts to "true" or
            // "1". Any other flag, null included, shows the bar.
            if (currenStatus.equals(Enums.AlertStatus.CLOSED) || "true".equals(Encrypt.decryptAES(mMyAlert.chat))
                    || "1".equals(Encrypt.decryptAES(mMyAlert.chat))) {
                Logger.print(TAG_CLASS, "onCreate - ChatScreen CLOSE");
                mSendLayout.setVisibility(View.GONE);
                closeKeyboard();
            } else {
                Logger.print(TAG_CLASS, "onCreate - ChatScreen OPEN");
                mSendLayout.setVisibility(View.VISIBLE);
            }

        }

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps within Constant.CLICK_TIME ms of the last accepted tap are dropped without
                // updating mLastClickTime, so the window counts from the accepted tap. With a 1000
                // ms window and a tap accepted at 5000, taps at 5600 and 5900 are dropped and one
                // at 6100 is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime();
                }

                Logger.print(TAG_CLASS, "click in send");

                // Text is stripped by XSSSaniter before the empty check, so input that strips to
                // nothing is not sent, yet the field is still cleared below.
                String textMessage = XSSSaniter.stripXSS(mTextSend.getText().toString());

                if (!"".equals(textMessage) && mMyAlert != null) {
                    // Send chat multiuser
                    XMPPChat xmppChat = XMPPChat.getInstance(ChatScreen.this);
                    String alertId = Encrypt.decryptAES(mMyAlert.idAlert);
                    Logger.print(XMPPChat.TAG_CLASS, "sendMessageMultiUser - alert : " + alertId);
                    if (xmppChat.mConnection != null && xmppChat.isAuthenticated()) {
                        // Rooms are looked up by decrypted alert id; a missing room yields null,
                        // which the NullPointerException catch absorbs.
                        MultiUserChat chat = xmppChat.mMultiUserChatMap.get(alertId);
                        try {
                            chat.sendMessage(textMessage);
                        } catch (XMPPException e) {
                            Logger.print(Logger.Type.ERROR, XMPPChat.TAG_CLASS, "Error: " + e.toString());
                        } catch (NullPointerException e) {
                            // No chat for this alert
                        }
                    }

                    // Send msg to SeNeCa user
                    if (Encrypt.decryptAES(mMyAlert.IdSeneca) != null && xmppChat.isAuthenticated()) {
                        // The direct message goes out whether or not the room send worked; it
                        // needs only a decrypted IdSeneca and an authenticated connection.
                        String idSeneca = Encrypt.decryptAES(mMyAlert.IdSeneca);
                        Message message = new Message(XMPPChat.getSenecaUriUser(), Message.Type.chat);
                        // The body starts with the decrypted IdSeneca inside <seneca> tags,
                        // followed by the sanitised text.
                        message.setBody("<seneca>" + idSeneca + "</seneca>" + textMessage);
                        xmppChat.mConnection.sendPacket(message);
                    }
                    Logger.print(TAG_CLASS, "Sent message: " + textMessage);
                }

                // Cleared on every accepted tap, whether or not anything was sent.
                mTextSend.setText("");

            }
        });

    }

    /**
     * Switches the window to pan mode, then clears focus from the focused view and hides the
     * keyboard for its window token. With no focused view, only the input mode changes.
     */
    private void closeKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View vista = getCurrentFocus();

        if (vista != null) {
            vista.clearFocus();
            inputManager.hideSoftInputFromWindow(vista.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected final void onResume() {
        Logger.print(TAG_CLASS, "onResume");
        super.onResume();

        // Registered only while resumed, with Constant.BROADCAST_PERMISSION required of senders.
        // The updateListView call that follows picks up messages that arrived while the screen was
        // paused.
        registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);

        // Update all message
        updateListView();
    }

    @Override
    protected final void onPause() {
        Logger.print(TAG_CLASS, "onPause");
        super.onPause();

        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mListener);

        // A finished screen shows no more dialogs.
        if (isFinishing()) {
            mCounterCheckChat.cancel();
        }
    }

    /**
     * Refreshes the messages and the alert status when new chat messages arrive,
     * and closes this Activity when the chat is not available.
     */
    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.print(TAG_CLASS, "handleBroadcast - " + " " + action);

            // New messages refresh the list, and then the alert is read again from the Session by
            // its decrypted id, so state and chat flag reflect the update. The same closing rule
            // as in onCreate then sets the send bar.
            if (action.equals("com.meldetec.action.NEW_CHAT_MESSAGES") && mMyAlert != null) {
                updateListView();

                mMyAlert = Session.getInstance(ChatScreen.this).getMyAlertById(Encrypt.decryptAES(mMyAlert.idAlert));
                Enums.AlertStatus statusAlert = Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(mMyAlert.state)));
                mStatus.setText(statusAlert.toString(ChatScreen.this));
                mStatus.setTextColor(Color.parseColor(statusAlert.color));

                Enums.AlertStatus currenStatus = Enums.AlertStatus.fromId(Integer.parseInt(Encrypt.decryptAES(mMyAlert.state)));
                if (currenStatus.equals(Enums.AlertStatus.CLOSED) || "true".equals(Encrypt.decryptAES(mMyAlert.chat))
                        || "1".equals(Encrypt.decryptAES(mMyAlert.chat))) {
                    Logger.print(TAG_CLASS, "onCreate - ChatScreen CLOSE");
                    mSendLayout.setVisibility(View.GONE);
                    closeKeyboard();
                } else {
                    Logger.print(TAG_CLASS, "onCreate - ChatScreen OPEN");
                    mSendLayout.setVisibility(View.VISIBLE);
                }

            } else if (action.equals("com.meldetec.action.CLOSE_NO_CHAT")) {
                // Finishes with a slide animation when told the chat is not available.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    };

    /**
     * Priority 1 only matters for ordered broadcasts; both listed actions are handled in
     * mListener.
     */
    private final IntentFilter mFilter = new IntentFilter() {
        {
            setPriority(1);
            addAction("com.meldetec.action.NEW_CHAT_MESSAGES");
            addAction("com.meldetec.action.CLOSE_NO_CHAT");
        }
    };

    /**
     * Invoked when a message chat is sent by current Alert or when a new message
     * Chat is received and then the chat is showed for updates the messages
     */
    private void updateListView() {
        // Without an alert, the whole refresh does nothing.
        if (mMyAlert != null) {
            Logger.print(TAG_CLASS, "updateListView");
            // A null list from the Session becomes an empty one, so the adapter and size checks
            // below never see null.
            mList = Session.getInstance(this).getListMessages(Encrypt.decryptAES(mMyAlert.idAlert));
            if (mList == null) {
                mList = new ArrayList<>();
            }

            // Check if user has joined to MUC, if not join and show loading message
            String currentStatus = Encrypt.decryptAES(mMyAlert.state);
            String idAlert = Encrypt.decryptAES(mMyAlert.idAlert);
            XMPPChat xmppChat = XMPPChat.getInstance(this);

            boolean alertClosed = Enums.AlertStatus.fromId(Integer.parseInt(currentStatus)) == Enums.AlertStatus.CLOSED;
            boolean alertDontHasMessage = mList == null || mList.isEmpty();

            // A closed alert with no messages and no joined room shows a non-cancellable loading
            // dialog and joins the room after 350 ms. Every other case hides the dialog after 100
            // ms and cancels any pending join. For example, opening an empty closed alert joins
            // its room, while an open alert only clears the dialog.
            if (alertClosed && alertDontHasMessage && !xmppChat.isJoinedRoom(idAlert)) {
                // Show loading dialog
                if (mAlertDialog.mDialog != null && mAlertDialog.mDialog.isShowing()) {
                    mAlertDialog.mDialog.dismiss();
                }
                mAlertDialog.mDialog = new Dialog(mAlertDialog.mContext, R.style.alert_dialog);
                mAlertDialog.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mAlertDialog.mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mAlertDialog.mDialog.setCancelable(false);
                mAlertDialog.mDialog.setContentView(R.layout.meldetec_loading_dialog);
                mAlertDialog.setFontFamily(mAlertDialog.mDialog.findViewById(R.id.dialog_root));
                if (!Session.getInstance(mAlertDialog.mContext).isAppInBackground()) {
                    mAlertDialog.mDialog.show();
                }
                // Started even when the dialog was not shown because the app is in the background.
                mCounterToJoinChat.start();
            } else {
                mCounterHideLoading.start();
                mCounterToJoinChat.cancel();
            }

            // The first call attaches an adapter built on mList, reusing mAdapter if it exists.
            // Later calls replace the adapter's list contents, sort them with COMPARE_MESSAGE and
            // notify; only this later path sorts.
            if (mListView.getAdapter() == null) {
                if (mAdapter == null) {
                    mAdapter = new MessageAdapter(this, mList);
                }
                mListView.setAdapter(mAdapter);
            } else {
                Logger.print(MessageAdapter.TAG_CLASS, "updateContent");
                if (mAdapter.mList == null) {
                    mAdapter.mList = new ArrayList<>();
                }
                mAdapter.mList.clear();
                mAdapter.addAll(mList);
                Collections.sort(mAdapter.mList, _AlertMessage.COMPARE_MESSAGE);
                mAdapter.notifyDataSetChanged();
            }

            // The last message's date is stored for this alert through DBManager. When the Session
            // reports no unread messages, the notification is removed and the pending unread alert
            // id cleared.
            if (mList.size() > 0) {
                String lastDate = mList.get(mList.size() - 1).date;
                DBManager dbManager = DBManager.get();
                dbManager.setDate(Encrypt.decryptAES(mMyAlert.idAlert), lastDate);

                if (!Session.getInstance(this).thereAreMessagesNoRead()) {
                    Logger.print(TAG_CLASS, "All messages read - remove notification");
                    NotificationHelper.removeNotification(ChatScreen.this);
                    XMPPChat.getInstance(ChatScreen.this).mIdAlertNoRead = null;
                }
            }

            // Opening this chat clears the pending unread id when it names this alert.
            if (Encrypt.decryptAES(mMyAlert.idAlert).equals(XMPPChat.getInstance(this).mIdAlertNoRead)) {
                // There are message not read
                XMPPChat.getInstance(this).mIdAlertNoRead = null;
            }

            // Reads the Session list again and stores the date of its last non-null entry, so the
            // stored date follows the list the Session holds now.
            List<_AlertMessage> listMessages = Session.getInstance(ChatScreen.this).getListMessages(Encrypt.decryptAES(mMyAlert.idAlert));
            if (listMessages != null && listMessages.size() > 0) {
                _AlertMessage lastMessage = listMessages.get(listMessages.size() - 1);
                if (lastMessage != null) {
                    DBManager dbManager = DBManager.get();
                    dbManager.setDate(Encrypt.decryptAES(mMyAlert.idAlert), lastMessage.date);
                }
            }

            // Posted so the selection runs after the list has taken in the new data, scrolling to
            // the last message.
            mListView.post(new Runnable() {

                @Override
                public void run() {
                    mListView.setSelection(mAdapter.getCount() - 1);
                }
            });
        }
    }

    /**
     * Short count down and then join to multi user chat
     */
    private CountDownTimer mCounterToJoinChat = new CountDownTimer(350, Long.MAX_VALUE) {

        // onTick bodies are empty in all three timers, so each timer only delays its onFinish.
        @Override
        public void onTick(long millisUntilFinished) {
        }

        // 350 ms after start, this joins the alert's room and starts the hide timer, so the
        // loading dialog goes about 450 ms after the join timer started.
        @Override
        public void onFinish() {

            // Join to MUC
            XMPPChat xmppChat = XMPPChat.getInstance(ChatScreen.this);
            String idAlert = Encrypt.decryptAES(mMyAlert.idAlert);
            xmppChat.joinToGroup(idAlert);

            mCounterHideLoading.start();
        }
    };

    /**
     * Short count down and then hide loading.
     */
    private CountDownTimer mCounterHideLoading = new CountDownTimer(100, Long.MAX_VALUE) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        // 100 ms after start, dismisses whatever dialog mAlertDialog holds, with its animation.
        @Override
        public void onFinish() {
            mAlertDialog.dismissAnimation();
        }
    };

    /**
     * Count down of 2.5 seconds and check if app is joined to current room
     */
    private CountDownTimer mCounterCheckChat = new CountDownTimer(2500, Long.MAX_VALUE) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        // Runs once per onCreate. It first dismisses any dialog. Then, if there is no alert or its
        // room is not joined by now, it hides the send bar and shows the no-join dialog.
        @Override
        public void onFinish() {
            // Dismiss loading dialog
            mAlertDialog.dismissAnimation();

            if (mMyAlert == null || XMPPChat.getInstance(ChatScreen.this).isJoinedRoom(Encrypt.decryptAES(mMyAlert.idAlert)) == false) {
                Logger.print(TAG_CLASS, "onCreate - NO join to " + (mMyAlert == null ? null : Encrypt.decryptAES(mMyAlert.idAlert)));
                // Close chat and open an activity letting them know
                mSendLayout.setVisibility(View.GONE);
                closeKeyboard();

                String title = getResources().getString(R.string.app_name);
                String message = getResources().getString(R.string.chat_error_no_join);
                mAlertDialog.show(title, message, AlertDialog.AlertType.NO_CHAT);

            }
        }
    };
}
