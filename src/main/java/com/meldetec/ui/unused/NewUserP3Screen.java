/*
 * Third step of a new-user signup form: it collects language, ownership, blood type, a disability
 * flag, address and other info, and submits the full profile to the NEW_USER web service. onCreate
 * builds the three pick lists from enum values. Each picker button opens a spinner dialog, and the
 * chosen item comes back as a SPINNER_CHANGE broadcast to mListener, which is registered in
 * onResume and unregistered in onPause. onResume fills the widgets from the shared _UserData
 * singleton, and saveData writes them back encrypted; saveData runs before opening help, before
 * sending and on a BACK_PRESSED broadcast. Sending runs on a worker thread and posts its outcome
 * to the UI thread.
 */
package com.meldetec.ui.unused;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meldetec.R;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.basic.pojo._SpinnerItem.SpinnerType;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.ui.HelpScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums.BloodType;
import com.meldetec.utils.Enums.Languages;
import com.meldetec.utils.Enums.Titularidad;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.NewUserRequest;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewUserP3Screen extends BaseActivity {

    final static String TAG_CLASS = NewUserP3Screen.class.getSimpleName();

    /**
     * Shared by every click handler, including infoClick, so a tap is ignored if it comes within
     * Constant.CLICK_TIME of the last accepted tap on any of these buttons, not just the same one.
     */
    long mLastClickTime = 0;
    private Button mHelp;
    private Button mSend;

    private Button mLanguage;
    private Button mOwnership;
    private Button mBloodType;

    private CheckBox mDiscapacidad;

    private EditText mOtherInfo;
    private EditText mAddress;

    /**
     * The option lists handed to the spinner dialog; each item's mSelected flag marks the current
     * choice, and onResume keeps exactly one flag matching the stored value.
     */
    List<_SpinnerItem> mBloodTypeList = new ArrayList<_SpinnerItem>();
    List<_SpinnerItem> mLanguageList = new ArrayList<_SpinnerItem>();
    List<_SpinnerItem> mOwnershipList = new ArrayList<_SpinnerItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.print(TAG_CLASS, "onCreate");

        setContentView(R.layout.new_user_p3_screen);
        super.onCreate(savedInstanceState);

        Header header = (Header) findViewById(R.id.header);
        header.showBack();

        mDiscapacidad = (CheckBox) findViewById(R.id.discapacidad_checkbox);
        mBloodType = (Button) findViewById(R.id.blood_type_button);
        mOtherInfo = (EditText) findViewById(R.id.info_other_edittext);
        mAddress = (EditText) findViewById(R.id.address_edittext);
        mOwnership = (Button) findViewById(R.id.ownership_button);
        mLanguage = (Button) findViewById(R.id.language_button);
        mHelp = (Button) findViewById(R.id.help);
        mSend = (Button) findViewById(R.id.send);

        // NO_VALUE is skipped, so the list holds every other constant in enum declaration order.
        for (Languages tmp : Arrays.asList(Languages.values())) {
            if (tmp != Languages.NO_VALUE)
                mLanguageList.add(new _SpinnerItem(tmp.code, tmp.getText(this), SpinnerType.LANGUAGE));
        }
        // Defaults to the first language, which requires at least one Languages constant besides
        // NO_VALUE or get(0) throws.
        mLanguageList.get(0).mSelected = true;
        mLanguage.setText(mLanguageList.get(0).mText);

        for (Titularidad tmp : Arrays.asList(Titularidad.values())) {
            if (tmp != Titularidad.NO_VALUE)
                mOwnershipList.add(new _SpinnerItem(tmp.code, tmp.getText(this), SpinnerType.OWNERSHIP));
        }
        // Ownership defaults to the second entry, so Titularidad needs at least two constants
        // besides NO_VALUE.
        mOwnershipList.get(1).mSelected = true;
        mOwnership.setText(mOwnershipList.get(1).mText);

        // No default is chosen for blood type, so the button keeps its layout text until onResume
        // restores a saved value or the user picks one.
        for (BloodType tmp : Arrays.asList(BloodType.values())) {
            if (tmp != BloodType.NO_VALUE)
                mBloodTypeList.add(new _SpinnerItem(tmp.code, tmp.getText(this), SpinnerType.BLOOD_TYPE));
        }

        mLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Debounce: a second tap inside the CLICK_TIME window returns without opening
                // another dialog.
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Logger.print(TAG_CLASS, "click in mLanguage");
                mAlertDialog.showSpinnerMenu(getResources().getString(R.string.choose_language_window_title), mLanguageList, false);
            }
        });

        mOwnership.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Logger.print(TAG_CLASS, "click in mOwnership");
                mAlertDialog.showSpinnerMenu(getResources().getString(R.string.choose_ownership_window_title), mOwnershipList, false);
            }
        });

        mBloodType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Logger.print(TAG_CLASS, "click in mBloodType");
                mAlertDialog.showSpinnerMenu(getResources().getString(R.string.choose_blood_type_window_title), mBloodTypeList, true);
            }
        });

        mHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Logger.print(TAG_CLASS, "click in send");
                // Saving first keeps the entered values in the singleton, so onResume can put them
                // back when the user returns from the help screen.
                saveData();
                Intent intent = new Intent(NewUserP3Screen.this, HelpScreen.class);
                startActivity(intent);
                overridePendingTransition(library.customview.R.anim.slide_in_right, library.customview.R.anim.slide_out_left);
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                Logger.print(TAG_CLASS, "click in send");

                // The loading dialog is shown on the UI thread before the worker starts; the
                // ok-SMS-fail branch dismisses it after starting login.
                mAlertDialog.showLoading();

                // saveData must run here, on the UI thread, because the worker below reads only
                // the singleton, not the widgets.
                saveData();
                Logger.print(TAG_CLASS, "sendNewUserRequest");
                final NewUserRequest request = new NewUserRequest();

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Gives this fresh worker thread a Looper, which Android requires before a
                        // Handler can be created on it; prepare can run only once per thread,
                        // which holds because each tap makes a new thread.
                        Looper.prepare();

                        _UserData mUserLocal = _UserData.getInstance();

                        // Fields written by saveData are AES-encrypted strings, so the request
                        // carries those values in encrypted form, exactly as stored.
                        request.secondName=mUserLocal.secondName;
                        request.address=mUserLocal.adress;
                        request.disability=mUserLocal.discapacidad;
                        request.email=mUserLocal.email;
                        request.name=mUserLocal.name;
                        request.numIdentity=mUserLocal.documentID;
                        request.otherInfo=mUserLocal.moreInfo;
                        request.password=mUserLocal.password;
                        request.simBloodType=mUserLocal.bloodType;
                        request.simLanguage=mUserLocal.language;
                        request.simPhoneCountryCode=mUserLocal.countryCode;
                        request.simTypeDocumentIdentity=mUserLocal.documentType;
                        request.comment=mUserLocal.comment;
                        request.ownership=mUserLocal.ownership;
                        request.phone=mUserLocal.phone;

                        // The photo is copied only when one exists, so otherwise the request keeps
                        // its own default photo value.
                        if(mUserLocal.photo!=null){
                            request.photo=mUserLocal.photo;
                        }

                        HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
                        BasicResponse response = null;
                        try {
                            // A CertificateException is logged and leaves response null, which
                            // sends control to the local-failure branch below.
                            response = con.executeHttps(request, NewUserP3Screen.this, WebServices.Service.NEW_USER);
                        } catch (CertificateException e) {
                            Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendNewUserRequest: " + e.toString());
                        }
                        final BasicResponse basicResponse = response;

                        // Three outcomes: a second-request response takes no action here, an
                        // OK-but-SMS-failed response moves to login, and anything else, including
                        // null, shows an error.
                        if (basicResponse != null && basicResponse.isResponseSecondRequest()) {

                        } else if (basicResponse != null && basicResponse.isResponseOkSmsFail()) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Logger.print(TAG_CLASS, "startLogin");
                                    Intent intent = new Intent(NewUserP3Screen.this, LoginScreen.class);
                                    // Clearing the task makes login the only activity, so Back
                                    // cannot return to the signup screens.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    _UserData userData = _UserData.getInstance();
                                    intent.putExtra("com.meldetec.intent.extra.GET_NUMBER", true);
                                    // documentID and phone are stored encrypted and are decrypted
                                    // for the login screen, while passClear is passed as stored.
                                    intent.putExtra("com.meldetec.intent.extra.USER", Encrypt.decryptAES(userData.documentID));
                                    intent.putExtra("com.meldetec.intent.extra.PASSWORD", userData.passClear);
                                    intent.putExtra("com.meldetec.intent.extra.PHONE", Encrypt.decryptAES(userData.phone));
                                    startActivity(intent);
                                    mAlertDialog.dismiss();
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (basicResponse != null) {

                                        // Blocked users get the BLOCK_USER alert type. The text is
                                        // the decrypted code, a dash, then the message, e.g. a
                                        // code decrypting to "105" with message "Invalid" shows
                                        // "105 - Invalid".
                                        if(basicResponse.isBlockUser()){
                                            mAlertDialog.show(getResources().getString(R.string.error_dialog_title), Encrypt.decryptAES(basicResponse.codMessage)+" - "+basicResponse.getMessage(), AlertDialog.AlertType.BLOCK_USER);
                                        }else{
                                            mAlertDialog.show(getResources().getString(R.string.error_window_title), Encrypt.decryptAES(basicResponse.codMessage)+" - "+basicResponse.getMessage());
                                        }

                                        Logger.print(TAG_CLASS, "Fail sendNewUserRequest : " + Encrypt.decryptAES(basicResponse.codMessage));
                                    } else {
                                        Logger.print(TAG_CLASS, "Fail sendNewUserRequest (local)");
                                        // With no response at all, the message depends on
                                        // connectivity: the internet message when no network is
                                        // available, otherwise the internal-error message.
                                        if (NetworkUtils.haveNetworkConnection(NewUserP3Screen.this)) {
                                            mAlertDialog.show(getResources().getString(R.string.error_window_title), getResources().getString(R.string.error_dialog_message_internal));
                                        } else {
                                            mAlertDialog.show(getResources().getString(R.string.error_window_title), getResources().getString(R.string.error_dialog_message_internet));
                                        }
                                    }
                                }
                            });

                        }
                    }
                });
                t.start();
            }
        });

    }

    /**
     * Builds the accessibility text from the current button labels. For blood type the last
     * character is read as the Rh sign: "A-" becomes "A" followed by the negative, blood-type and
     * Rh-factor strings. Any other last character, as in "AB+", counts as positive, and that
     * character is also dropped. An empty blood-type label throws, because substring gets length
     * minus one, which is -1.
     */
    private void setContentDescription() {
        mLanguage.setContentDescription(mLanguage.getText().toString() + " " + getString(R.string.language_label));
        mOwnership.setContentDescription(mOwnership.getText().toString() + " " + getString(R.string.ownership_label));

        if (mBloodType.getText().toString().substring(mBloodType.getText().toString().length() - 1).equals("-")) {
            mBloodType.setContentDescription(mBloodType.getText().toString().substring(0, mBloodType.getText().toString().length() - 1) + " " + getResources().getString(R.string.negative) + " " + getResources().getString(R.string.blood_type_label) + " " + getResources().getString(R.string.factor_rh));
        } else {
            mBloodType.setContentDescription(mBloodType.getText().toString().substring(0, mBloodType.getText().toString().length() - 1) + " " + getResources().getString(R.string.positive) + " " + getResources().getString(R.string.blood_type_label) + " " + getResources().getString(R.string.factor_rh));
        }
    }

    @Override
    protected void onResume() {
        Logger.print(TAG_CLASS, "onResume");
        super.onResume();
        // From API 33 the receiver is registered as not exported, so only this app's broadcasts
        // reach it. Earlier versions instead require senders to hold
        // Constant.BROADCAST_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mListener, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mListener, filter, Constant.BROADCAST_PERMISSION, null);
        }

        // Each pick field is restored only when its stored value is non-null and non-empty. The
        // decrypted id sets the button text through fromByID and moves the mSelected flag to the
        // list item whose mId matches.
        _UserData mUserLocal = _UserData.getInstance();

        if(mUserLocal.language!=null && !"".equals(mUserLocal.language)){
            String value =Encrypt.decryptAES(mUserLocal.language);
            mLanguage.setText(Languages.fromByID(value).getText(this));

            for (int i = 0; i < mLanguageList.size(); i++) {
                if (mLanguageList.get(i).mId.equals(value)) {
                    mLanguageList.get(i).mSelected = true;
                } else {
                    mLanguageList.get(i).mSelected = false;
                }
            }
        }

        if(mUserLocal.ownership!=null && !"".equals(mUserLocal.ownership)){
            String value =Encrypt.decryptAES(mUserLocal.ownership);
            mOwnership.setText(Titularidad.fromByID(value).getText(this));

            for (int i = 0; i < mOwnershipList.size(); i++) {
                if (mOwnershipList.get(i).mId.equals(value)) {
                    mOwnershipList.get(i).mSelected = true;
                } else {
                    mOwnershipList.get(i).mSelected = false;
                }
            }
        }

        // Address and other info are decrypted and shown unconditionally, with no empty check like
        // the pick fields have.
        mAddress.setText(Encrypt.decryptAES(mUserLocal.adress));

        if(mUserLocal.bloodType!=null && !"".equals(mUserLocal.bloodType)){
            String value =Encrypt.decryptAES(mUserLocal.bloodType);
            mBloodType.setText(BloodType.fromByID(value).getText(this));

            for (int i = 0; i < mBloodTypeList.size(); i++) {
                if (mBloodTypeList.get(i).mId.equals(value)) {
                    mBloodTypeList.get(i).mSelected = true;
                } else {
                    mBloodTypeList.get(i).mSelected = false;
                }
            }
        }

        if(mUserLocal.discapacidad!=null && !"".equals(mUserLocal.discapacidad)){
            String value =Encrypt.decryptAES(mUserLocal.discapacidad);
            // Only a decrypted "1" checks the box; any other non-empty value unchecks it.
            mDiscapacidad.setChecked(value.equals("1")?true:false);
        }

        mOtherInfo.setText(Encrypt.decryptAES(mUserLocal.moreInfo));

        // Runs last so the accessibility text matches the labels just restored.
        setContentDescription();
    }

    @Override
    protected void onPause() {
        Logger.print(TAG_CLASS, "onPause");
        super.onPause();
        // Pairs with the registration in onResume, so spinner, block and back broadcasts are
        // received only while this screen is in the foreground.
        unregisterReceiver(mListener);
    }

    /**
     * Maps each widget back to a stored value: the pick buttons' display text is turned into its
     * enum code through from(this, text), then encrypted. Disability is stored as "1" or "0", and
     * other info is trimmed while the address is kept as typed. Since the button text is the
     * source, a label that matches no enum text depends on what from returns.
     */
    final void saveData() {
        _UserData mUserLocal = _UserData.getInstance();
        mUserLocal.discapacidad = Encrypt.ecryptAES(mDiscapacidad.isChecked()?"1":"0");
        mUserLocal.bloodType = Encrypt.ecryptAES(BloodType.from(this, mBloodType.getText().toString()).code);

        String other = mOtherInfo.getText().toString();
        mUserLocal.moreInfo = Encrypt.ecryptAES(other != null ? other.trim() : "");

        String address = mAddress.getText().toString();
        mUserLocal.adress = Encrypt.ecryptAES(address != null ? address : "");

        mUserLocal.language = Encrypt.ecryptAES(Languages.from(this, mLanguage.getText().toString()).code);

        mUserLocal.ownership = Encrypt.ecryptAES(Titularidad.from(this, mOwnership.getText().toString()).code);
    }

    /**
     * Handles the three actions in the filter; getAction is assumed non-null for delivered
     * broadcasts.
     */
    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
            if (action.equals("com.meldetec.action.SPINNER_CHANGE")) {
                // Closes the spinner dialog, then updates the button matching the item's type and
                // refreshes its accessibility text. The stored value changes only when saveData
                // next reads that text.
                mAlertDialog.dismiss();
                Bundle extras = intent.getExtras();
                // The chosen item arrives as a serialized _SpinnerItem in the extras; its mType
                // selects which button to update.
                _SpinnerItem type = (_SpinnerItem) extras.getSerializable("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");
                switch (type.mType) {
                    case LANGUAGE:
                        mLanguage.setText(type.mText);
                        setContentDescription();
                        break;
                    case OWNERSHIP:
                        mOwnership.setText(type.mText);
                        setContentDescription();
                        break;
                    case BLOOD_TYPE:
                        mBloodType.setText(type.mText);
                        setContentDescription();
                        break;
                }

            } else if (action.equals("com.meldetec.action.BLOCK_USER")) {
                Logger.print(TAG_CLASS, "startLogin");
                Intent loginIntent = new Intent(NewUserP3Screen.this, LoginScreen.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
                finish();
            } else if (action.equals("com.meldetec.action.BACK_PRESSED")) {
                // Saves the entries so they survive going back to the previous signup step.
                saveData();
            }
        }
    };

    /**
     * An anonymous subclass whose instance initializer sets the priority and the three actions at
     * construction. The priority affects only ordered broadcasts.
     */
    private final IntentFilter filter = new IntentFilter() {
        {
            setPriority(1);
            addAction("com.meldetec.action.SPINNER_CHANGE");
            addAction("com.meldetec.action.BLOCK_USER");
            addAction("com.meldetec.action.BACK_PRESSED");
        }
    };

    /**
     * Public with a single View parameter, the shape required for a layout onClick attribute. It
     * shows the clicked view's tag as the dialog message, so the view must carry a non-null tag.
     * It uses the same debounce window as the buttons.
     */
    public void infoClick(View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        Logger.print(TAG_CLASS, "infoClick");
        mAlertDialog.show(getResources().getString(R.string.error_dialog_title), v.getTag().toString());
    }
}
