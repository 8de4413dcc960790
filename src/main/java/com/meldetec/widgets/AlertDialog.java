/*
 * Builds and shows one modal dialog at a time for the context passed to the constructor, keeping
 * it in mDialog so each new show call first dismisses the previous one. Every show method follows
 * the same steps: it dismisses any visible dialog, creates a fresh Dialog, inflates a layout and
 * applies the custom font to the whole view tree through setFontFamily. It then wires button
 * listeners and shows the dialog only while Session reports the app in the foreground. Button
 * listeners share mLastClickTime to drop repeated taps. They then broadcast an intent, place a
 * call or start an activity, chosen by the integer code from AlertType, and dismiss the dialog.
 * dismiss and dismissAnimation act on whichever dialog was built last.
 */
package com.meldetec.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.ui.SplashScreen;
import com.meldetec.ui.common.SpinnerAdapter;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomAnimation;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Utils;
import com.meldetec.utils.telephony.TelephonyUtils;

import java.util.List;

import library.customview.R;

/**
 *
 * Alert dialog utility class.
 *
 */
public class AlertDialog {

    private static final String TAG_CLASS = AlertDialog.class.getSimpleName();
    /**
     * Time in SystemClock.elapsedRealtime milliseconds of the last accepted click. One field is
     * shared by every listener of every dialog this instance builds, so a tap accepted on one
     * dialog also blocks a tap on the next dialog until Constant.CLICK_TIME has passed. For
     * example, if the window were 1000 ms, a click at 10000 is accepted and one at 10400 is
     * ignored. The starting value of zero lets the first click through.
     */
    private long mLastClickTime = 0;

    // ///////////////////////////////////////////////////////////////////////
    // Fields Definition
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Instance of the dialog.
     */
    public Dialog mDialog;

    /**
     * Context used to build the dialogs.
     */
    public final Context mContext;

    // ///////////////////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Default Constructor.
     *
     * @param context current context
     */
    public AlertDialog(final Context context) {
        // The same context inflates the dialogs, sends every broadcast and looks up the Session
        // instance.
        mContext = context;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Alert types
    // ///////////////////////////////////////////////////////////////////////

    public static final class AlertType {
        /**
         * The class only groups integer codes as static constants, so nothing in it needs an
         * instance.
         */
        protected AlertType() {
        }
        /**
         * Codes run from 1 to 24 and are all distinct. show, showCalls and showTwoButton switch on
         * them, and a code a method has no case for falls to that method's default branch.
         */
        public static final int SIM_CARD = 1;
        public static final int GPS = 2;
        public static final int TAB = 3;
        public static final int OTHER = 4;
        public static final int SYSTEM_NO_AVIABLE = 5;
        public static final int MOCK_LOCATION = 6;
        public static final int GPS_DISABLE = 7;
        public static final int SMS = 8;
        public static final int DELETE_DATA = 9;
        public static final int PHONE = 10;
        public static final int NO_CHAT = 11;
        public static final int LOW_TERMINAL = 12;
        public static final int LOGOUT = 13;
        public static final int LEGAL = 14;
        public static final int BLOCK_USER = 15;
        public static final int ERROR = 16;
        public static final int DELETE_NEWS = 17;
        public static final int MARK_READ_ALL_NEWS = 18;
        public static final int REMEMBER_PASSWORD_OK = 19;
        public static final int CONFIRM_CALL = 20;
        public static final int PERMISSIONS = 21;
        public static final int SIM_SERIAL_CHANGED = 22;
        public static final int DEV_OPTIONS = 23;
        public static final int DEV_OPTIONS_ENABLED = 24;

        /**
         * Lists every code in ascending order, matching the constants above one to one.
         */
        private static final int[] VALUES = {SIM_CARD, GPS, TAB, OTHER, SYSTEM_NO_AVIABLE, MOCK_LOCATION,
                GPS_DISABLE, SMS, DELETE_DATA, PHONE, NO_CHAT, LOW_TERMINAL, LOGOUT, LEGAL, BLOCK_USER, ERROR,
                DELETE_NEWS, MARK_READ_ALL_NEWS, REMEMBER_PASSWORD_OK, CONFIRM_CALL, PERMISSIONS,
                SIM_SERIAL_CHANGED, DEV_OPTIONS, DEV_OPTIONS_ENABLED};

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Methods
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Shows a dialog with a message and a single button.
     *
     * @param titleText title of the dialog
     * @param sText message of the dialog
     */
    public final void show(String titleText, final String sText) {
        // OTHER has no case in the switch below, so the button of this dialog broadcasts the
        // default close action.
        show(titleText, sText, AlertType.OTHER);
    }

    /**
     * 
     * Shows a dialog with a message and a single button that broadcasts an action depending on the type.
     *
     * @param titleText title of the dialog, kept as in the layout when null
     * @param sText message of the dialog
     * @param type alert type
     */
    public final void show(String titleText, final String sText, final int type) {
        // Only one dialog per instance is on screen: the old one is closed before its reference is
        // replaced.
        if (mDialog != null) {
            if (mDialog.isShowing())
                mDialog.dismiss();
        }
        mDialog = new Dialog(mContext, R.style.alert_dialog);
        // The no-title feature must be requested before setContentView, or the platform throws.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so the button is the only way out and its
        // broadcast is always sent on close.
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.meldetec_simple_dialog);
        // The font is applied to the whole layout tree, starting from the root view.
        final View view = mDialog.findViewById(R.id.dialog_root);
        setFontFamily(view);

        final TextView title = (TextView) mDialog.findViewById(R.id.title);
        // When the title is null, the text from the layout stays in place.
        if (titleText != null) {
            title.setText(titleText);
        }

        final TextView message = (TextView) mDialog.findViewById(R.id.message);
        message.setText(sText);

        final Button ok = (Button) mDialog.findViewById(R.id.dialog_button);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ignore repeated clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    // The timestamp is taken before any work, so a second tap during the broadcast
                    // is rejected too.
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Intent intent;
                    // Maps the type to an action name. Types with no case here, such as GPS, SMS
                    // or PHONE, fall to the default close action. For example, type 4 (OTHER)
                    // broadcasts the same action as type 2 (GPS).
                    switch (type) {
                    case AlertType.SIM_CARD:
                        intent = new Intent("com.meldetec.action.NO_SIM_CARD");
                        break;
                    case AlertType.TAB:
                        intent = new Intent("com.meldetec.action.CLOSE_ALERT_IN_TAB");
                        break;
                    case AlertType.SYSTEM_NO_AVIABLE:
                        intent = new Intent("com.meldetec.action.SYSTEM_NO_AVIABLE");
                        break;
                    case AlertType.MOCK_LOCATION:
                        intent = new Intent("com.meldetec.action.MOCK_LOCATION");
                        break;
                    case AlertType.GPS_DISABLE:
                        intent = new Intent("com.meldetec.action.CLOSE_GPS_DISABLE");
                        break;
                    case AlertType.DELETE_DATA:
                        intent = new Intent("com.meldetec.action.CLOSE_DELETE_DATA");
                        break;
                    case AlertType.NO_CHAT:
                        intent = new Intent("com.meldetec.action.CLOSE_NO_CHAT");
                        break;
                    case AlertType.ERROR:
                        intent = new Intent("com.meldetec.action.ERROR");
                        break;
                    case AlertType.BLOCK_USER:
                        intent = new Intent("com.meldetec.action.BLOCK_USER");
                        break;
                    case AlertType.REMEMBER_PASSWORD_OK:
                        intent = new Intent("com.meldetec.action.REMEMBER_PASSWORD_OK");
                        break;
                    case AlertType.PERMISSIONS:
                        intent = new Intent("com.meldetec.action.PREMISSION_DENIED");
                        break;
                    case AlertType.SIM_SERIAL_CHANGED:
                        intent = new Intent("com.meldetec.action.SIM_SERIAL_CHANGED");
                        break;
                    case AlertType.DEV_OPTIONS_ENABLED:
                        intent = new Intent("com.meldetec.action.CLOSE_DEV_OPTIONS_ENABLED");
                        break;
                    default:
                        intent = new Intent("com.meldetec.action.CLOSE_DIALOG");
                        break;
                    }

                    // The broadcast is sent before the dialog is dismissed. Because the intent has
                    // no target component, any receiver registered for that action gets it.
                    mContext.sendBroadcast(intent);
                    mDialog.dismiss();
                }
            }
        });

        // In the background the dialog is still built and stored in mDialog, so dismiss and the
        // next show call act on it, but nothing here shows it later.
        if (!Session.getInstance(mContext).isAppInBackground()) {
            mDialog.show();
        }
    }

    public final void showCalls(final Activity activity) {
        // Type 0 matches no AlertType code, so neither the call buttons nor cancel send any
        // broadcast.
        showCalls(activity, activity.getResources().getString(R.string.dialog_message_calls), 0);
    }

    /**
     * Same message as the overload above, but the caller's type decides whether the buttons
     * broadcast.
     */
    public final void showCalls(final Activity activity, final int type) {
        showCalls(activity, activity.getResources()
                .getString(R.string.dialog_message_calls), type);
    }

    /**
     * Shows a dialog with buttons to call the emergency numbers.
     *
     * @param activity activity used to place the call
     * @param sText message of the dialog
     * @param type alert type
     */
    private void showCalls(final Activity activity, final String sText, final int type) {
        // Closes the previous dialog before the reference is replaced, as in show.
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
        mDialog = new Dialog(mContext, R.style.alert_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        // This layout holds three call buttons plus the shared dialog_button, which is used here
        // as cancel.
        mDialog.setContentView(R.layout.meldetec_dialog_399_calls);
        final View view = mDialog.findViewById(R.id.dialog_root);
        setFontFamily(view);
        
        final TextView titleTextView = (TextView) mDialog.findViewById(R.id.title);
        // Unlike show, the title is always the app name and cannot be passed in.
        titleTextView.setText(activity.getResources().getString(R.string.app_name));

        final TextView messageTextView = (TextView) mDialog.findViewById(R.id.message);
        messageTextView.setText(sText);

        // Each call button follows the same steps: it places a call through TelephonyUtils with
        // its fixed number, broadcasts SYSTEM_NO_AVIABLE only when that is the type, then
        // dismisses. The two listeners below repeat this with their own numbers.
        mDialog.findViewById(R.id.call112).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // The call is placed before the broadcast and the dismiss, using the activity
                    // rather than mContext.
                    TelephonyUtils.callPhone(activity, "112");
                    if (type == AlertType.SYSTEM_NO_AVIABLE) {
                        final Intent auxIntent = new Intent(
                                "com.meldetec.action.SYSTEM_NO_AVIABLE");
                        mContext.sendBroadcast(auxIntent);
                    }
                    mDialog.dismiss();
                }
            }
        });

        mDialog.findViewById(R.id.call062).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    TelephonyUtils.callPhone(activity, "062");
                    if (type == AlertType.SYSTEM_NO_AVIABLE) {
                        final Intent auxIntent = new Intent(
                                "com.meldetec.action.SYSTEM_NO_AVIABLE");
                        mContext.sendBroadcast(auxIntent);
                    }
                    mDialog.dismiss();
                }
            }
        });

        mDialog.findViewById(R.id.call091).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    TelephonyUtils.callPhone(activity, "091");
                    if (type == AlertType.SYSTEM_NO_AVIABLE) {
                        final Intent auxIntent = new Intent(
                                "com.meldetec.action.SYSTEM_NO_AVIABLE");
                        mContext.sendBroadcast(auxIntent);
                    }
                    mDialog.dismiss();
                }
            }
        });

        // Cancel places no call. It broadcasts only for SYSTEM_NO_AVIABLE, so a caller waiting on
        // that action hears back whichever button is pressed.
        final Button cancel = (Button) mDialog.findViewById(R.id.dialog_button);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same debounce rule as the call buttons, shared through mLastClickTime.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (type == AlertType.SYSTEM_NO_AVIABLE) {
                        final Intent auxIntent = new Intent(
                                "com.meldetec.action.SYSTEM_NO_AVIABLE");
                        mContext.sendBroadcast(auxIntent);
                    }

                    mDialog.dismiss();
                }
            }
        });

        if (!Session.getInstance(mContext).isAppInBackground()) {
            mDialog.show();
        }
    }

    /**
     * Uses the app name as title and the legal text as message. The LEGAL type relabels both
     * buttons and makes ok open a page.
     */
    public final void showLegal(final Activity activity) {
        final String text = activity.getResources().getString(R.string.app_name);
        final String message = activity.getResources().getString(R.string.legal_text);
        showTwoButton(activity, text, message, AlertType.LEGAL);
    }

    public final void showPhoneCall(final Activity activity) {
        // toString on a String returns that same string, so both arguments are the resource text
        // as fetched.
        showTwoButton(activity, activity.getResources().getString(R.string.app_name)
                .toString(), activity.getResources().getString(R.string.phonenumber_alert_title)
                .toString(), AlertType.PHONE);
    }

    /**
     * Shows a dialog with a "no" and a "yes" button whose actions depend on the type.
     *
     * @param activity activity used to start activities
     * @param text title of the dialog
     * @param message message of the dialog
     * @param type alert type
     */
    public final void showTwoButton(final Activity activity, final String text,
            final String message, final int type) {
        // Same replace-the-previous-dialog step as the other show methods.
        if (mDialog != null) {
            if (mDialog.isShowing())
                mDialog.dismiss();
        }
        mDialog = new Dialog(mContext, R.style.alert_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        // The two-button layout provides separate cancel and ok buttons.
        mDialog.setContentView(R.layout.meldetec_two_button_dialog);
        final View view = mDialog.findViewById(R.id.dialog_root);
        setFontFamily(view);

        final TextView titleTextView = (TextView) mDialog.findViewById(R.id.title);
        titleTextView.setText(text);

        final TextView msgTextView = (TextView) mDialog.findViewById(R.id.message);
        msgTextView.setText(message);

        final Button cancel = (Button) mDialog.findViewById(R.id.cancel);
        final Button ok = (Button) mDialog.findViewById(R.id.ok);

        // LEGAL is the only type that changes the default button labels, to accept and not-accept.
        if (type == AlertType.LEGAL) {
            ok.setText(mContext.getResources().getString(R.string.accept_button));
            cancel.setText(mContext.getResources().getString(R.string.not_accept_button));
        }

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Starts as null so types without a case send nothing and only close the
                    // dialog. For example, cancel on LEGAL or LOGOUT just dismisses.
                    Intent intent = null;
                    switch (type) {
                    case AlertType.SIM_SERIAL_CHANGED:
                        intent = new Intent("com.meldetec.action.SIM_SERIAL_CHANGED");
                        break;
                    case AlertType.GPS:
                        intent = new Intent("com.meldetec.action.GPS_DIALOG_NO");
                        break;
                    case AlertType.SMS:
                        intent = new Intent("com.meldetec.action.SMS_DIALOG_NO");
                        break;
                    case AlertType.PHONE:
                        intent = new Intent("com.meldetec.action.CALL_PHONE_DIALOG_NO");
                        break;
                    case AlertType.DEV_OPTIONS:
                        intent = new Intent("com.meldetec.action.DEV_OPTIONS_NO");
                        break;
                    default:
                        break;
                    }

                    // Guards the broadcast for the types left null above.
                    if (intent != null)
                        mContext.sendBroadcast(intent);

                    mDialog.dismiss();
                }
            }
        });

        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated clicks
                if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME) {
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Intent intent;
                    // Some cases start an activity and others broadcast an action. Types with no
                    // case, such as OTHER, only reach the dismiss after the switch.
                    switch (type) {

                    case AlertType.SIM_SERIAL_CHANGED:
                        // NEW_TASK together with CLEAR_TASK clears the current task, so
                        // SplashScreen starts as its only activity. GPS below does exactly the
                        // same.
                        intent = new Intent(activity, SplashScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        break;

                    case AlertType.GPS:

                        intent = new Intent(activity, SplashScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        break;

                    case AlertType.SMS:
                        intent = new Intent("com.meldetec.action.SMS_DIALOG_YES");
                        mContext.sendBroadcast(intent);
                        break;

                    case AlertType.PHONE:
                        intent = new Intent("com.meldetec.action.CALL_PHONE_DIALOG_YES");
                        mContext.sendBroadcast(intent);

                        break;

                    case AlertType.DEV_OPTIONS:
                        // Opens the system developer-options screen through the Settings action,
                        // with no broadcast.
                        final Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        activity.startActivity(i);
                        break;

                    case AlertType.LOW_TERMINAL:
                        intent = new Intent("com.meldetec.action.LOW_TERMINAL");
                        mContext.sendBroadcast(intent);
                        break;
                    case AlertType.LOGOUT:
                        intent = new Intent("com.meldetec.action.LOGOUT");
                        mContext.sendBroadcast(intent);
                        break;

                    case AlertType.LEGAL:
                        // Starts with the default page address. The Spanish address replaces it
                        // only when Utils.getLangage returns SPAIN.
                        Uri uri = Uri
                            .parse("https://info.example/legal/info_5_en.xhtml");
                        if (Utils.getLangage() == Enums.LanguageCode.SPAIN) {
                            uri = Uri.parse("https://info.example/legal/info_5.xhtml");
                        }
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The page opens through an ACTION_VIEW intent, so the platform picks the
                        // app that handles the address.
                        mContext.startActivity(intent);
                        break;

                    case AlertType.DELETE_NEWS:
                        intent = new Intent("com.meldetec.action.DELETE_NEWS");
                        mContext.sendBroadcast(intent);
                        break;
                    case AlertType.MARK_READ_ALL_NEWS:
                        intent = new Intent("com.meldetec.action.MARK_READ_ALL_NEWS");
                        mContext.sendBroadcast(intent);
                        break;
                    case AlertType.CONFIRM_CALL:
                        intent = new Intent("com.meldetec.action.CONFIRM_CALL_ACTION");
                        mContext.sendBroadcast(intent);
                        break;
                    default:
                        break;
                    }

                    // Every path, including the default branch, ends here, so ok always closes the
                    // dialog once a click is accepted.
                    mDialog.dismiss();
                }
            }
        });

        if (!Session.getInstance(mContext).isAppInBackground()) {
            mDialog.show();
        }

    }

    /**
     * A list dialog with no buttons. The cancelable flag decides whether back and outside taps
     * close it. Items are drawn by SpinnerAdapter, and no item listener is set here.
     */
    public final void showSpinnerMenu(final String title, final List<_SpinnerItem> list, final boolean cancelable) {
        if (mDialog != null) {
            if (mDialog.isShowing())
                mDialog.dismiss();
        }
        mDialog = new Dialog(mContext, R.style.alert_dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(cancelable);
        mDialog.setContentView(R.layout.meldetec_spinner);
        final View view = mDialog.findViewById(R.id.dialog_root);
        setFontFamily(view);

        final TextView titleTextView = (TextView) mDialog.findViewById(R.id.title);
        titleTextView.setText(title);

        final ListView listView = (ListView) mDialog.findViewById(R.id.listView);

        final SpinnerAdapter adapter = new SpinnerAdapter(mContext, list);
        listView.setAdapter(adapter);

        if (!Session.getInstance(mContext).isAppInBackground()) {
            mDialog.show();
        }
    }

    /**
     * Show loading dialog.
     */
    public final void showLoading() {

        if (mDialog != null) {
            if (mDialog.isShowing())
                mDialog.dismiss();
        }

        // Uses the platform light theme instead of the alert_dialog style that the other dialogs
        // use.
        mDialog = new Dialog(mContext, android.R.style.Theme_Light);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.meldetec_loading_dialog);
        final View view = mDialog.findViewById(R.id.dialog_root);
        setFontFamily(view);

        // The wheel starts spinning before the dialog is shown, and nothing here stops it; it ends
        // only when the dialog is dismissed.
        final ProgressWheel progressWheel = (ProgressWheel) mDialog.findViewById(R.id.pw_spinner);
        progressWheel.spin();
        if (!Session.getInstance(mContext).isAppInBackground()) {
            mDialog.show();
        }
    }

    /**
     * Dismisses the current dialog, if any.
     */
    public final void dismiss() {
        // The reference is kept after dismissing, so the isShowing checks in the show methods
        // still work on it.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public final void dismissAnimation() {
        if (mDialog != null) {
            // The fade is started on the root view, and dismiss follows at once without waiting
            // for the animation to end.
            final View view = mDialog.findViewById(R.id.dialog_root);
            if (view != null) {
                CustomAnimation.fadeOut(view);
            }
            dismiss();
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Font Methods
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Applies the custom font to every text view inside the given view.
     *
     * @param view root view to apply the font to
     */
    public final void setFontFamily(final View view) {
        // Walks the tree depth first. TextView and its subclasses, such as Button, get the font. A
        // ViewGroup recurses into each child. Any other view, and null, which fails both
        // instanceof checks, is left alone.
        try {
            if (view instanceof TextView) {
                // If the view is a TextView
                final TextView textView = (TextView) view;
                // Get the current font
                final CustomTypeface customTypeFace = CustomTypeface
                        .getInstance();
                // Set the new font
                customTypeFace.setFont(textView);
            } else if (view instanceof ViewGroup) {
                // If the view is a ViewGroup
                final ViewGroup vgh = (ViewGroup) view;
                // Children are visited in index order, and each nested group is finished before
                // its next sibling.
                for (int i = 0; i < vgh.getChildCount(); i++) {
                    // Use a recursive function call
                    final View v = vgh.getChildAt(i);
                    setFontFamily(v);
                }
            }
        } catch (final NullPointerException e) {
            // A NullPointerException anywhere in the walk, including one thrown while setting the
            // font, stops the walk and restarts the application through Session.
            Session.getInstance(mContext).restartApplication();
        }
    }

}
