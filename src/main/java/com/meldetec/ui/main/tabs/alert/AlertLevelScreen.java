/*
 * Shows one step of the alert-creation walk kept in the hosting TabsScreen's mWayTreeList.
 * onResume draws the header from the first tree and fills up to three level slots from the next
 * trees. It then loads the children of the last tree into a grid or, when that tree has a non-zero
 * alertCode, shows a closing phrase instead. A grid tap comes back as a broadcast that appends the
 * chosen tree and replaces this fragment with a fresh instance, so each step is a new screen
 * reading the same shared list. Confirm sends an encrypted create-alert request on a worker
 * thread, or offers SMS or a phone call when network or location is missing, and the dialog
 * answers also arrive as broadcasts. The receiver is registered in onResume and removed in
 * onPause.
 */
package com.meldetec.ui.main.tabs.alert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.R;
import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.AlertMessage;
import com.meldetec.ui.common.BaseFragment;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.adapter.AlertAdapter;
import com.meldetec.ui.main.tabs.chats.ChatsScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.utils.telephony.TelephonyUtils;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.RestResultAlertsHARequest;
import com.meldetec.web_service.response.RestResAltBean;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.CustomScrollView;
import com.meldetec.widgets.Header;
import com.meldetec.xmpp.XMPPChat;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import library.customview.layout.HeaderGridView;

/**
 * Nearly every method casts mActivity to TabsScreen, so the host activity must be a TabsScreen;
 * any other host fails with a ClassCastException as soon as onCreateView fetches the header.
 */
public class AlertLevelScreen extends BaseFragment {

    //////////////////////////////////////////////////////////
    /////////////////////// ATTRIBUTES ///////////////////////
    //////////////////////////////////////////////////////////
    static final String TAG_CLASS = AlertLevelScreen.class.getSimpleName();

    // Scroll view
    /*package*/ CustomScrollView mScroll;

    // Header alert
    private Header mHeader;

    // // Reflect alert levels // //
    private LinearLayout mLayoutN1,
            mLayoutN2,
            mLayoutN3;

    // // Icons and text alert levels// //
    private ImageView mImageN1,
            mImageN2,
            mImageN3;
    private TextView mTitleN1,
            mTitleN2,
            mTitleN3;

    // // Text says the system ends and icon buttons from alerts // //
    private TextView mTextAnswer;

    /**
     * The grid of child-tree icons for the current step; it is hidden once the current tree has a
     * non-zero alertCode.
     */
    private HeaderGridView mGridview;
    /**
     * Created once and kept. onResume either sets it on the grid or, when the grid already has an
     * adapter, hands it the new mList.
     */
    private AlertAdapter mAdapter;

    // Contains the icon buttons for alerts, and answer
    private List<_Tree> mList;

    // InfoAlert layout (answer)
    private TextView mPhrase;

    /**
     * Final panel holding mPhrase. It is made visible, with the grid hidden, only when the current
     * tree carries a non-zero alertCode.
     */
    private RelativeLayout mEndScreen;

    // Bottom two buttons (Confirmm & Cancell)
    Button mConfirm;
    private Button mCancel;

    // Activity contains this fragment
    Activity mActivity;

    // Display dialog messages
    AlertDialog mAlertDialog;

    /**
     * Shared by both buttons, so a tap on either is ignored within Constant.CLICK_TIME ms of the
     * last accepted tap on either. Starting at 0 lets the first tap through as long as
     * elapsedRealtime is at least CLICK_TIME.
     */
    long mLastClickTime = 0;

    /**
     * Number passed to TelephonyUtils.callPhone when the call dialog is accepted. It starts with
     * this default and is replaced by the decrypted phone of a successful phone-alert response.
     * The fail path writes the same digits literally into its dialog text and does not read this
     * field.
     */
    String phone = "112";


    //////////////////////////////////////////////////////////
    //////////////// FRAGMENT CYCLE METHODS //////////////////
    //////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only binds views and listeners here; the content is filled in onResume, which runs after
        // this and again each time the screen comes back to the foreground.
        Logger.print(TAG_CLASS, "onCreateView");

        // Inflate layout
        mRootView = inflater.inflate(R.layout.g_alert_level_new, container,
                false);
        setFontFamily(mRootView);

        mScroll = (CustomScrollView) mRootView.findViewById(R.id.scroll);

        // Header alert
        mHeader = ((TabsScreen) mActivity).mHeader;
        // The header belongs to the activity and is shared with other screens, so it is made
        // visible and given its back control each time this view is built; its title is set later
        // in onResume.
        mHeader.setVisibility(View.VISIBLE);
        mHeader.showBack();


        mGridview = (HeaderGridView) mRootView
                .findViewById(R.id.gridview_icons_alert_level);

        // alert level
        mLayoutN1 = (LinearLayout) mRootView
                .findViewById(R.id.imagetext_icon_level1);
        mLayoutN2 = (LinearLayout) mRootView
                .findViewById(R.id.imagetext_icon_level2);
        mLayoutN3 = (LinearLayout) mRootView
                .findViewById(R.id.imagetext_icon_level3);

        // // Icons and text from alert levels// //
        mImageN1 = (ImageView) mRootView.findViewById(R.id.image_icon_level1);
        mImageN2 = (ImageView) mRootView.findViewById(R.id.image_icon_level2);
        mImageN3 = (ImageView) mRootView.findViewById(R.id.image_icon_level3);
        mTitleN1 = (TextView) mRootView.findViewById(R.id.text_icon_level1);
        mTitleN2 = (TextView) mRootView.findViewById(R.id.text_icon_level2);
        mTitleN3 = (TextView) mRootView.findViewById(R.id.text_icon_level3);

        // // Text says the system ends and icon buttons from alerts // //
        mTextAnswer = (TextView) mRootView.findViewById(R.id.text_answer);

        // // Message final
        mEndScreen = (RelativeLayout) mRootView.findViewById(R.id.content_final);
        mPhrase = (TextView) mRootView.findViewById(R.id.phrase);


        // Bottom two buttons (Confirmm & Cancell)
        mCancel = (Button) mRootView.findViewById(R.id.button_cancel);
        mConfirm = (Button) mRootView.findViewById(R.id.button_confirm);


        // Display dialog messages
        mAlertDialog = new AlertDialog(mActivity);

        // Clears any loading view the activity may still show when this screen is built.
        hideLoading();

        // ------------------------------------------- //
        // ------------------ LISTENERS ---------------------- //
        // ------------------------------------------- //

        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Double-tap guard: with a CLICK_TIME of, say, 500, a second tap 300 ms after an
                // accepted one fails this test and does nothing.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    // preventing double click
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Logger.print(TAG_CLASS, "click in mCancel");
                    // Drops the whole walk and puts NewAlertScreen back in the tab.
                    cancelCreateAlert();
                }
            }
        });

        // Confirm
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once, before the double-tap check, so this runs for ignored taps
                // too; onResume is where the button is enabled again.
                mConfirm.setEnabled(false);

                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    // preventing double click
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Logger.print(TAG_CLASS, "click in mConfirm");

                    // The activity's loading view stays up until one of the branches below hides
                    // it; for a sent request that happens on the UI thread after the response.
                    Logger.print(TAG_CLASS, "showLoading");
                    ((TabsScreen)mActivity).showLoading();

                    // / Validate NETHWORK connection (WiFi or Data)
                    if (NetworkUtils.haveNetworkConnection(mActivity)) {

                        // // 2.1. Has location? // //
                        if(LocationUtils.getInstance(mActivity).isCurrentLocationValid(mActivity)) {

                            // ///  2.1.1. Validate nonreentrant /// //
                            _Tree mCurrentTree = ((TabsScreen)mActivity).mWayTreeList.get(((TabsScreen)mActivity).mWayTreeList.size()-1);
                            // The last tree of the walk picks the service, CREATE_ALERT_CALL for
                            // phone alerts and CREATE_ALERT for the rest, and canSendRequest is
                            // asked about that same service, so the check matches the request sent
                            // later.
                            WebServices.Service service = Constant.isPhoneAlert(Long.toString(mCurrentTree.alertCode)) ? WebServices.Service.CREATE_ALERT_CALL : WebServices.Service.CREATE_ALERT;

                            if(Session.getInstance(mActivity).canSendRequest(service)) {

                                // /// 2.1.1.1. Send request create alert /// //
                                Logger.print(TAG_CLASS, "sendCreateAlertRequest");

                                // /// Get alert variables /// //
                                final _Tree mCurrentTree2 = ((TabsScreen)mActivity).mWayTreeList.get(((TabsScreen)mActivity).mWayTreeList.size()-1);

                                // /// Request variables /// //
                                final RestResultAlertsHARequest mCreateAlertRequest = new RestResultAlertsHARequest();

                                // Every request field is an AES string from Encrypt; the language
                                // is the code that Enums.Languages maps from the current ISO code.
                                mCreateAlertRequest.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
                                mCreateAlertRequest.enrollment = Encrypt.ecryptAES(Preferences.getInstance(mActivity).getEnrollment());

                                // The alert code of the last chosen tree identifies the alert
                                // being created.
                                mCreateAlertRequest.codAlarm = Encrypt.ecryptAES(Long.toString(mCurrentTree2.alertCode));

                                // The location was found valid just above, so mCurrentLocation is
                                // read directly. The accuracy is cast to int, which drops the
                                // fraction, so 12.7 is sent as "12".
                                Location location = LocationUtils.getInstance(mActivity).mCurrentLocation;
                                mCreateAlertRequest.errorPos = Encrypt.ecryptAES(Integer.toString((int) location.getAccuracy()));
                                mCreateAlertRequest.latitude = Encrypt.ecryptAES(Double.toString(location.getLatitude()));
                                mCreateAlertRequest.longitude = Encrypt.ecryptAES(Double.toString(location.getLongitude()));

                                // Level ids
                                Integer level0 = ((TabsScreen)mActivity).getIdIconTextByLevel(0);
                                // getIdIconTextByLevel can return null for a level the walk did
                                // not reach; that field is then sent as null rather than
                                // encrypted.
                                Integer level1 = ((TabsScreen)mActivity).getIdIconTextByLevel(1);
                                Integer level2 = ((TabsScreen)mActivity).getIdIconTextByLevel(2);
                                Integer level3 = ((TabsScreen)mActivity).getIdIconTextByLevel(3);

                                mCreateAlertRequest.level0 = level0 == null ? null :  Encrypt.ecryptAES(Integer.toString(level0));
                                mCreateAlertRequest.level1 = level1 == null ? null :  Encrypt.ecryptAES(Integer.toString(level1));
                                mCreateAlertRequest.level2 = level2 == null ? null :  Encrypt.ecryptAES(Integer.toString(level2));
                                mCreateAlertRequest.level3 = level3 == null ? null :  Encrypt.ecryptAES(Integer.toString(level3));

                                // Address
                                mCreateAlertRequest.address = Encrypt.ecryptAES(LocationUtils.getInstance(mActivity).getAdress());

                                // /// Send request /// //
                                Thread thread = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The request runs off the UI thread, and Looper.prepare
                                        // gives this thread a Looper for anything called on it
                                        // that needs one. All view work is posted back through
                                        // runOnUiThread.
                                        Looper.prepare();

                                        HttpsConnection<ServiceRequest> con = new HttpsConnection<>();
                                        RestResAltBean response = null;

                                        try {
                                            // Repeats the phone-alert test to pick the same
                                            // service as the canSendRequest check, and casts the
                                            // result to RestResAltBean.
                                            response = Constant.isPhoneAlert(Long.toString(mCurrentTree2.alertCode)) ? (RestResAltBean) con.executeHttps(mCreateAlertRequest, mActivity, WebServices.Service.CREATE_ALERT_CALL) : (RestResAltBean) con.executeHttps(mCreateAlertRequest, mActivity, WebServices.Service.CREATE_ALERT);
                                        } catch (CertificateException e) {
                                            // A certificate failure leaves response null, which
                                            // falls into the fail branch below and its local
                                            // messages.
                                            Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendCreateAlertRequest: "+e.toString());
                                        }
                                        // Copied into a final local so the UI-thread runnables
                                        // below can read it.
                                        final RestResAltBean resultCreateAlert = response;

                                        // Response to a second request: nothing to do
                                        if(resultCreateAlert != null && resultCreateAlert.isResponseSecondRequest()) {
                                            // A response marked as answering a second request ends
                                            // the thread here with no UI change.
                                            return;
                                        }

                                        // OK
                                        if(resultCreateAlert != null && resultCreateAlert.isResponseOk()) {

                                            // Only non-phone alerts are stored. The first entry of
                                            // alerts is added to the session once, guarded by
                                            // thereIsMyAlert so a repeated response does not
                                            // duplicate it, and its group chat is joined in either
                                            // case.
                                            if(!Constant.isPhoneAlert(Long.toString(mCurrentTree2.alertCode))) {

                                                // Add alert to my alerts
                                                Session session = Session.getInstance(mActivity);
                                                RestAlertsBean newAlert = resultCreateAlert.alerts.get(0);
                                                Logger.print(Session.TAG_CLASS, "Session addAlert " + Encrypt.decryptAES(newAlert.idAlert));
                                                if (!session.thereIsMyAlert(newAlert)) {
                                                    session.mMyAlertList.add(newAlert);
                                                    session.addAlertOfMessages(Encrypt.decryptAES(newAlert.idAlert));
                                                    // Records a message date in the local database under
                                                    // the decrypted alert id, next to the session's
                                                    // message entry added above.
                                                    DBManager.get().insertMessageDate(Encrypt.decryptAES(newAlert.idAlert));
                                                }
                                                // To receive the group chat
                                                XMPPChat.getInstance(mActivity).joinToGroup(Encrypt.decryptAES(resultCreateAlert.alerts.get(0).idAlert));
                                            }

                                            // From here on the work touches views, so it is posted
                                            // to the UI thread.
                                            mActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // For a phone alert the server's number replaces
                                                    // phone, so an accepted call dialog dials it through
                                                    // the CALL_PHONE_DIALOG_YES broadcast.
                                                    if (Constant.isPhoneAlert(Long.toString(mCurrentTree2.alertCode))) {
                                                        hideLoading();
                                                        phone = Encrypt.decryptAES(resultCreateAlert.phone);
                                                        // getResources() throws IllegalStateException once the
                                                        // fragment is detached, so a detached one shows no dialog.
                                                        if (isAdded()) {
                                                            mAlertDialog.showTwoButton(
                                                                    mActivity, getResources().getString(R.string.app_name),
                                                                    getResources().getString(
                                                                            R.string.error_create_alert_call_number).toString()
                                                                            + " "
                                                                            + Encrypt.decryptAES(resultCreateAlert.phone) + "?",
                                                                    AlertDialog.AlertType.PHONE);
                                                        }
                                                        Logger.print(
                                                                TAG_CLASS,
                                                                "sendCreateAlertRequest OK - phone alert");
                                                    } else {
                                                        // Test alerts succeed on the server but end like a
                                                        // cancel: the walk is cleared, NewAlertScreen comes
                                                        // back and an informational dialog is shown. Any
                                                        // other alert goes on to alertCreated.
                                                        if(Constant.isTestAlert(Long.toString(mCurrentTree2.alertCode))) {
                                                            cancelCreateAlert();
                                                            hideLoading();
                                                            if (isAdded()) {
                                                                mAlertDialog.show(getResources().getString(R.string.app_name),
                                                                        getResources().getString(R.string.error_create_test_alert));
                                                            }
                                                            Logger.print(TAG_CLASS, "sendCreateAlertRequest OK - test alert");
                                                        } else {
                                                            // Moves to the MY_ALERTS tab and shows a new
                                                            // ChatsScreen there.
                                                            alertCreated();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        // Fail
                                        else {

                                            mActivity.runOnUiThread(
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Every failure outcome first hides the loading
                                                            // view, whatever message follows.
                                                            hideLoading();

                                                            // While attached, a block-user response is shown with the
                                                            // server's code and message before any other check.
                                                            if(isAdded() && resultCreateAlert != null && resultCreateAlert.isBlockUser()){
                                                                mAlertDialog.show(getResources().getString(R.string.app_name),
                                                                        Encrypt.decryptAES(resultCreateAlert.codMessage) + " - "
                                                                                + resultCreateAlert.getMessage(),
                                                                        AlertDialog.AlertType.BLOCK_USER);
                                                            } else {
                                                                // A detached fragment cannot reach its resources, so
                                                                // it shows nothing and only cancels the walk (the
                                                                // else below).
                                                                if(isAdded()) {

                                                                    // A failed phone alert still offers a call. The text
                                                                    // names the default number, and accepting dials
                                                                    // whatever phone currently holds.
                                                                    if (Constant.isPhoneAlert(Long.toString(mCurrentTree2.alertCode)))  {
                                                                        mAlertDialog.showTwoButton(
                                                                                mActivity, getResources().getString(R.string.app_name),
                                                                                getResources().getString(
                                                                                        R.string.error_create_alert_call_number).toString()
                                                                                        + " 112?",
                                                                                AlertDialog.AlertType.PHONE);
                                                                        Logger.print(
                                                                                TAG_CLASS,
                                                                                "Fail sendCreateAlertRequest call 112");
                                                                    } else {
                                                                        // For other alerts the walk is reset first. Then the
                                                                        // dialog shows either the server's decrypted code
                                                                        // and message or a local message.
                                                                        cancelCreateAlert();
                                                                        if (resultCreateAlert != null) {
                                                                                mAlertDialog.show(getResources().getString(R.string.warning),
                                                                                        Encrypt.decryptAES(resultCreateAlert.codMessage) + " - "
                                                                                                + resultCreateAlert.getMessage());
                                                                                Logger.print(TAG_CLASS, "Fail sendCreateAlertRequest : "
                                                                                        + Encrypt.decryptAES(resultCreateAlert.codMessage));
                                                                        } else {
                                                                            // With no response at all, the network is checked
                                                                            // again so that a lost connection gets its own
                                                                            // message.
                                                                            Logger.print(TAG_CLASS, "Fail sendCreateAlertRequest (local)");

                                                                            // Message depends on the Internet connection
                                                                            if(NetworkUtils.haveNetworkConnection(mActivity)) {
                                                                                mAlertDialog.show(getResources().getString(R.string.warning),
                                                                                        getResources().getString(R.string.error_create_alert));
                                                                            } else {
                                                                                mAlertDialog.show(getResources().getString(R.string.warning),
                                                                                        getResources().getString(R.string.error_no_internet));
                                                                            }
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Detached: no dialog, only the reset of the walk.
                                                                    cancelCreateAlert();
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                                // The thread is not stored anywhere; its outcome reaches the
                                // screen only through the runnables posted to mActivity.
                                thread.start();
                            } else {
                                // canSendRequest refused: the loading view is hidden and nothing
                                // is sent or shown.
                                hideLoading();
                            }

                            // // 2.1.2. Without location // //
                        } else {
                            // Network but no valid location: no request is tried, and the
                            // phone-call dialog is offered instead.
                            hideLoading();

                            mAlertDialog.showPhoneCall(mActivity);
                        }

                        // // 2.2. Without NETWORK connection (WiFi or Data) // //
                    } else {

                        // ///  2.2.1. Without location /// //
                        if(!LocationUtils.getInstance(mActivity).isCurrentLocationValid(mActivity)) {
                            // Neither network nor a valid location: only the phone-call dialog is
                            // offered.
                            hideLoading();

                            mAlertDialog.showPhoneCall(mActivity);

                            // ///  2.2.2. With location /// //
                        } else {
                            // No network but a valid location: phone alerts offer a call, and
                            // other alerts offer an SMS dialog whose YES answer builds the text
                            // with alertToString.
                            hideLoading();
                            _Tree mCurrentTree2 = ((TabsScreen)mActivity).mWayTreeList.get(((TabsScreen)mActivity).mWayTreeList.size()-1);
                            if(Constant.isPhoneAlert(Long.toString(mCurrentTree2.alertCode)))  {
                                mAlertDialog.showPhoneCall(mActivity);
                            } else {
                                mAlertDialog.showTwoButton(mActivity, mActivity.getResources().getString(R.string.app_name).toString(),
                                        mActivity.getResources().getString(R.string.error_create_alert_sms).toString(), AlertDialog.AlertType.SMS);
                            }
                        }
                    }
                }
            }
        });

        return mRootView;
    }

    /**
     * Keeps the activity for all later calls. onAttach runs before onCreateView, so mActivity is
     * already set when the views are built and the header is fetched.
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.print(TAG_CLASS, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        // Only logs; mActivity keeps pointing to the activity it was given.
        Logger.print(TAG_CLASS, "onDetach");
        super.onDetach();
    }

    /**
     * Runs on every return to the foreground, so the receiver and all view content are set up
     * here, not once at creation.
     */
    @Override
    public void onResume() {
        Logger.print(TAG_CLASS, "onResume");
        super.onResume();

        // Register broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED is only recognised from API 33, so older versions ask senders
            // for the app's own permission instead. Either keeps broadcasts from other apps from
            // reaching this receiver.
            mActivity.registerReceiver(mListener, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // With no handler given, onReceive runs on the main thread on either registration
            // path, so cancelCreateAlert and alertCreated can change fragments directly.
            mActivity.registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
        }

        // Shared with the activity: index 0 is the root tree, the next entries are the chosen
        // levels, and the last entry is the current step.
        List<_Tree> treeListOfWay = ((TabsScreen)mActivity).mWayTreeList;

        // An empty walk leaves the screen as inflated, with no title, no grid and the confirm
        // button not re-enabled.
        if(!treeListOfWay.isEmpty()) {


            // - Header message
            mHeader.setTitle(treeListOfWay.get(0).title);

            // // 2. Filling the data

            //** ----------------------
            // Preview - Chosen level -
            //** ----------------------

            // - Icon and message of the first chosen level
            if(treeListOfWay.size() > 1) {
                // Each chosen tree is drawn in the slot that matches its own level, not its
                // position. For a walk [root, A at level 1, B at level 2], slot 1 shows A and slot
                // 2 shows B; for [root, B at level 2], only slot 2 is shown. Levels outside 1 to 3
                // are skipped.
                switch (treeListOfWay.get(1).level) {
                    // Icon and text level 1
                    case 1:
                        mLayoutN1.setVisibility(View.VISIBLE);
                        mTitleN1.setText(treeListOfWay.get(1).title);
                        mImageN1.setImageBitmap(treeListOfWay.get(1).icon);
                        break;

                    // Icon and text level 2
                    case 2:
                        mLayoutN2.setVisibility(View.VISIBLE);
                        mTitleN2.setText(treeListOfWay.get(1).title);
                        mImageN2.setImageBitmap(treeListOfWay.get(1).icon);
                        break;

                    // Icon and text level 3
                    case 3:
                        mLayoutN3.setVisibility(View.VISIBLE);
                        mTitleN3.setText(treeListOfWay.get(1).title);
                        mImageN3.setImageBitmap(treeListOfWay.get(1).icon);
                        break;

                    default:
                        break;
                }
                // - Icon and message of the second chosen level
                if(treeListOfWay.size() > 2) {
                    // The second choice can only land in slot 2 or 3, and it overwrites the first
                    // choice if both share a level.
                    switch (treeListOfWay.get(2).level) {
                        // Icon and text level 2
                        case 2:
                            mLayoutN2.setVisibility(View.VISIBLE);
                            mTitleN2.setText(treeListOfWay.get(2).title);
                            mImageN2.setImageBitmap(treeListOfWay.get(2).icon);
                            break;

                        // Icon and text level 3
                        case 3:
                            mLayoutN3.setVisibility(View.VISIBLE);
                            mTitleN3.setText(treeListOfWay.get(2).title);
                            mImageN3.setImageBitmap(treeListOfWay.get(2).icon);
                            break;

                        default:
                            break;
                    }

                    // - Icon and message of the third chosen level
                    if(treeListOfWay.size() > 3) {
                        // The third choice can only fill slot 3; entries after index 3 are never
                        // drawn here.
                        switch (treeListOfWay.get(3).level) {
                            // Icon and text level 3
                            case 3:
                                mLayoutN3.setVisibility(View.VISIBLE);
                                mTitleN3.setText(treeListOfWay.get(3).title);
                                mImageN3.setImageBitmap(treeListOfWay.get(3).icon);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            //** -------------
            //** Alert icons -
            //** -------------

            mConfirm.setEnabled(true);

            // // 2.1 Choose buttons list

            // ///  2.1.1. Choose the icons list

            // GET BUTTONS
            _Tree tmp = treeListOfWay.get(treeListOfWay.size() - 1);
            // The grid buttons are the children of the current tree, read from the database by its
            // idTree; a null result is treated as no children.
            mList = DBManager.get().getTreeListByFatherDB(tmp.idTree);

            // ///  2.1.2. Initialize the list
            if(mList == null) {
                mList = new ArrayList<>();
            }

            // The same last element as tmp; its alertCode decides below whether this is the final
            // step.
            _Tree mCurrentTree = treeListOfWay.get(treeListOfWay.size() - 1);

            // //// - FINAL LABEL - //// //

            if (mList.isEmpty()) {
                // With no children the answer label is hidden; otherwise it shows the answer field
                // of the first child.
                mTextAnswer.setVisibility(View.GONE);
                mTextAnswer.setText(getResources().getString(R.string.error_empty_alert_list));
            } else {
                mTextAnswer.setText(mList.get(0).answer);
            }

            // Is an end label
            if(mCurrentTree.alertCode != 0) {

                // A non-zero alertCode marks the final step: the grid is hidden, the final panel
                // is shown and scrolling is allowed. Zero means there are more levels to choose
                // from the grid.
                mGridview.setVisibility(View.GONE);
                mEndScreen.setVisibility(View.VISIBLE);

                mScroll.enableScrolling = true;
                // Posted so it runs after layout: it scrolls to the bottom, then the timer's
                // onTick does nothing and, about 100 ms later, onFinish scrolls back to the top.
                mScroll.post(new Runnable() {
                    public void run() {
                        mScroll.fullScroll(View.FOCUS_DOWN);

                        new CountDownTimer(100, Long.MAX_VALUE) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                mScroll.fullScroll(View.FOCUS_UP);
                            }
                        }.start();
                    }
                });


                // The closing phrase is read from the database by alertCode and shown upper-cased.
                // When none is stored, the phrase is blanked and an error dialog is shown.
                AlertMessage alertMessage = DBManager.get().getAlertMessageDB(mCurrentTree.alertCode);
                if (alertMessage == null) {
                    mPhrase.setText("");
                    mAlertDialog.show(getResources().getString(R.string.app_name), getResources().getString(R.string.error_alert_message_not_found), AlertDialog.AlertType.ERROR);
                } else {
                    mPhrase.setText(alertMessage.message.toUpperCase());
                }
            }
            // Is not an end label
            else {
                // Not the final step: scrolling of the custom scroll view is turned off while the
                // grid is in use.
                mScroll.enableScrolling = false;
            }

            // - Icon buttons are filled
            Logger.print(TAG_CLASS, "updateGridView");

            // No adapter defined
            if (mGridview.getAdapter() == null) {

                // The adapter is built from the first mList it sees. On later resumes the grid
                // already holds it, so only updateContent runs.
                if (mAdapter == null) {
                    mAdapter = new AlertAdapter(mActivity, mList, AlertAdapter.TypeAdapter.BLUE);
                }
                mGridview.setAdapter(mAdapter);
            }
            // Already defined adapter
            else {
                // The grid already has an adapter from an earlier resume, so that adapter gets the
                // new child list instead of a new one being set.
                mAdapter.updateContent(mList);
            }
        }
    }

    //////////////////////////////////////////////////////////
    ///////////////////// PRIVATE METHODS ////////////////////
    //////////////////////////////////////////////////////////

    /**
     * Cancels the creation of alert. And remove the chosen tree of way
     */
    /*package*/ final void cancelCreateAlert() {
        // Called from the cancel button, the back broadcast, both dialog NO answers, the call YES
        // answer, test alerts and most failures. Clearing the list means the next walk starts from
        // an empty way.
        Logger.print(TAG_CLASS, "cancelCreateAlert");
        // Remove the tree of way
        ((TabsScreen)mActivity).mWayTreeList.clear();

        Fragment mFragment = NewAlertScreen.newInstance();

        // Change the fragment of the current TAB by 'NewAlertScreen'
        ((TabsScreen)mActivity).setFragmentInTabInfo(TabsScreen.LabelTabs.NEW_ALERT.label, mFragment, true);
    }

    /*package*/ final void alertCreated() {
        // Success path for an alert the server created and for an alert sent by SMS: tabs are
        // enabled, MY_ALERTS is selected and its content is replaced with a new ChatsScreen. The
        // walk list is not cleared here.
        Logger.print(TAG_CLASS, "alertCreated");

        ((TabsScreen)mActivity).enableTabs();
        ((TabsScreen)mActivity).setTab(TabsScreen.LabelTabs.MY_ALERTS);
        ((TabsScreen)mActivity).changeViewTabSelected(TabsScreen.LabelTabs.MY_ALERTS.label, false);
        ((TabsScreen)mActivity).setFragmentInTabInfo(TabsScreen.LabelTabs.MY_ALERTS.label, new ChatsScreen(), false);
    }

    /**
     * Mirrors onResume: the receiver registered there is removed here, so each resume and pause
     * pair registers it once.
     */
    @Override
    public void onPause() {
        Logger.print(TAG_CLASS, "onPause");
        super.onPause();

        // Unregister broadcast
        mActivity.unregisterReceiver(mListener);

        // Sent through the application context after this screen's receiver is gone, and
        // SCROLL_END is not in mFilter, so this screen does not react to it.
        MeldeTec.getContext().sendBroadcast(new Intent("com.meldetec.action.SCROLL_END"));
    }

    /**
     * Hides loading screen
     */
    /*package*/ final void hideLoading(){
        // Delegates to the activity's loading view, which the confirm handler shows before
        // sending.
        Logger.print(TAG_CLASS, "hideLoading");
        // Hide loading
        ((TabsScreen)mActivity).hideLoading();
    }

    //////////////////////////////////////////////////////////
    /////////////////// BROADCAST METHODS ////////////////////
    //////////////////////////////////////////////////////////

    /** Broadcast listening events [Start] **/

    // Broadcast receiver
    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            // The receiver is registered only with mFilter, so each delivered intent carries one
            // of the six actions added there.
            String action = intent.getAction();
            Logger.print(TAG_CLASS, "handleBroadcast - action : " + action);

            // User press back button
            if(action.equals("com.meldetec.action.BACK_PRESSED")) {

                // Back during the walk abandons it entirely rather than stepping up one level.
                cancelCreateAlert();

                // AlertView pressed (BLUE version)
            } else if(action.equals("com.meldetec.action.ALERT_VIEW_PRESSED_BLUE")) {

                // ALERT_ID
                int CODIGO_ALARM = -1;
                // Without extras the id stays -1, and that value is passed to getTreeById as it
                // is.
                if(intent.getExtras() != null) {
                    CODIGO_ALARM = intent.getExtras().getInt("com.meldetec.intent.extra.ALERT_ID", -1);
                }

                // The tree is appended to the shared walk, and the new AlertLevelScreen draws it
                // as the current step in its own onResume.
                _Tree tree = DBManager.get().getTreeById(CODIGO_ALARM);

                // // Add the chosen tree to the way of alert // //
                ((TabsScreen)mActivity).addTreeOfWay(tree);

                // Change the fragment of the current TAB by a new 'AlertLevelScreen'
                AlertLevelScreen mFragment = new AlertLevelScreen();
                ((TabsScreen)mActivity).setFragmentInTabInfo(TabsScreen.LabelTabs.NEW_ALERT.label, mFragment, false);



            // Cancelled sending SMS or calling
            } else if (action.equals("com.meldetec.action.SMS_DIALOG_NO") || action.equals("com.meldetec.action.CALL_PHONE_DIALOG_NO")) {
                // Refusing either the SMS or the call ends the walk.
                cancelCreateAlert();

                // Accepted sending SMS
            } else if (action.equals("com.meldetec.action.SMS_DIALOG_YES")) {

                // Get SMS phrase
                String msgSMS = alertToString();

                // alertToString returns null when building the text fails; the alert is then
                // cancelled instead of sent.
                if (msgSMS != null) {
                    // Send SMS
                    TelephonyUtils.sendSMS(msgSMS);

                    // Perform alert created
                    alertCreated();

                } else {
                    // No SMS text could be built, so the walk is reset and nothing is sent.
                    cancelCreateAlert();
                }

                // Accepted call to emergency
            } else if (action.equals("com.meldetec.action.CALL_PHONE_DIALOG_YES")) {

                // The walk is reset before dialing, so the tab shows NewAlertScreen on return.
                // phone holds the default or the number from the last phone-alert response.
                cancelCreateAlert();

            	// Dials the number held in phone, which only the phone-alert success path changes.
            	TelephonyUtils.callPhone(mActivity, phone);
            }
        }
    };

    // Filter of broadcasting
    private final IntentFilter mFilter = new IntentFilter() {
        {
            // Priority only affects ordered broadcasts; each action added below is one that
            // onReceive handles.
            setPriority(1);
            addAction("com.meldetec.action.BACK_PRESSED");
            addAction("com.meldetec.action.ALERT_VIEW_PRESSED_BLUE");
            addAction("com.meldetec.action.SMS_DIALOG_NO");
            addAction("com.meldetec.action.SMS_DIALOG_YES");
            addAction("com.meldetec.action.CALL_PHONE_DIALOG_NO");
            addAction("com.meldetec.action.CALL_PHONE_DIALOG_YES");
        }
    };

    /**
     * Returns the alert request to a text string. To be sent via SMS
     *
     * @return String
     */
    private String alertToString() {

        // Fields are joined with # in a fixed order: enrollment, alertCode, latitude, longitude,
        // accuracy, language code, then four level ids, with the literal text "null" for a missing
        // level. For example, code 5, accuracy 12.7 and no level 3 give "...#5#...#12.7#...#null".
        try {

            String msg = null;

            String mat = Preferences.getInstance(mActivity).getEnrollment();

            // Uses the same last tree as the confirm handler, so the SMS carries the alert chosen
            // on this screen.
            _Tree mCurrentTree2 = ((TabsScreen)mActivity).mWayTreeList.get(((TabsScreen)mActivity).mWayTreeList.size()-1);
            String codAl = Long.toString(mCurrentTree2.alertCode);

            Location location = LocationUtils.getInstance(mActivity).mCurrentLocation;
            String lat = Double.toString(location.getLatitude());
            String lon = Double.toString(location.getLongitude());
            // Accuracy keeps its fraction here as a float string, while the HTTPS request
            // truncates it to an int.
            String errorPosition = Float.toString(location.getAccuracy());
            String language = Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code;

            Integer level0 = ((TabsScreen)mActivity).getIdIconTextByLevel(0);
            Integer level1 = ((TabsScreen)mActivity).getIdIconTextByLevel(1);
            Integer level2 = ((TabsScreen)mActivity).getIdIconTextByLevel(2);
            Integer level3 = ((TabsScreen)mActivity).getIdIconTextByLevel(3);

            String lvl0 = level0 == null ? "null" : Integer.toString(level0);
            String lvl1 = level1 == null ? "null" : Integer.toString(level1);
            String lvl2 = level2 == null ? "null" : Integer.toString(level2);
            String lvl3 = level3 == null ? "null" : Integer.toString(level3);

            // Plain text: unlike the HTTPS request, none of these fields is encrypted.
            msg = mat + "#" + codAl + "#" + lat + "#" + lon + "#" + errorPosition + "#" + language + "#"
                    + lvl0 + "#" + lvl1 + "#" + lvl2 + "#" + lvl3;

            Logger.print(TAG_CLASS, "alertToString : " + msg);

            return msg;

        } catch (ArrayIndexOutOfBoundsException e) {
            // An ArrayIndexOutOfBoundsException while building the text returns null, which the
            // SMS handler treats as a cancel.
            return null;
        }
    }

    /** Broadcast listening events [End] **/
}
