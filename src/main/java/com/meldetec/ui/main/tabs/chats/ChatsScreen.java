/*
 * Shows the user's own alerts from Session in a ListView through ChatsAdapter and keeps that list
 * current while the fragment is resumed. onResume registers a receiver, reloads the list and
 * starts a 2.5 second one-shot timer; onPause unregisters the receiver and cancels the timer. The
 * receiver reloads the list on new chat messages and hides the loading indicator when the XMPP
 * join finishes. On close or back actions it switches the host TabsScreen back to the new-alert
 * tab. When the timer ends, a pending notification alert id is consumed, and its chat opens if it
 * matches a listed alert.
 */
package com.meldetec.ui.main.tabs.chats;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.meldetec.basic.Session;
import com.meldetec.ui.chat.ChatScreen;
import com.meldetec.ui.common.BaseFragment;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.NewAlertScreen;
import com.meldetec.ui.main.tabs.chats.adapter.ChatsAdapter;
import com.meldetec.utils.Constant;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;
import com.meldetec.widgets.ProgressWheel;
import com.meldetec.xmpp.XMPPChat;

import java.util.Collections;
import java.util.List;

import library.customview.R;

public class ChatsScreen extends BaseFragment{

    private static final String TAG_CLASS = ChatsScreen.class.getSimpleName();

    /**
     * Reference to our activity.
     */
    private Activity mActivity;

    /**
     * Reference to the list view.
     */
    private ListView mListView;

    /**
     * Adapter for the alert options.
     */
    private ChatsAdapter mAdapter;

    /**
     * Alert dialog pop-up.
     */
    private AlertDialog mAlertDialog;

    /**
     * List of Alerts.
     */
    private List<RestAlertsBean> mList;

    /**
     * Delay before opening the chat of a notified alert.
     */
    private CountDownTimer mCounterDelay = new CountDownTimer(2500,
            Long.MAX_VALUE) {

        // The interval is Long.MAX_VALUE, longer than the 2500 ms run, so the timer acts as a
        // single delay and tick handling is left empty.
        @Override
        public void onTick(final long millisUntilFinished) {}

        @Override
        public void onFinish() {

            Logger.print(TAG_CLASS, "startCreateAlerts");

            final String id = Session.getInstance(mActivity)
                    .mIdAlertNotification;

            // The id is cleared before matching, so a notification is handled once even when it
            // matches no listed alert.
            if (id != null) {

                Session.getInstance(mActivity).mIdAlertNotification = null;

                boolean isMyAlert = false;
                // Stored idAlert values are encrypted, so each one is decrypted with AES before it
                // is compared with the plain notification id; the search stops at the first match.
                for (RestAlertsBean item : mList) {
                    if (Encrypt.decryptAES(item.idAlert).equals(id)) {
                        isMyAlert = true;
                        break;
                    }
                }

                if (isMyAlert) {
                    final Intent in = new Intent(mActivity, ChatScreen.class);
                    in.putExtra("com.meldetec.intent.extra.ALERT_ID", id);
                    mActivity.startActivity(in);
                    mActivity.overridePendingTransition(
                            R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    };

    /**
     * Progress wheel
     */
    private ProgressWheel mLoadingDialog;

    /**
     * Relative layout to show loading
     */
    private RelativeLayout mLoadingLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        Logger.print(TAG_CLASS, "onCreateView");

        mRootView = inflater.inflate(R.layout.fragment_chats, container, false);
        setFontFamily(mRootView);
        mListView = (ListView) mRootView.findViewById(R.id.chats_list);

        // mActivity is set in onAttach, which runs before onCreateView, and it must be a
        // TabsScreen or this cast throws ClassCastException.
        final Header header = ((TabsScreen)mActivity).mHeader;
        header.setTitle(getResources().getString(R.string.my_alerts_title));
        header.setVisibility(View.VISIBLE);
        header.showBack();

        mAlertDialog = new AlertDialog(mActivity);

        // Leaves alert mode: the flag that AlertAdapter sets on a white-row click is cleared and
        // the location updates it requested are stopped.
        if (Session.getInstance(mActivity).mModeAlert) {
            Session.getInstance(mActivity).mModeAlert = false;
            LocationUtils.getInstance(mActivity).removeUpdates();
        }

        // Get list items from session
        mList = Session.getInstance(mActivity).getMyAlertList();
        // The empty-list dialog is shown only here, once per view creation; later reloads in
        // updateListView never show it.
        if (mList.isEmpty()) {
            mAlertDialog.show(getResources().getString(R.string.app_name),
                    getResources().getString(R.string.my_alerts_empty),
                    AlertDialog.AlertType.TAB);
            Logger.print(TAG_CLASS, "onCreateView - no alerts");
        }

        // Init progress bar
        mLoadingLayout = (RelativeLayout) mRootView.findViewById(R.id.loading_layout);
        mLoadingDialog = (ProgressWheel) mRootView.findViewById(R.id.progressBar);

        // Loading is shown only while the XMPP client is authenticated and has not finished
        // joining; the XMPP_JOINED_FINISHED broadcast handled in mListener hides it later.
        final Session s = Session.getInstance(mActivity);
        if (XMPPChat.getInstance(s.mContext).isAuthenticated()) {
            if (s.mXMPPJoinedFinished) {
                hideLoading();
            } else {
                ((TabsScreen)mActivity).showLoading();
            }
        } else {
            hideLoading();
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        Logger.print(TAG_CLASS, "onResume");
        super.onResume();

        final Header header = ((TabsScreen)mActivity).mHeader;
        header.setTitle(getResources().getString(R.string.my_alerts_title));
        header.setVisibility(View.VISIBLE);
        header.showBack();

        // Registering here and unregistering in onPause stops broadcasts from reaching the
        // fragment while it is not resumed; only senders holding Constant.BROADCAST_PERMISSION are
        // delivered.
        mActivity.registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);

        updateListView();

        // Restarted on each resume, so any pending notification id is checked 2.5 seconds after
        // mList has been reloaded.
        mCounterDelay.start();
    }

    @Override
    public void onPause() {
        Logger.print(TAG_CLASS, "onPause");
        super.onPause();

        mActivity.unregisterReceiver(mListener);

        // onResume starts it again.
        mCounterDelay.cancel();
    }

    @Override
    public void onAttach(final Activity activity) {
        Logger.print(TAG_CLASS, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        Logger.print(TAG_CLASS, "onDetach");
        super.onDetach();
    }

    /**
     * Update list view.
     */
    private void updateListView() {

        Logger.print(TAG_CLASS, "updateListView");

        // Get list items from session
        mList = Session.getInstance(mActivity).getMyAlertList();

        // The adapter is built once and attached only when the ListView has none, so repeated
        // calls reuse it. Each call then pushes the fresh session list and sorts the adapter's
        // list with COMPARE_REST_ALERTS_BEAN before notifying, so rows appear in comparator order.
        if (mListView.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new ChatsAdapter(mActivity, mList);
            }
            mListView.setAdapter(mAdapter);
        }

        Logger.print(ChatsAdapter.TAG_CLASS, "updateContent");
        mAdapter.insertMyAlertList(mList);
        Collections.sort(mAdapter.mList, RestAlertsBean.COMPARE_REST_ALERTS_BEAN);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Receiver to get intents.
     */
    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            Logger.print(TAG_CLASS, "handleBroadcast - action : "
                    + action);

            // Both actions return to the new-alert tab: tabs are re-enabled, that tab is selected
            // and highlighted, and a new NewAlertScreen instance is set for it.
            if (action.equals("com.meldetec.action.CLOSE_ALERT_IN_TAB")
                    || action.equals("com.meldetec.action.BACK_PRESSED")) {

                // Go back to the new alert tab
                ((TabsScreen)mActivity).enableTabs();
                ((TabsScreen)mActivity).setTab(TabsScreen.LabelTabs.NEW_ALERT);
                ((TabsScreen)mActivity).changeViewTabSelected(
                        TabsScreen.LabelTabs.NEW_ALERT.label, true);
                ((TabsScreen)mActivity).setFragmentInTabInfo(
                        TabsScreen.LabelTabs.NEW_ALERT.label, NewAlertScreen
                                .newInstance(), true);

            } else if (action.equals("com.meldetec.action.NEW_CHAT_MESSAGES_NO_READ")
                    || action.equals("com.meldetec.action.NEW_CHAT_MESSAGES")) {

                updateListView();
            } else if (action.equals("com.meldetec.action.XMPP_JOINED_FINISHED")) {
                hideLoading();
            }
        }
    };

    /**
     * Filter to listen intents.
     */
    private final IntentFilter mFilter = new IntentFilter() {
        {
            // Priority affects only ordered broadcasts, where receivers with higher priority run
            // first.
            setPriority(1);

            addAction("com.meldetec.action.CLOSE_ALERT_IN_TAB");
            addAction("com.meldetec.action.SPINNER_CHANGE");
            addAction("com.meldetec.action.BACK_PRESSED");
            addAction("com.meldetec.action.NEW_CHAT_MESSAGES_NO_READ");
            addAction("com.meldetec.action.NEW_CHAT_MESSAGES");
            addAction("com.meldetec.action.XMPP_JOINED_FINISHED");
        }
    };

    /**
     * Hide loading progress bar.
     */
    private void hideLoading() {
        ((TabsScreen)mActivity).hideLoading();
    }
}
