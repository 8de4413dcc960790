/*
 * Second form of account creation: it collects first name, second name, email, language, an
 * optional photo and acceptance of the terms, and sends them with data stored earlier as a
 * NEW_USER request. Every field is kept encrypted in the object returned by
 * _UserData.getInstance(): saveData writes the form into it, and onResume reads it back into the
 * views. Menu choices for camera and language come back as broadcasts to mListener, which is
 * registered only between onResume and onPause. The send button validates the fields, runs the
 * request on a worker thread and passes the response back to the UI thread, where it leads to
 * phone validation or to an error dialog.
 */
package com.meldetec.ui.user.create_user;

import static android.os.SystemClock.elapsedRealtime;
import static com.meldetec.utils.Constant.CLICK_TIME;
import static com.meldetec.utils.Constant.RESULT_LOAD_IMAGE;
import static com.meldetec.utils.security.Encrypt.decryptAES;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.ui.HelpScreen;
import com.meldetec.ui.WelcomeScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.user.ValidatePhoneScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Enums.Languages;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.Utils;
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

import library.customview.R;

/**
 * Activity holding the form views and the two menu lists; apart from the views, its data lasts
 * between visits only through the user data object.
 */
public class NewUserP2Screen extends BaseActivity {
    
    static final String TAG_CLASS = NewUserP2Screen.class.getSimpleName();
    /**
     * One value shared by every click handler here: a click is accepted only when at least
     * CLICK_TIME has passed since the last accepted click on any control, so tapping help and then
     * send within that window drops the send.
     */
    long mLastClickTime = 0;
    
    EditText mName;
    EditText mSecondName;
    EditText mEmail;
    
    /**
     * Filled in onCreate from the camera_menu string array; when such an item is chosen, mListener
     * opens the camera if its mPosition is 0 and the gallery otherwise.
     */
    List<_SpinnerItem> mCameraList = new ArrayList<>();
    /**
     * One entry for each Languages value except NO_VALUE, with the language code as its id;
     * onCreate marks the first entry selected, and onResume marks the entry that matches the
     * stored language.
     */
    List<_SpinnerItem> mLanguageList = new ArrayList<>();
    
    CheckBox mTermOfUse;
    
    private ImageView mImage;
    private Button mHelp;
    /**
     * Last picture received in onActivityResult at full size; the view may show a halved copy of
     * it instead.
     */
    private Bitmap mBitmap;
    private Button mSend;
    private ImageButton mCamera;
    private Button mLanguage;
    
    /**
     * on create activity
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        Logger.print(TAG_CLASS, "onCreate");
        
        setContentView(R.layout.new_user_2_screen);
        
        super.onCreate(savedInstanceState);
        
        ((Header) findViewById(R.id.header)).showBack();
        
        mName = (EditText) findViewById(R.id.name);
        mSecondName = (EditText) findViewById(R.id.second_name);
        mEmail = (EditText) findViewById(R.id.email);
        mCamera = (ImageButton) findViewById(R.id.camera);
        mImage = (ImageView) findViewById(R.id.image);
        mLanguage = (Button) findViewById(R.id.language);
        mTermOfUse = (CheckBox) findViewById(R.id.checkbox_term);
        
        mHelp = (Button) findViewById(R.id.help);
        mSend = (Button) findViewById(R.id.button_send);
        
        // i follows the position in the array, so the camera items get the ids "0", "1" and so on.
        int i = 0;
        for (final String s : Arrays.asList(getResources().getStringArray(R.array.camera_menu))) {
            mCameraList.add(new _SpinnerItem(String.valueOf(i), s, _SpinnerItem.SpinnerType.CAMERA));
            i++;
        }
        
        for (final Enums.Languages enumerator : Arrays.asList(Enums.Languages.values())) {
            if (enumerator != Enums.Languages.NO_VALUE) {
                mLanguageList.add(new _SpinnerItem(enumerator.code, enumerator.getText(this), _SpinnerItem.SpinnerType.LANGUAGE));
            }
        }
        
        // The first language is the default, and it stays on the button unless onResume finds a
        // non-empty stored language.
        mLanguageList.get(0).mSelected = true;
        mLanguage.setText(mLanguageList.get(0).mText);
        
        mCamera.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                
                if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
                    mLastClickTime = elapsedRealtime();
                    
                    // The typed text is stored first, without the photo; otherwise onResume, which
                    // runs again when the picker closes, would refill the fields with older stored
                    // values.
                    saveData(false);
                    
                    Logger.print(TAG_CLASS, "click in camera");
                    
                    // The choice is not returned here; mListener receives it as a SPINNER_CHANGE
                    // broadcast carrying a CAMERA item.
                    mAlertDialog.showSpinnerMenu(getResources().getString(R.string.select_action_to_perform_string), mCameraList, true);
                }
                
            }
        });
        
        mLanguage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                
                if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
                    mLastClickTime = elapsedRealtime();
                    
                    Logger.print(TAG_CLASS, "click in mLanguage");
                    
                    mAlertDialog.showSpinnerMenu(getResources().getString(R.string.select_language_string), mLanguageList, false);
                }
                
            }
        });
        
        // Tapping the picture opens the same camera menu as the camera button, so a photo already
        // taken can be replaced.
        mImage.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                
                if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
                    mLastClickTime = elapsedRealtime();
                    
                    saveData(false);
                    
                    Logger.print(TAG_CLASS, "click in mImage");
                    
                    mAlertDialog.showSpinnerMenu(getResources().getString(R.string.select_action_to_perform_string), mCameraList, true);
                }
                
            }
        });
        
        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final boolean success;
                if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
                    mLastClickTime = elapsedRealtime();
                    
                    Logger.print(TAG_CLASS, "checkFields");
                    
                    // The checks run in a fixed order and stop at the first failure, so only one
                    // warning is shown: terms unchecked, empty first name, first name rejected,
                    // empty second name, second name rejected, and finally the email. A true
                    // result from Utils.checkName counts as a rejection, while Utils.checkEmail
                    // must return true. Each failure dismisses any open dialog before showing its
                    // own.
                    if (!mTermOfUse.isChecked()) {
                        mAlertDialog.dismiss();
                        mAlertDialog.show(getResources().getString(R.string.warning_string).toString(), getResources().getString(R.string.newuser_alert5_string).toString());
                        Logger.print(TAG_CLASS, "Fail term of use");
                        success = false;
                    } else if ("".equals(mName.getText().toString().trim())) {
                        mAlertDialog.dismiss();
                        mAlertDialog.show(getResources().getString(R.string.warning_string).toString(), getResources().getString(R.string.newuser_alert1_string).toString());
                        Logger.print(TAG_CLASS, "Fail name");
                        success = false;
                    } else if (Utils.checkName(mName.getText().toString().trim())) {
                        mAlertDialog.dismiss();
                        mAlertDialog.show(getResources().getString(R.string.warning_string).toString(), getResources().getString(R.string.newuser_alert2_string).toString());
                        Logger.print(TAG_CLASS, "Fail name");
                        success = false;
                    } else if ("".equals(mSecondName.getText().toString().trim())) {
                        mAlertDialog.dismiss();
                        mAlertDialog.show(getResources().getString(R.string.warning_string).toString(), getResources().getString(R.string.newuser_alert1a_string).toString());
                        Logger.print(TAG_CLASS, "Fail second name");
                        success = false;
                    } else if (Utils.checkName(mSecondName.getText().toString().trim())) {
                        mAlertDialog.dismiss();
                        mAlertDialog.show(getResources().getString(R.string.warning_string).toString(), getResources().getString(R.string.newuser_alert2a_string).toString());
                        Logger.print(TAG_CLASS, "Fail second name");
                        success = false;
                    } else if (!Utils.checkEmail(mEmail.getText().toString().trim())) {
                        mAlertDialog.dismiss();
                        mAlertDialog.show(getResources().getString(R.string.warning_string).toString(), getResources().getString(R.string.newuser_alert3_string).toString());
                        Logger.print(TAG_CLASS, "Fail email");
                        success = false;
                    } else {
                        success = true;
                    }
                    
                    if (success) {
                        // saveData(true) writes the fields, the language and the scaled photo into
                        // the user data, which the request reads; this has to happen before the
                        // thread starts.
                        saveData(true);

                        // The loading dialog stays up until uiResponseOKSmsFail dismisses it or
                        // uiResponseFail shows another dialog.
                        mAlertDialog.showLoading();

                        Logger.print(TAG_CLASS, "sendNewUserRequest");

                        final NewUserRequest request = new NewUserRequest();

                        // The network call runs away from the main thread, and its results reach
                        // the views only through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                BasicResponse response = null;

                                // Looper.prepare lets code called on this worker thread create
                                // Handlers.
                                Looper.prepare();

                                _UserData user = _UserData.getInstance();

                                // Most fields are copied as they are stored. saveData encrypted
                                // the names, email and language, and this class decrypts the
                                // document ID and phone elsewhere, so those are also held
                                // encrypted.
                                request.secondName = user.secondName;
                                request.email = user.email;
                                request.name = user.name;
                                request.numIdentity = user.documentID;
                                request.password = user.password;
                                request.simLanguage = user.language;
                                request.simPhoneCountryCode = user.countryCode;
                                request.simTypeDocumentIdentity = user.documentType;
                                // Ownership is always sent as the PROPIO code, encrypted here.
                                request.ownership = Encrypt.ecryptAES(Enums.Titularidad.PROPIO.code);
                                request.phone = user.phone;
                                request.photo = user.photo;
                                // This line is reached only after the terms checkbox passed
                                // validation, so acceptance is always sent as an encrypted "1".
                                request.aceptUse = Encrypt.ecryptAES("1");


                                HttpsConnection<ServiceRequest> con = new HttpsConnection<>();

                                try {
                                    // After a CertificateException, response stays null, and
                                    // uiResponseFail reports it as a local failure.
                                    response = con.executeHttps(request, NewUserP2Screen.this, WebServices.Service.NEW_USER);
                                } catch (CertificateException e) {
                                    Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendNewUserRequest: " + e.toString());
                                }

                                // a second-request response needs no handling here
                                if (response == null || !response.isResponseSecondRequest()) {

                                    // Only an OK-with-SMS-failure response moves on to phone
                                    // validation. Every other response, and a null one, is handed
                                    // to uiResponseFail on the UI thread.
                                    if (response != null && response.isResponseOkSmsFail()) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                NewUserP2Screen.this.uiResponseOKSmsFail();
                                            }
                                        });
                                    } else {
                                        // response is reassigned above, so it is not effectively
                                        // final; this final copy is what the inner Runnable can
                                        // capture.
                                        final BasicResponse finalResponse = response;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                NewUserP2Screen.this.uiResponseFail(finalResponse);
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        
        mHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                
                if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
                    mLastClickTime = elapsedRealtime();
                    
                    // Everything is saved, the photo included, so that onResume restores the form
                    // when the user comes back from the help screen.
                    saveData(true);
                    
                    Intent intent = new Intent(NewUserP2Screen.this, HelpScreen.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                
            }
        });
        
        // Focus goes to the header instead of the first text field.
        findViewById(R.id.header).requestFocus();
        
    }
    
    /**
     * on resume in life cycle
     */
    @Override
    protected final void onResume() {
        Logger.print(TAG_CLASS, "onResume");
        super.onResume();
        // RECEIVER_NOT_EXPORTED exists only from API 33. It keeps broadcasts from other apps away
        // from this receiver. Older versions ask senders for the app's own permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mListener, mFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
        }
        
        // Runs on every resume, so any text typed after the last saveData call is replaced by the
        // stored values.
        _UserData user = _UserData.getInstance();
        
        // Only a non-empty stored language changes the button text and the selection marks. For
        // example, if it decrypts to the code of the second list entry, entry 1 gets mSelected
        // true and every other entry false.
        if (user.language != null && !"".equals(user.language)) {
            String language = Encrypt.decryptAES(user.language);
            mLanguage.setText(Enums.Languages.fromByID(language).getText(this));
            for (int i = 0; i < mLanguageList.size(); i++) {
                if (mLanguageList.get(i).mId.equals(language)) {
                    mLanguageList.get(i).mSelected = true;
                } else {
                    mLanguageList.get(i).mSelected = false;
                }
            }
        }
        
        mName.setText(Encrypt.decryptAES(user.name));
        mSecondName.setText(Encrypt.decryptAES(user.secondName));
        mEmail.setText(Encrypt.decryptAES(user.email));
        mTermOfUse.setChecked(user.termOfUse);

        // A stored photo is shown and the view made visible; with none stored, the view keeps
        // whatever it already has.
        if (user.photo != null) {
            mImage.setImageBitmap(Utils.base64ToBitmap(this, user.photo));
            mImage.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * on pause in life cycle
     */
    @Override
    protected final void onPause() {
        Logger.print(TAG_CLASS, "onPause");
        super.onPause();
        // Matches the registration in onResume, so broadcasts sent while the screen is paused do
        // not reach mListener.
        unregisterReceiver(mListener);
    }
    
    /**
     * Copies the form into the user data and encrypts each text value. The save flag controls only
     * the photo: with false, the stored photo is left as it is. The language is derived from the
     * button's visible text through Languages.from, not from the marks in mLanguageList.
     */
    final void saveData(final boolean save) {
        _UserData userData = _UserData.getInstance();

        userData.name = Encrypt.ecryptAES(mName.getText().toString().trim());
        userData.secondName = Encrypt.ecryptAES(mSecondName.getText().toString().trim());
        userData.email = Encrypt.ecryptAES(mEmail.getText().toString().trim());
        userData.termOfUse = mTermOfUse.isChecked();

        if (mImage.getDrawable() != null && save) {
            Bitmap photo = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
            Bitmap photoScale;

            // A picture over 500 px on either side is shrunk to an eighth on each side, so
            // 4000x3000 becomes 500x375; a smaller one is copied at the same size. The result is
            // stored as Base64.
            if (photo.getHeight() > 500 || photo.getWidth() > 500) {
                photoScale = Bitmap.createScaledBitmap(photo, photo.getWidth() / 8, photo.getHeight() / 8, true);
            } else {
                photoScale = Bitmap.createScaledBitmap(photo, photo.getWidth(), photo.getHeight(), true);
            }

            userData.photo = Utils.bitmapToBase64(photoScale);
        }

        Languages lang = Languages.from(this, mLanguage.getText().toString());
        userData.language = Encrypt.ecryptAES(lang.code);
    }
    
    /**
     * info click
     * 
     * <p>
     * Displays a explanatory dialog
     * </p>
     * <p>
     * the description of the dialog to display should be in the "tag" attribute
     * of the displayed ImageButton
     * </p>
     * 
     * @param view
     *            info button clicked
     */
    public void infoClick(final View view) {
        // view.getTag() must be set on the clicked view, because toString is called on it to get
        // the dialog text.
        if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
            mLastClickTime = elapsedRealtime();
            
            Logger.print(TAG_CLASS, "infoClick");
            
            mAlertDialog.show(getResources().getString(R.string.infodialog_title_string), view.getTag().toString());
        }
    }
    
    /**
     * on click in legal link
     * 
     * @param layout
     *            the link in the legal message
     */
    public void termOfUseClick(final View layout) {
        if (elapsedRealtime() - mLastClickTime >= CLICK_TIME) {
            mLastClickTime = elapsedRealtime();
            
            Logger.print(TAG_CLASS, "click in termOfUseClick");
            
            // Shows the legal text in the shared dialog, with the same click spacing as the other
            // controls.
            mAlertDialog.showLegal(this);
        }
    }
    
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.print(TAG_CLASS, "onActivityResult + " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        
        // Gallery result: the content URI is turned into a file path through the DATA column, and
        // the file at that path is decoded. If the cursor, the row or the column is missing,
        // picturePath stays null.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data) {
            
            mImage.setVisibility(View.VISIBLE);
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }

            mBitmap = BitmapFactory.decodeFile(picturePath);
            // A picture that can't be read leaves the photo as it was.
            if (mBitmap == null) {
                return;
            }
            // A picture over 2000 px on either side is shown at half size on each side without
            // filtering, so 4000x3000 is shown as 2000x1500; mBitmap keeps the full-size picture.
            if (mBitmap.getHeight() > 2000 || mBitmap.getWidth() > 2000) {
                Bitmap photoScale = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2, false);
                mImage.setImageBitmap(photoScale);
            } else {
                mImage.setImageBitmap(mBitmap);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            mImage.setVisibility(View.VISIBLE);
            Bundle extras = data.getExtras();
            mBitmap = (Bitmap) extras.get("data");
            mImage.setImageBitmap(mBitmap);
        }
    }

    /**
     * Returns to the welcome screen in a new task.
     */
    private void startLogin() {
        Logger.print(TAG_CLASS, "startLogin");

        Intent i = new Intent(NewUserP2Screen.this, WelcomeScreen.class);
        // The welcome screen starts in a fresh task and the current back stack is cleared, so Back
        // cannot return to this form.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
    
    /**
     * broadcast to receive events from the system and comprehension controls on
     * this screen
     */
    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            
            String action = intent.getAction();
            
            Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
            
            // The open menu is dismissed first, and then the chosen item is read from the
            // serialized extra.
            if (action.equals("com.meldetec.action.SPINNER_CHANGE")) {
                
                mAlertDialog.dismiss();
                
                _SpinnerItem item = (_SpinnerItem) intent.getExtras().getSerializable("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");
                
                switch (item.mType) {
                
                    case CAMERA:
                        // Position 0 starts the camera only if some app can handle the capture
                        // intent; if none can, nothing happens. Any other position opens the
                        // gallery.
                        if (item.mPosition == 0) {
                            Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (newIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(newIntent, 2);
                            }
                        } else {
                            Intent mediaIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(mediaIntent, RESULT_LOAD_IMAGE);
                        }
                        break;
                    
                    case LANGUAGE:
                        
                        // Only the button text and its accessibility description change here; the
                        // selection marks are recalculated in onResume from the stored language,
                        // which saveData derives from this text.
                        mLanguage.setText(item.mText);
                        mLanguage.setContentDescription(mLanguage.getText().toString() + " " + getString(R.string.combo_string));
                        
                        break;
                    
                    default:
                        break;
                
                }
                
            } else if (action.equals("com.meldetec.action.BLOCK_USER")) {
                // A BLOCK_USER broadcast sends the user back to the welcome screen and ends this
                // activity.
                startLogin();
            } else if (action.equals("com.meldetec.action.BACK_PRESSED")) {
                // A BACK_PRESSED broadcast stores the whole form, the photo included.
                saveData(true);
            }
        }
    };
    
    /** Add filtered actions to BroadcastReceiver */
    private final IntentFilter mFilter = new IntentFilter() {
        {
            // Priority 1 places this receiver ahead of priority-0 receivers when a matching
            // broadcast is delivered in order.
            setPriority(1);
            addAction("com.meldetec.action.SPINNER_CHANGE");
            addAction("com.meldetec.action.BLOCK_USER");
            addAction("com.meldetec.action.BACK_PRESSED");
        }
    };

    /**
     * Runs on the UI thread after an OK-with-SMS-failure response. It opens phone validation in a
     * new task that clears the back stack, passing the decrypted document ID and phone and the
     * unencrypted password, and then dismisses the loading dialog.
     */
    private void uiResponseOKSmsFail() {

        Logger.print(TAG_CLASS, "startLogin");

        Intent i = new Intent(NewUserP2Screen.this, ValidatePhoneScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        _UserData userData = _UserData.getInstance();
        i.putExtra("com.meldetec.intent.extra.GET_NUMBER", true);
        i.putExtra("com.meldetec.intent.extra.VALIDATE_SCREEN", true);
        i.putExtra("com.meldetec.intent.extra.USER", decryptAES(userData.documentID));
        i.putExtra("com.meldetec.intent.extra.PASSWORD", userData.passClear);
        i.putExtra("com.meldetec.intent.extra.PHONE", decryptAES(userData.phone));

        startActivity(i);

        mAlertDialog.dismiss();
    }

    /**
     * A non-null response shows the server's decrypted code and message, using the BLOCK_USER
     * alert type when the user is blocked. A null response means no answer arrived, and the
     * message then depends on whether a network connection exists.
     */
    private void uiResponseFail(BasicResponse response) {
        if (response != null) {

            if (response.isBlockUser()) {
                mAlertDialog.show(
                        getResources().getString(R.string.infodialog_title_string),
                        decryptAES(response.codMessage) + " - " + response.getMessage(),
                        AlertDialog.AlertType.BLOCK_USER);
            } else {
                mAlertDialog.show(
                        getResources().getString(R.string.warning_string),
                        decryptAES(response.codMessage) + " - " + response.getMessage());
            }

            Logger.print(TAG_CLASS, "Fail sendNewUserRequest : " + decryptAES(response.codMessage));

        } else {

            Logger.print(TAG_CLASS, "Fail sendNewUserRequest (local)");

            // With a connection, the failure is shown as a system error; without one, the
            // connection message is shown instead.
            if (NetworkUtils.haveNetworkConnection(NewUserP2Screen.this)) {
                mAlertDialog.show(getResources().getString(R.string.warning_string), getResources().getString(R.string.system_alert10));
            } else {
                mAlertDialog.show(getResources().getString(R.string.warning_string), getResources().getString(R.string.system_alert1));
            }
        }
    }
    
}
