/*
 * Shows the signed-in user's profile for editing, loads it from the server and sends the changes
 * back. onCreate binds the form, fills the choice lists and starts a worker thread that calls
 * GET_PROFILE; the result is written into the views on the UI thread, and the identity and phone
 * fields are then locked. Each choice button opens a spinner menu in mAlertDialog, and the picked
 * item comes back as a SPINNER_CHANGE broadcast to mListener, which is registered only between
 * onResume and onPause. The Send button starts mCounterSendUpdateProfile, whose onFinish validates
 * the form and posts MODIFY_PROFILE from a second worker thread. onActivityResult puts a camera or
 * gallery picture into mImage so that request can carry it.
 */
package com.meldetec.ui.more_options.user_profile;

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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.ui.HelpScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.BasicRequest;
import com.meldetec.web_service.request.NewUserRequest;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.web_service.response.DataUserResponse;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.customview.R;

public class UserProfileScreen extends BaseActivity {

    /**
     * Tag passed to every Logger.print call in this screen.
     */
    static final String TAG_CLASS = UserProfileScreen.class.getSimpleName();

    /**
     * Set to this in onCreate and used as the Context for dialogs, requests, the receiver and
     * preferences, including from the worker threads.
     */
    Activity mActivity;
	Button mSpinnerDocumentType;
	EditText mIdDocument;
    EditText mName;
    EditText mSecondName;
    EditText mPassword;
    private EditText mRememberPassword;
    EditText mEmail;
    EditText mAddress;
    Button mLanguage;
	private ImageButton mCamera;
    Button mCountryCode;
    EditText mPhone;
    Button mOwnership;
    EditText mComment;
    CheckBox mDiscapacidad;
    Button mBloodType;
    EditText mOtherInfo;
    private Button mSend;
	ImageView mImage;
	/**
	 * Last picture produced by onActivityResult. It keeps its value between results, so a camera
	 * result with no extras leaves the earlier picture in it.
	 */
	private Bitmap mBitmap;
    AlertDialog mAlertDialog;
	/**
	 * False right after the profile loads and true once onActivityResult has shown a new picture.
	 * The update request uses it to choose between re-encoding the bitmap in mImage and resending
	 * mPhoto.
	 */
	boolean mPhotoModify = false;
	/**
	 * Photo string from GET_PROFILE exactly as the server sent it, so an untouched photo goes back
	 * in the same form without being decoded and encoded again.
	 */
	String mPhoto;
	private Header mHeader;
	private Button mHelp;
    /**
     * One timestamp shared by every button listener, so a tap on any button blocks taps on all the
     * other buttons for Constant.CLICK_TIME milliseconds, not only repeat taps on the same one.
     */
    long mLastClickTime = 0;

	/**
	 * Items for the choice menus. Each _SpinnerItem carries its menu type, which mListener uses to
	 * send the chosen text to the right button. The language, ownership and blood type lists also
	 * get their mSelected flags set from the loaded profile.
	 */
	List<_SpinnerItem> mLanguageList = new ArrayList<_SpinnerItem>();
	List<_SpinnerItem> mOwnershipList = new ArrayList<_SpinnerItem>();
	List<_SpinnerItem> mBloodTypeList = new ArrayList<_SpinnerItem>();
    List<_SpinnerItem> mCountryCodeList = new ArrayList<_SpinnerItem>();
	List<_SpinnerItem> mCameraList = new ArrayList<_SpinnerItem>();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreateView");
        setContentView(R.layout.user_register_int);
		super.onCreate(savedInstanceState);
        mActivity = this;
        mAlertDialog = new AlertDialog(mActivity);

		// The shared header is made visible with a back control and the profile title.
		mHeader = (Header) findViewById(R.id.header);
		mHeader.setVisibility(View.VISIBLE);
		mHeader.showBack();

		mHeader.setTitle(getResources().getString(R.string.ProfileUser));

		mSpinnerDocumentType = (Button) findViewById(R.id.spinnerDocumentType);
		mIdDocument = (EditText) findViewById(R.id.id_document);
		mName = (EditText) findViewById(R.id.name);
		mSecondName = (EditText) findViewById(R.id.secondName);
        mPassword = (EditText) findViewById(R.id.password);
        mRememberPassword = (EditText) findViewById(R.id.remember_password);
		mEmail = (EditText) findViewById(R.id.email_address);
        mAddress = (EditText) findViewById(R.id.dir);
		mLanguage = (Button) findViewById(R.id.spinnerLanguage);
		mCamera = (ImageButton) findViewById(R.id.adjunto);
        mCountryCode = (Button) findViewById(R.id.spinnerCountryCode);
		mPhone = (EditText) findViewById(R.id.phone);
        mOwnership = (Button) findViewById(R.id.spinnerTitularidad);
        mComment = (EditText) findViewById(R.id.comment);
        mDiscapacidad = (CheckBox) findViewById(R.id.discapacidad);
        mBloodType = (Button) findViewById(R.id.grupoSanguineo);
        mOtherInfo = (EditText) findViewById(R.id.other_info);
        mSend = (Button) findViewById(R.id.send);
        mHelp = (Button) findViewById(R.id.help_user_register);

        mImage = (ImageView) findViewById(R.id.image);

        // Both labels get the not-mandatory text. An empty password field is accepted by the
        // checks in onFinish and leaves request.password unset.
        TextView labelPass = (TextView) findViewById(R.id.textViewPasswordMandatory);
        labelPass.setText(getResources().getString(R.string.lblPasswordNoMandatory).toString());
        TextView labelEmail = (TextView) findViewById(R.id.textViewEmailRequired);
        labelEmail.setText(getResources().getString(R.string.lblEmailNoMandatory).toString());

        // Posting the scroll defers it until the view is attached and laid out, so the form opens
        // at its top.
        final ScrollView mScrollView = (ScrollView) findViewById(R.id.scroll);
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });

        // The send button is relabelled with the edit text because this screen updates an existing
        // profile.
        mSend.setText(getResources().getString(R.string.btnEdit));

		// Every language except NO_VALUE becomes an item whose mId is the enum's code. The loaded
		// profile's getSimLanguage() is compared with that id to mark the current choice.
		if (mLanguageList.isEmpty()) {
			for (Enums.Languages item : Arrays.asList(Enums.Languages.values())) {
				if (item != Enums.Languages.NO_VALUE) {
					mLanguageList.add(new _SpinnerItem(item.code, item.getText(mActivity), _SpinnerItem.SpinnerType.LANGUAGE));
				}
			}
		}

		// Ownership items follow the same rule: NO_VALUE is left out and the enum code is the item
		// id, which is matched against citizen.getOwnership().
		if(mOwnershipList.isEmpty()) {
			for (Enums.Titularidad item : Arrays.asList(Enums.Titularidad.values())) {
				if (item != Enums.Titularidad.NO_VALUE) {
					mOwnershipList.add(new _SpinnerItem(item.code, item.getText(mActivity), _SpinnerItem.SpinnerType.OWNERSHIP));
				}
			}
		}

        // Country code items use the enum's id rather than a code, and the update request also
        // sends countryC.id.
        for(Enums.CountryCode item : Arrays.asList(Enums.CountryCode.values())) {
            if(item != Enums.CountryCode.NO_VALUE) {
                mCountryCodeList.add(new _SpinnerItem(item.id, item.getText(mActivity), _SpinnerItem.SpinnerType.COUNTRY_CODE));
            }
        }

		// Blood type items use the enum code as id, which is matched against
		// citizen.getSimBloodType() when the profile loads.
		if(mBloodTypeList.isEmpty()) {
			for (Enums.BloodType item : Arrays.asList(Enums.BloodType.values())) {
				if (item != Enums.BloodType.NO_VALUE) {
					mBloodTypeList.add(new _SpinnerItem(item.code, item.getText(mActivity), _SpinnerItem.SpinnerType.BLOOD_TYPE));
				}
			}
		}

		// Picture-source items come from the pictureType string array, with the array index as the
		// id string ("0", "1", ...). mListener opens the camera for an item at position 0 and the
		// gallery for any other position.
		if (mCameraList.isEmpty()) {

			int i = 0;
			for (String item : Arrays.asList(getResources().getStringArray(R.array.pictureType))) {
				mCameraList.add(new _SpinnerItem(String.valueOf(i), item, _SpinnerItem.SpinnerType.CAMERA));
				i++;
			}
		}

        // Each listener first compares the time since the last accepted tap with
        // Constant.CLICK_TIME and returns early if it is shorter. With a window of w ms, a tap at
        // time t is accepted, a tap at t + w - 1 is ignored and a tap at t + w passes, because the
        // test is strictly less than.
        mLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Logger.print(TAG_CLASS, "click in mLanguage");
                    // The menu only shows the list. The choice arrives later through mListener as
                    // a SPINNER_CHANGE broadcast, which sets the button text.
                    mAlertDialog.showSpinnerMenu(getResources().getString(R.string.MyLanguageLabel), mLanguageList, false);
                }
            });

        mBloodType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Logger.print(TAG_CLASS, "click in mBloodType");
                // The blood type menu is opened with the third argument true, as is the
                // picture-source menu; the other menus pass false.
                mAlertDialog.showSpinnerMenu(getResources().getString(R.string.choose_blood_type_window_title), mBloodTypeList,
                        true);
            }
        });

        mOwnership.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Logger.print(TAG_CLASS, "click in mOwnership");
                mAlertDialog.showSpinnerMenu(getResources().getString(R.string.choose_ownership_window_title), mOwnershipList, false);
            }
        });

		mCountryCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Logger.print(TAG_CLASS, "click in mCountryCode");
                mAlertDialog.showSpinnerMenu(getResources().getString(R.string.country_code_spinner), mCountryCodeList, false);
			}
		});

		// The attachment button and the photo view below both open the same picture-source menu,
		// so a shown photo can be replaced by tapping it.
		mCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

				Logger.print(TAG_CLASS, "click in mCamera");
				mAlertDialog.showSpinnerMenu(getResources().getString(R.string.TypeImage), mCameraList, true);
			}
		});

		mImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

				Logger.print(TAG_CLASS, "click in mImage");
				mAlertDialog.showSpinnerMenu(getResources().getString(R.string.TypeImage), mCameraList, true);
			}
		});

        mHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Logger.print(TAG_CLASS, "click in mSend");
                // Opens the help screen with a slide-in animation. This screen stays on the back
                // stack underneath it.
                Intent intent = new Intent(UserProfileScreen.this, HelpScreen.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

				Logger.print(TAG_CLASS, "click in mSend");
                // Hide the soft keyboard before validating and sending
                mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = mActivity.getCurrentFocus();
                if(view != null) {
                    view.clearFocus();
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Validation is not run here. The timer's onFinish runs it about 350 ms later on
                // the UI thread.
                mCounterSendUpdateProfile.start();
			}
		});

		// GET_PROFILE request. The loading dialog opened next is closed by hideLoading only at the
		// end of the success path, and replaced by an alert on failure.
		Logger.print(TAG_CLASS, "sendGetProfileRequest");

		showLoading();
		// Both fields are encrypted with Encrypt.ecryptAES before sending. The language is the
		// app's current language, mapped from its ISO code to the Languages code, and the
		// enrollment comes from Preferences.
		final BasicRequest request = new BasicRequest();
		request.language = Encrypt
				.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
		request.enrollment = Encrypt.ecryptAES(Preferences
				.getInstance(mActivity).getEnrollment());
		// The network call runs off the UI thread. Every view change it causes is posted back with
		// runOnUiThread, because Android views may only be touched on the UI thread.
		new Thread(new Runnable() {
			public void run() {

                // Gives the worker thread a Looper, so anything called on this thread that
                // requires one can run.
                Looper.prepare();

				final DataUserResponse dataUserResponse;

				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

				try {
					// The generic connection's result is cast to DataUserResponse. A null result
					// is treated further down as a local failure.
					dataUserResponse = (DataUserResponse) con.executeHttps(
							request, mActivity,
							WebServices.Service.GET_PROFILE);
				} catch (CertificateException e) {
					// A certificate failure is only logged. The thread ends without any dialog and
					// without calling hideLoading.
					Logger.print(Logger.Type.ERROR, TAG_CLASS,
							"Error: sendGetProfileRequest: " + e.toString());
					return;
				}
				// A response flagged by isResponseSecondRequest skips both branches, so nothing is
				// shown from this thread for it. A null response falls through to the failure
				// branch.
				if(dataUserResponse == null || !dataUserResponse.isResponseSecondRequest()){
					if (dataUserResponse != null && dataUserResponse.isResponseOk()) {

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								Logger.print(TAG_CLASS, "sendGetProfileRequest OK");

								// Success path: every field of the form is filled from the citizen
								// record.
								final DataUserResponse.RestResultSimCitizen citizen = dataUserResponse.citizen;

								Logger.print(TAG_CLASS, "loadProfileData : " + citizen.getNumIdentity());

								// Reset so that a freshly loaded profile resends the server photo
								// unless the user picks a new one.
								mPhotoModify = false;

								// The buttons show the localized text of the enum found by id.
								// Validation and the update request later map that text back with
								// from(mActivity, text), so the button text is what carries the
								// choice.
								mSpinnerDocumentType.setText(Enums.DocumentType
										.fromByID(citizen.getSimTypeDocumentIdentity()).getText(mActivity));

								mIdDocument.setText(citizen.getNumIdentity());

                                mName.setText(citizen.getName());

								mSecondName.setText(citizen.getSecondName());
								mEmail.setText(citizen.getEmail());
                                // A null address or comment is shown as an empty field instead of
                                // passing null to setText.
                                mAddress.setText(citizen.getAddress() != null ? citizen.getAddress() : "");

                                mLanguage.setText(Enums.Languages.fromByID(citizen.getSimLanguage()).getText(mActivity));

                                // Only the dialing prefix part "(...)" of the country text is shown
                                mCountryCode.setText(Enums.CountryCode.fromByID(citizen.getSimPhoneCountryCode())
                                        .getText(mActivity).split("\\)")[0] + ")");
                                mPhone.setText(citizen.getPhone());

                                mOwnership.setText(Enums.Titularidad.fromByID(citizen.getOwnership()).getText(mActivity));

                                mComment.setText(citizen.getComment() != null ? citizen.getComment() : "");
                                // A null disability value leaves the box unchecked. Otherwise it
                                // is checked only for the exact string "true", while the update
                                // request sends "1" or "0".
                                if(citizen.getDisability() == null){
                                    mDiscapacidad.setChecked(false);
                                }else {
                                    mDiscapacidad.setChecked(citizen.getDisability().equals("true"));
                                }

                                // An empty or null text for the stored blood type is replaced by
                                // the not-specified string, so the button never ends up blank.
                                String bloodType = Enums.BloodType.fromByID(citizen.getSimBloodType()).getText(mActivity);

                                if (!"".equals(bloodType) && bloodType != null) {
                                    mBloodType.setText(bloodType);
                                } else {
                                    mBloodType.setText(getString(R.string.blood_type_not_specified));
                                }

                                mOtherInfo.setText(citizen.getOtherInfo());

								// The raw photo string is kept for resending. If base64ToBitmap
								// returns null, mImage keeps whatever the layout gave it.
								mPhoto = citizen.getPhoto();
								Bitmap bitmap = Utils.base64ToBitmap(mActivity,
										citizen.getPhoto(), false);
								if (bitmap != null) {
									mImage.setImageBitmap(bitmap);
									mImage.setVisibility(View.VISIBLE);
								}

								// The document type, ID number, country code and phone can no
								// longer be edited, but their values are still read and sent in
								// the update request.
								mPhone.setEnabled(false);
								mSpinnerDocumentType.setEnabled(false);
								mIdDocument.setEnabled(false);
                                mCountryCode.setEnabled(false);

								// Marks the item whose mId equals the server's ownership id and
								// clears all others, so the menu opens with the current value
								// selected. The language and blood type loops below do the same.
								// The document type and country code lists are not marked.
								for (int i = 0; i < mOwnershipList.size(); i++) {
									if (mOwnershipList.get(i).mId
											.equals(citizen.getOwnership())) {
										mOwnershipList.get(i).mSelected = true;
									} else {
										mOwnershipList.get(i).mSelected = false;
									}
								}

								for (int i = 0; i < mLanguageList.size(); i++) {
									if (mLanguageList.get(i).mId
											.equals(citizen.getSimLanguage())) {
										mLanguageList.get(i).mSelected = true;
									} else {
										mLanguageList.get(i).mSelected = false;
									}
								}

								for (int i = 0; i < mBloodTypeList.size(); i++) {
									if (mBloodTypeList.get(i).mId
											.equals(citizen.getSimBloodType())) {
										mBloodTypeList.get(i).mSelected = true;
									} else {
										mBloodTypeList.get(i).mSelected = false;
									}
								}

								// Must run after the texts are set, because the descriptions are
								// built from the button texts. hideLoading comes last and closes
								// the loading dialog opened before the request.
								setContentDescription();
								hideLoading();
							}
						});
					} else {
						// Failure path, which handles both a server error response and a null
						// response.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (dataUserResponse != null) {
									// A blocked user gets an Attention dialog of type BLOCK_USER
									// and any other server error gets an Error dialog of type TAB.
									// Both show the decrypted codMessage, then " - ", then
									// getMessage().
									if (dataUserResponse.isBlockUser()) {
										mAlertDialog.show(getResources()
														.getString(R.string.Attention),
												Encrypt.decryptAES(dataUserResponse.codMessage)
														+ " - "
														+ dataUserResponse
														.getMessage(),
												AlertDialog.AlertType.BLOCK_USER);
									} else {
										mAlertDialog.show(getResources()
														.getString(R.string.Error),
												Encrypt.decryptAES(dataUserResponse.codMessage)
														+ " - "
														+ dataUserResponse
														.getMessage(),
												AlertDialog.AlertType.TAB);
									}
									Logger.print(
											TAG_CLASS,
											"Fail sendGetProfileRequest : "
													+ Encrypt
													.decryptAES(dataUserResponse.codMessage));
								} else {
									// A null response is reported as a server error when a network
									// connection exists, and as no Internet connection when it
									// does not.
									Logger.print(TAG_CLASS,
											"Fail sendGetProfileRequest (local)");
									if (NetworkUtils.haveNetworkConnection(mActivity)) {
										mAlertDialog.show(getResources()
												.getString(R.string.Error),
												getResources()
														.getString(
																R.string.alert_msg_request_server_error),
												AlertDialog.AlertType.TAB);
									} else {
										mAlertDialog.show(getResources()
												.getString(R.string.Error),
												getResources()
														.getString(
																R.string.NoInternetConnection),
												AlertDialog.AlertType.TAB);
									}
								}
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Delays validation by 350 ms after a Send tap. The timer is created as a field while the
	 * activity is built on the main thread, so onFinish runs on the main thread and may touch
	 * views directly. Calling start() while it is running restarts the countdown.
	 */
	CountDownTimer mCounterSendUpdateProfile = new CountDownTimer(
			350, Long.MAX_VALUE) {

		// With an interval of Long.MAX_VALUE only the final callback matters, and this tick
		// handler does nothing.
		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {

			// The loading dialog is shown before the checks. The failure alerts below use the same
			// mAlertDialog.
			showLoading();

            Logger.print(TAG_CLASS, "checkFields");

			// The checks form one else-if chain: only the first failing check shows its message
			// and clears valid. The order is document type, ID number, name, surname, password,
			// repeated password, email, language, phone and ownership.
			boolean valid = true;

			// DocumentType.from maps the button text back to an enum. NO_VALUE means the text
			// matches no document type.
			if (Enums.DocumentType.from(mActivity, mSpinnerDocumentType.getText().toString()) == Enums.DocumentType.NO_VALUE) {
				mAlertDialog.show(getResources().getString(R.string.Error)
								.toString(),
                        getResources().getString(R.string.Select_Tipo_Documentos)
								.toString());
                Logger.print(TAG_CLASS, "fail type document");
				valid = false;
			} else if ( Enums.DocumentType.from(mActivity, mSpinnerDocumentType.getText().toString()) != Enums.DocumentType.PASSPORT &&
					!Utils.isNifNie(mIdDocument.getText().toString().trim()) ) {
				mAlertDialog
						.show(getResources().getString(R.string.Error)
										.toString(),
                                getResources()
										.getString(R.string.Rellenar_NDocumento)
										.toString());
                Logger.print(TAG_CLASS, "fail id document");
				valid = false;
            } else if (Enums.DocumentType.from(mActivity, mSpinnerDocumentType.getText().toString()) == Enums.DocumentType.PASSPORT && "".equals(mIdDocument.getText().toString().trim())) {
                mAlertDialog
                        .show(getResources().getString(R.string.Error)
                                        .toString(),
                                getResources()
                                        .getString(R.string.fill_id_document_passport)
                                        .toString());
                Logger.print(TAG_CLASS, "fail id document");
                valid = false;
            } else if ("".equals(mName.getText().toString().trim())) {
				mAlertDialog
						.show(getResources().getString(R.string.Error)
										.toString(),
                            getResources()
										.getString(R.string.Rellenar_Nombre)
										.toString());
                Logger.print(TAG_CLASS, "fail name");
				valid = false;
            } else if (Utils.checkName(mName.getText().toString().trim()) ) {
                mAlertDialog.dismiss();
                mAlertDialog
                        .show(getResources().getString(R.string.Error)
                                        .toString(),
                                getResources()
                                        .getString(R.string.Cadena_Invalida)
                                        .toString());
                Logger.print(TAG_CLASS, "Fail name");
                valid = false;
            }
            else if ("".equals(mSecondName.getText().toString().trim())) {
                mAlertDialog
                        .show(getResources().getString(R.string.Error)
                                        .toString(),
                                getResources()
                                        .getString(R.string.ApellidosLabel)
                                        .toString());
                Logger.print(TAG_CLASS, "fail second name");
				valid = false;
            } else if (Utils.checkName(mSecondName.getText().toString().trim()) ) {
                mAlertDialog.dismiss();
                mAlertDialog
                        .show(getResources().getString(R.string.Error)
                                        .toString(),
                                getResources()
                                        .getString(R.string.newuser_alert2a_string)
                                        .toString());
                Logger.print(TAG_CLASS, "Fail second name");
                valid = false;
            } else if (!"".equals(mPassword.getText().toString())
					&& (!Utils.checkPassword(mPassword.getText().toString().trim())
					|| mPassword.getText().toString().trim()
					.equals(mIdDocument.getText().toString().trim())) ) {
				mAlertDialog.show(getResources().getString(R.string.Error).toString(),
                        getResources().getString(R.string.Longitud_Password_Incorrecta).toString());
				Logger.print(TAG_CLASS, "fail password");
				valid = false;
            } else if (!mRememberPassword.getText().toString().trim().equals(mPassword.getText().toString().trim())) {
				mAlertDialog.show(getResources().getString(R.string.Error)
								.toString(),
                        getResources().getString(R.string.Password_No_Coincide)
								.toString());
                Logger.print(TAG_CLASS, "fail remember password");
				valid = false;
			} else if (!Utils.checkEmail(mEmail.getText().toString().trim())) {
				mAlertDialog
						.show(getResources().getString(R.string.Error)
										.toString(),
                                getResources()
										.getString(R.string.Rellenar_Correo)
										.toString());
                Logger.print(TAG_CLASS, "fail email");
				valid = false;
            } else if (Enums.Languages.from(mActivity, mLanguage.getText().toString()) == Enums.Languages.NO_VALUE) {
				mAlertDialog
						.show(getResources().getString(R.string.Error)
										.toString(),
                                getResources()
										.getString(R.string.Seleccionar_Idioma)
										.toString());
                Logger.print(TAG_CLASS, "fail language");
				valid = false;
			} else if ("".equals(mPhone.getText().toString().trim())) {
				mAlertDialog.show(
						getResources().getString(R.string.Error).toString(),
                        getResources().getString(R.string.Rellenar_Telefono)
								.toString());
                Logger.print(TAG_CLASS, "fail phone");
				valid = false;
            } else if (Enums.Titularidad.from(mActivity, mOwnership.getText().toString()) == Enums.Titularidad.NO_VALUE) {
                mAlertDialog
                        .show(getResources().getString(R.string.Error)
                                        .toString(),
								getResources()
										.getString(R.string.Seleccionar_Titularidad)
										.toString());
                Logger.print(TAG_CLASS, "fail ownership");
                valid = false;
            }

			if (valid) {
				// Session.canSendRequest decides whether MODIFY_PROFILE may be sent. When it
				// refuses, no request is made and this method shows nothing more.
				if (Session.getInstance(mActivity).canSendRequest(
						WebServices.Service.MODIFY_PROFILE)) {

                    // There are three cases: a drawable whose bitmap is null gets the NoPhoto
                    // alert, a drawable with a bitmap is sent below, and no drawable at all is
                    // sent by the else branch. The cast assumes the drawable is a BitmapDrawable.
                    if(mImage.getDrawable() != null) {
                        if (((BitmapDrawable) mImage.getDrawable()).getBitmap() == null) {
                            hideLoading();
                            mAlertDialog.show(
                                    getResources().getString(R.string.Attention),
                                    getResources().getString(R.string.NoPhoto));
                            Logger.print(TAG_CLASS, "image fail");
                        } else {

                            Logger.print(TAG_CLASS, "sendUpdateProfileRequest");

                            final NewUserRequest request = new NewUserRequest();

                            // Builds and posts the update on a worker thread. Results come back
                            // through runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    Looper.prepare();

                                    // Each text field is trimmed and encrypted with
                                    // Encrypt.ecryptAES before it is placed in the request.
                                    request.secondName = Encrypt.ecryptAES(mSecondName.getText().toString().trim());

                                    String dir = mAddress.getText().toString();
                                    if (dir == null) {
                                        dir = "";
                                    }
                                    request.address = Encrypt.ecryptAES(dir.trim());

                                    // The checkbox is sent as "1" or "0", not as the "true" string
                                    // that the load path reads.
                                    String discapacidad;
                                    if(mDiscapacidad.isChecked()){
                                        discapacidad = "1";
                                    }else {
                                        discapacidad = "0";
                                    }

                                    request.disability = Encrypt.ecryptAES(discapacidad);

                                    request.email = Encrypt.ecryptAES(mEmail.getText().toString().trim());
                                    // A new picture is re-encoded from mImage. Otherwise the
                                    // original server string in mPhoto is sent unchanged.
                                    if (mPhotoModify) {

                                        if(mImage.getDrawable() != null) {
                                            Bitmap compressedBitmap = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
                                            // A picture wider or taller than 500 px is cut to an
                                            // eighth on both sides with integer division:
                                            // 1600x1200 becomes 200x150 and 600x400 becomes 75x50.
                                            // Smaller pictures are copied at the same size.
                                            if (compressedBitmap.getHeight() > 500 || compressedBitmap.getWidth() > 500) {

                                                compressedBitmap = Bitmap.createScaledBitmap(compressedBitmap, compressedBitmap.getWidth() / 8,
                                                        compressedBitmap.getHeight() / 8, true);

                                            } else {

                                                compressedBitmap = Bitmap.createScaledBitmap(compressedBitmap, compressedBitmap.getWidth(),
                                                        compressedBitmap.getHeight(), true);
                                            }
                                            // The photo is base64 text from Utils.bitmapToBase64
                                            // and is not passed through ecryptAES, unlike the text
                                            // fields.
                                            request.photo = Utils
                                                    .bitmapToBase64(compressedBitmap);
                                        }
                                    } else {
                                        request.photo = mPhoto;
                                    }
                                    request.name = Encrypt.ecryptAES(mName.getText().toString().trim());

                                    request.numIdentity = Encrypt.ecryptAES(mIdDocument.getText().toString().trim());
                                    String dato = mOtherInfo.getText().toString();
                                    if (dato == null) {
                                        dato = "";
                                    }

                                    request.otherInfo = Encrypt.ecryptAES(dato.trim());

                                    // The password is set only when the field is non-empty, using
                                    // Encrypt.ecryptMD5 instead of ecryptAES. A blank field leaves
                                    // request.password unset.
                                    if (mPassword.getText() != null
                                            && !"".equals(mPassword.getText().toString())) {
                                        request.password = Encrypt.ecryptMD5(mPassword.getText().toString());
                                    }

                                    // Blood type, language, country code, document type and
                                    // ownership are recovered from the button texts through the
                                    // enums' from methods. Their code, or id for the country code,
                                    // is then encrypted.
                                    Enums.BloodType grupoSanguineo = Enums.BloodType.from(mActivity, mBloodType.getText().toString());
                                    request.simBloodType = Encrypt.ecryptAES(grupoSanguineo.code);
                                    Enums.Languages language = Enums.Languages.from(mActivity, mLanguage.getText().toString());
                                    request.simLanguage = Encrypt.ecryptAES(language.code);
                                    Enums.CountryCode countryC = Enums.CountryCode.from(mActivity, mCountryCode.getText().toString());
                                    request.simPhoneCountryCode = Encrypt
                                            .ecryptAES(countryC.id);

                                    Enums.DocumentType documentT = Enums.DocumentType.from(mActivity, mSpinnerDocumentType.getText().toString());
                                    request.simTypeDocumentIdentity = Encrypt.ecryptAES(documentT.code);
                                    request.comment = Encrypt.ecryptAES(mComment.getText().toString().trim());


                                    Enums.Titularidad titularidadT = Enums.Titularidad.from(mActivity, mOwnership.getText().toString());
                                    request.ownership = Encrypt.ecryptAES(titularidadT.code);
                                    request.phone = Encrypt.ecryptAES(mPhone.getText().toString().trim());

                                    // The response is handled like the GET_PROFILE one: a
                                    // certificate error is only logged, and a second-request
                                    // response is ignored.
                                    final BasicResponse basicResponse;

                                    HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

                                    try {
                                        basicResponse = con
                                                .executeHttps(
                                                        request,
                                                        mActivity,
                                                        WebServices.Service.MODIFY_PROFILE);
                                    } catch (CertificateException e) {
                                        Logger.print(
                                                Logger.Type.ERROR,
                                                TAG_CLASS,
                                                "Error: sendUpdateProfileRequest: "
                                                        + e.toString());
                                        return;
                                    }
                                    if(basicResponse == null || !basicResponse.isResponseSecondRequest()){
                                        if (basicResponse != null && basicResponse.isResponseOk()) {
                                            // Success closes the loading dialog and shows the
                                            // confirmation alert. The form keeps the values the
                                            // user entered.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideLoading();
                                                    mAlertDialog
                                                            .show(getResources()
                                                                            .getString(
                                                                                    R.string.Attention),
                                                                    getResources()
                                                                            .getString(
                                                                                    R.string.User_Modificado_Correctamente));
                                                    Logger.print(TAG_CLASS,
                                                            "sendUpdateProfileRequest OK");
                                                }
                                            });
                                        } else {
                                            // Failure closes the loading dialog first and then
                                            // chooses the message as in the load path. These Error
                                            // alerts use the dialog's default type instead of TAB.
                                            mActivity
                                                    .runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoading();
                                                            if (basicResponse != null) {
                                                                if (basicResponse
                                                                        .isBlockUser()) {
                                                                    mAlertDialog
                                                                            .show(getResources()
                                                                                            .getString(
                                                                                                    R.string.Attention),
                                                                                    Encrypt
                                                                                            .decryptAES(basicResponse.codMessage)
                                                                                            + " - "
                                                                                            + basicResponse
                                                                                            .getMessage(),
                                                                                    AlertDialog.AlertType.BLOCK_USER);
                                                                } else {
                                                                    mAlertDialog
                                                                            .show(getResources()
                                                                                            .getString(
                                                                                                    R.string.Error),
                                                                                    Encrypt
                                                                                            .decryptAES(basicResponse.codMessage)
                                                                                            + " - "
                                                                                            + basicResponse
                                                                                            .getMessage());
                                                                }
                                                                Logger.print(
                                                                        TAG_CLASS,
                                                                        "Fail sendUpdateProfileRequest : "
                                                                                + Encrypt
                                                                                .decryptAES(basicResponse.codMessage));
                                                            } else {
                                                                Logger.print(
                                                                        TAG_CLASS,
                                                                        "Fail sendUpdateProfileRequest (local)");

                                                                if (NetworkUtils.haveNetworkConnection(mActivity)) {
                                                                    mAlertDialog
                                                                            .show(getResources()
                                                                                            .getString(
                                                                                                    R.string.Error),
                                                                                    getResources()
                                                                                            .getString(
                                                                                                    R.string.alert_msg_request_server_error));
                                                                } else {
                                                                    mAlertDialog
                                                                            .show(getResources()
                                                                                            .getString(
                                                                                                    R.string.Error),
                                                                                    getResources()
                                                                                            .getString(
                                                                                                    R.string.NoInternetConnection));
                                                                }
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                    else {

                        // The branch with no drawable in mImage builds the request with the same
                        // steps. mPhotoModify becomes true only after onActivityResult has set a
                        // bitmap into mImage, so here it normally stays false and mPhoto is
                        // resent.
                        Logger.print(TAG_CLASS, "sendUpdateProfileRequest");

                        final NewUserRequest request = new NewUserRequest();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Looper for this worker thread, as in the other request threads.
                                Looper.prepare();

                                request.secondName = Encrypt.ecryptAES(mSecondName.getText().toString().trim());

                                String dir = mAddress.getText().toString();
                                if (dir == null) {
                                    dir = "";
                                }
                                request.address = Encrypt.ecryptAES(dir.trim());

                                String discapacidad;
                                if(mDiscapacidad.isChecked()){
                                    discapacidad = "1";
                                }else {
                                    discapacidad = "0";
                                }

                                request.disability = Encrypt.ecryptAES(discapacidad);

                                request.email = Encrypt.ecryptAES(mEmail.getText().toString().trim());
                                // Same photo rule as the branch above: re-encode only after a new
                                // picture, otherwise resend mPhoto.
                                if (mPhotoModify) {

                                    if(mImage.getDrawable() != null) {
                                        Bitmap compressedBitmap = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
                                        if (compressedBitmap.getHeight() > 500 || compressedBitmap.getWidth() > 500) {

                                            compressedBitmap = Bitmap.createScaledBitmap(compressedBitmap, compressedBitmap.getWidth() / 8,
                                                    compressedBitmap.getHeight() / 8, true);

                                        } else {

                                            compressedBitmap = Bitmap.createScaledBitmap(compressedBitmap, compressedBitmap.getWidth(),
                                                    compressedBitmap.getHeight(), true);
                                        }
                                        request.photo = Utils
                                                .bitmapToBase64(compressedBitmap);
                                    }
                                } else {
                                    request.photo = mPhoto;
                                }
                                request.name = Encrypt.ecryptAES(mName.getText().toString().trim());

                                request.numIdentity = Encrypt.ecryptAES(mIdDocument.getText().toString().trim());
                                String dato = mOtherInfo.getText().toString();
                                if (dato == null) {
                                    dato = "";
                                }

                                request.otherInfo = Encrypt.ecryptAES(dato.trim());

                                // Same password rule: it is sent only when the field is non-empty.
                                if (mPassword.getText() != null
                                        && !"".equals(mPassword.getText().toString())) {
                                    request.password = Encrypt.ecryptMD5(mPassword.getText().toString());
                                }

                                Enums.BloodType grupoSanguineo = Enums.BloodType.from(mActivity, mBloodType.getText().toString());
                                request.simBloodType = Encrypt.ecryptAES(grupoSanguineo.code);
                                Enums.Languages language = Enums.Languages.from(mActivity, mLanguage.getText().toString());
                                request.simLanguage = Encrypt.ecryptAES(language.code);
                                Enums.CountryCode countryC = Enums.CountryCode.from(mActivity, mCountryCode.getText().toString());
                                request.simPhoneCountryCode = Encrypt
                                        .ecryptAES(countryC.id);

                                Enums.DocumentType documentT = Enums.DocumentType.from(mActivity, mSpinnerDocumentType.getText().toString());
                                request.simTypeDocumentIdentity = Encrypt.ecryptAES(documentT.code);
                                request.comment = Encrypt.ecryptAES(mComment.getText().toString().trim());


                                Enums.Titularidad titularidadT = Enums.Titularidad.from(mActivity, mOwnership.getText().toString());
                                request.ownership = Encrypt.ecryptAES(titularidadT.code);
                                request.phone = Encrypt.ecryptAES(mPhone.getText().toString().trim());

                                final BasicResponse basicResponse;

                                HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

                                try {
                                    basicResponse = con
                                            .executeHttps(
                                                    request,
                                                    mActivity,
                                                    WebServices.Service.MODIFY_PROFILE);
                                } catch (CertificateException e) {
                                    Logger.print(
                                            Logger.Type.ERROR,
                                            TAG_CLASS,
                                            "Error: sendUpdateProfileRequest: "
                                                    + e.toString());
                                    return;
                                }
                                // Same response handling as the branch above: a second-request
                                // response gets no UI update from this thread.
                                if(basicResponse == null || !basicResponse.isResponseSecondRequest()){
                                    if (basicResponse != null && basicResponse.isResponseOk()) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideLoading();
                                                mAlertDialog
                                                        .show(getResources()
                                                                        .getString(
                                                                                R.string.Attention),
                                                                getResources()
                                                                        .getString(
                                                                                R.string.User_Modificado_Correctamente));
                                                Logger.print(TAG_CLASS,
                                                        "sendUpdateProfileRequest OK");
                                            }
                                        });
                                    } else {
                                        mActivity
                                                .runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Closes the loading dialog before any alert, so the
                                                        // alert replaces it.
                                                        hideLoading();
                                                        if (basicResponse != null) {
                                                            if (basicResponse
                                                                    .isBlockUser()) {
                                                                mAlertDialog
                                                                        .show(getResources()
                                                                                        .getString(
                                                                                                R.string.Attention),
                                                                                Encrypt
                                                                                        .decryptAES(basicResponse.codMessage)
                                                                                        + " - "
                                                                                        + basicResponse
                                                                                        .getMessage(),
                                                                                AlertDialog.AlertType.BLOCK_USER);
                                                            } else {
                                                                mAlertDialog
                                                                        .show(getResources()
                                                                                        .getString(
                                                                                                R.string.Error),
                                                                                Encrypt
                                                                                        .decryptAES(basicResponse.codMessage)
                                                                                        + " - "
                                                                                        + basicResponse
                                                                                        .getMessage());
                                                            }
                                                            Logger.print(
                                                                    TAG_CLASS,
                                                                    "Fail sendUpdateProfileRequest : "
                                                                            + Encrypt
                                                                            .decryptAES(basicResponse.codMessage));
                                                        } else {
                                                            Logger.print(
                                                                    TAG_CLASS,
                                                                    "Fail sendUpdateProfileRequest (local)");

                                                            if (NetworkUtils.haveNetworkConnection(mActivity)) {
                                                                mAlertDialog
                                                                        .show(getResources()
                                                                                        .getString(
                                                                                                R.string.Error),
                                                                                getResources()
                                                                                        .getString(
                                                                                                R.string.alert_msg_request_server_error));
                                                            } else {
                                                                mAlertDialog
                                                                        .show(getResources()
                                                                                        .getString(
                                                                                                R.string.Error),
                                                                                getResources()
                                                                                        .getString(
                                                                                                R.string.NoInternetConnection));
                                                            }
                                                        }
                                                    }
                                                });
                                    }
                                }
                            }
                        }).start();
                    }
				}
			}
		}
	};

    /**
     * Builds accessibility text as the button text followed by a label for the country code,
     * document type, language and ownership buttons. It is called after every text change so that
     * screen readers hear the current value.
     */
    final void setContentDescription() {

        mCountryCode.setContentDescription(mCountryCode.getText()
                .toString()
                + " "
                + getString(R.string.code));

        mSpinnerDocumentType.setContentDescription(mSpinnerDocumentType
                .getText().toString()
                + " "
                + getString(R.string.TypeDocument));

        mLanguage.setContentDescription(mLanguage.getText().toString()
                + " " + getString(R.string.my_language));

        mOwnership.setContentDescription(mOwnership.getText().toString() + " "
                + getString(R.string.titularidad));

        // The trailing sign of the blood type is read out as a word
        if(mBloodType.getText().toString().substring(mBloodType.getText().toString().length() - 1).equals("-")){
            // The blood type text must be non-empty, because its last character is taken. A
            // trailing "-" is dropped and spoken as the negative word: "A-" becomes "A" plus the
            // negativo, TipoSangre and Sangre texts.
            mBloodType.setContentDescription(mBloodType.getText().toString().substring(0, mBloodType.getText().toString().length() - 1) + " "
                    + getResources().getString(R.string.negativo) + " " + getResources()
                    .getString(R.string.TipoSangre) + " " + getResources().getString(R.string.Sangre));
        }else {
            // Any other last character is dropped and spoken as positive: "AB+" becomes "AB" plus
            // the positivo, TipoSangre and Sangre texts.
            mBloodType.setContentDescription(mBloodType.getText().toString().substring(0, mBloodType.getText().toString().length() - 1) + " "
                    + getResources().getString(R.string.positivo) + " " + getResources()
                    .getString(R.string.TipoSangre) + " " + getResources().getString(R.string.Sangre));
        }
    }

	/**
	 * Loading uses the same mAlertDialog as every alert, so showing it replaces whatever that
	 * dialog displayed.
	 */
	public void showLoading() {
		Logger.print(TAG_CLASS, "showLoading");
		mAlertDialog.showLoading();
	}

	/**
	 * dismiss closes whatever mAlertDialog is showing, whether a loading view or an alert.
	 */
	public void hideLoading() {
		Logger.print(TAG_CLASS, "hideLoading");
		mAlertDialog.dismiss();
	}

	/**
	 * Receives the menu choices. Only SPINNER_CHANGE is handled; the other actions in mFilter are
	 * only logged.
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action : " + action);

			if (action.equals("com.meldetec.action.SPINNER_CHANGE")) {

				// The menu is closed before the item is applied. The extra must hold a serialized
				// _SpinnerItem.
				mAlertDialog.dismiss();

				final _SpinnerItem item = (_SpinnerItem) intent.getExtras().getSerializable(
						"com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");

                // The item's type picks the button whose text is replaced. setContentDescription
                // is refreshed each time, because it reads those texts.
                switch (item.mType) {

                    case DOCUMENT_TYPE:
                        mSpinnerDocumentType.setText(item.mText);
                        setContentDescription();
                        break;

                    case LANGUAGE:
                        mLanguage.setText(item.mText);
                        setContentDescription();
                        break;

                    case OWNERSHIP:
                        mOwnership.setText(item.mText);
                        setContentDescription();
                        break;

                    case COUNTRY_CODE:
                        // The full item text is set here, while the load path shows only the part
                        // up to ")".
                        mCountryCode.setText(item.mText);
                        setContentDescription();
                        break;

                    case BLOOD_TYPE:
                        mBloodType.setText(item.mText);
                        setContentDescription();
                        break;

                    case CAMERA:

                        // The flag is set before the camera or gallery opens and is reset to false
                        // in onResume.
                        Session.getInstance(mActivity).setCameraPress(true);

                        if(item.mPosition == 0){

                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // If no app can take a picture, resolveActivity returns null and
                            // nothing is started.
                            if (cameraIntent.resolveActivity(UserProfileScreen.this.mActivity.getPackageManager()) != null) {
                                // Request code 2 is the value onActivityResult uses to recognise a
                                // camera result.
                                UserProfileScreen.this.startActivityForResult(cameraIntent, 2);
                            }
                        }
                        else {

                            // Opens the gallery. Its result arrives under
                            // Constant.RESULT_LOAD_IMAGE.
                            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            UserProfileScreen.this.startActivityForResult(intent2, Constant.RESULT_LOAD_IMAGE);
                        }
                        break;

                    default:
                        break;
                }
			}
		}
	};

	/**
	 * Anonymous subclass whose initializer sets priority 1, which affects the order among
	 * ordered-broadcast receivers, and adds the three actions.
	 */
	private final IntentFilter mFilter = new IntentFilter() {
		{
			setPriority(1);
			addAction("com.meldetec.action.CLOSE_ALERT_IN_TAB");
			addAction("com.meldetec.action.SPINNER_CHANGE");
			addAction("com.meldetec.action.BACK_PRESSED");
		}
	};

	@Override
	public void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		// Only broadcasts sent with Constant.BROADCAST_PERMISSION reach mListener. Registration
		// here pairs with the unregister call in onPause, so menu choices are received only while
		// the screen is resumed.
		mActivity.registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
		Session.getInstance(this).setCameraPress(false);
	}

	@Override
	public void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		// Must mirror the registration in onResume, because unregistering a receiver that is not
		// registered throws.
		mActivity.unregisterReceiver(mListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.print(TAG_CLASS, "onActivityResult : " + requestCode);

        // Gallery result: the file path is read from the DATA column. A null cursor, an empty
        // result or a missing column leaves picturePath null.
        if (requestCode == Constant.RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0)
                    picturePath = cursor.getString(columnIndex);
                cursor.close();
            }
            mBitmap = BitmapFactory.decodeFile(picturePath);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            // Camera result: the picture is the Bitmap in the "data" extra of
            // ACTION_IMAGE_CAPTURE. If the extras are null, mBitmap keeps its earlier value.
            Bundle extras = data.getExtras();
            if (extras != null) {
                mBitmap = (Bitmap) extras.getParcelable("data");
            }
        }
		else
			return;
		// a picture that can't be read leaves the photo as it was
		if (mBitmap == null)
			return;

		// Shows the new picture and sets mPhotoModify, so the next update re-encodes it instead of
		// resending mPhoto.
		mImage.setImageBitmap(mBitmap);
		mImage.setVisibility(View.VISIBLE);
		mPhotoModify = true;
	}
}
