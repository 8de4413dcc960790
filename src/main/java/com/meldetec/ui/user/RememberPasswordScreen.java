/*
 * Collects an id document, a country prefix and a phone, then asks the web service to send the
 * password again. The send button validates the fields with checkField, passes Session's gate for
 * REMEMBER_PASSWORD and calls sendRememberPassword. That method calls the service on a worker
 * thread and shows the outcome in a dialog on the UI thread. The receiver, registered only between
 * onResume and onPause, handles the dialog outcomes and the country picks.
 */
package com.meldetec.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldetec.R;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.ui.WelcomeScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the server to send the password again: id document, country code and phone.
 */
public class RememberPasswordScreen extends BaseActivity {

	static final String TAG_CLASS = RememberPasswordScreen.class.getSimpleName();

	EditText mUserEditText;
	Button mCountryCode;
	EditText mPhoneEditText;
	Button mSend;

	/**
	 * Both buttons share this time, so a click on either one makes any click on either ignored for
	 * Constant.CLICK_TIME milliseconds.
	 */
	long mLastClickTime = 0;

	/**
	 * Holds every CountryCode except NO_VALUE, in enum order, so SPAIN comes first; the country
	 * spinner shows this list.
	 */
	List<_SpinnerItem> mCountryCodeList = new ArrayList<_SpinnerItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");
		setContentView(R.layout.remember_password_activity);
		super.onCreate(savedInstanceState);
		Header header = (Header) findViewById(R.id.remember_password_header);
		header.showBack();
		header.setTitle(getString(R.string.remember_password_title));

		mUserEditText = (EditText) findViewById(R.id.remember_id_document_edittext);
		mCountryCode = (Button) findViewById(R.id.remember_country_code_button);
		mPhoneEditText = (EditText) findViewById(R.id.remember_phone_edittext);
		mSend = (Button) findViewById(R.id.remember_send_button);

		for (Enums.CountryCode countryCode : Arrays.asList(Enums.CountryCode.values())) {
			if (countryCode != Enums.CountryCode.NO_VALUE) {
				mCountryCodeList.add(new _SpinnerItem(countryCode.id, countryCode.getText(this), _SpinnerItem.SpinnerType.COUNTRY_CODE));
			}
		}
		// The first country starts selected and shown. Its text "(+34) España", split at ")",
		// gives "(+34", and the ")" added back makes the button read "(+34)".
		mCountryCodeList.get(0).mSelected = true;
		mCountryCode.setText(mCountryCodeList.get(0).mText.split("\\)")[0] + ")");

		mCountryCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mCountryCode");
					mAlertDialog.showSpinnerMenu(getResources().getString(R.string.country_code_spinner), mCountryCodeList, false);
				}
			}
		});

		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME) {
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mSend");
					// checkField runs first, so the Session gate is not consulted when a field is
					// wrong; the error dialog is shown instead.
					if (checkField() && Session.getInstance(RememberPasswordScreen.this).canSendRequest(WebServices.Service.REMEMBER_PASSWORD)) {
						sendRememberPassword();
					}
				}
			}
		});

		findViewById(R.id.remember_password_header).requestFocus();
	}

	@Override
	protected void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		// Only broadcasts from senders that hold Constant.BROADCAST_PERMISSION are delivered. With
		// a null handler, onReceive runs on the main thread, where its finish and dialog calls
		// run.
		registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		// This pairs with the registration in onResume, so broadcasts sent while the screen is
		// paused are not received here.
		unregisterReceiver(mListener);
	}

	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
			// Password sent: the OK of its dialog closes this screen
			if (action.equals("com.meldetec.action.REMEMBER_PASSWORD_OK")) {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else if (action.equals("com.meldetec.action.BLOCK_USER")) {
				Intent aux = new Intent(RememberPasswordScreen.this, WelcomeScreen.class);
				aux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(aux);
				finish();
			} else if (action.equals("com.meldetec.action.SPINNER_CHANGE")) {
				// A country pick closes the spinner dialog. Items of other spinner types are
				// ignored, and a country shows only its "(prefix)" part, as in onCreate.
				mAlertDialog.dismiss();
				_SpinnerItem item = (_SpinnerItem) intent.getExtras().getSerializable("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");
				if (item.mType == _SpinnerItem.SpinnerType.COUNTRY_CODE) {
					mCountryCode.setText(item.mText.split("\\)")[0] + ")");
				}
			}
		}
	};

	private final IntentFilter mFilter = new IntentFilter() {
		{
			setPriority(1);
			addAction("com.meldetec.action.REMEMBER_PASSWORD_OK");
			addAction("com.meldetec.action.BLOCK_USER");
			addAction("com.meldetec.action.SPINNER_CHANGE");
		}
	};

	/**
	 * Sends the REMEMBER_PASSWORD request
	 */
	private void sendRememberPassword() {
		Logger.print(TAG_CLASS, "sendRememberPasswordRequest");
		// The loading dialog stays up until the UI runnable below dismisses it.
		mAlertDialog.showLoading();
		final LoginRequest request = new LoginRequest();
		// The device language is mapped to a service code: "es" gives LanguageCode.SPAIN, then
		// Languages.SPANISH, whose code is "1". A language the app lacks falls back to ENGLISH,
		// code "2", so NO_VALUE never comes out here.
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
		// The document is upper-cased with the default locale and trimmed, so " x1234567l " is
		// sent as "X1234567L".
		request.idDocument = Encrypt.ecryptAES(mUserEditText.getText().toString().toUpperCase().trim());
		// The button text "(+34)" loses its parentheses and is sent as "+34"; like every field
		// here, it is encrypted first.
		request.codCountry = Encrypt.ecryptAES(mCountryCode.getText().toString().trim().replaceAll("\\(", "").replaceAll("\\)", ""));
		request.phone = Encrypt.ecryptAES(mPhoneEditText.getText().toString().trim());

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
				final BasicResponse basicResponse;
				try {
					// On a CertificateException the thread logs the error and returns without
					// posting anything to the UI thread.
					basicResponse = con.executeHttps(request, RememberPasswordScreen.this, WebServices.Service.REMEMBER_PASSWORD);
				} catch (CertificateException e) {
					Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendRememberPasswordRequest: " + e.toString());
					return;
				}

				// A response flagged by isResponseSecondRequest also ends the thread here, and
				// this screen shows no dialog for it.
				if (basicResponse != null && basicResponse.isResponseSecondRequest()) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAlertDialog.dismiss();
						// A response that is OK shows the information dialog of type
						// REMEMBER_PASSWORD_OK. A server reply that is not OK shows its decrypted
						// code and message, typed BLOCK_USER for a blocked user. A null response
						// shows a general error when a network is connected and a connection error
						// otherwise.
						if (basicResponse != null && basicResponse.isResponseOk()) {
							Logger.print(TAG_CLASS, "sendRememberPasswordRequest OK");
							mAlertDialog.show(getResources().getString(R.string.ac_service_response_title_information),
									getResources().getString(R.string.ac_service_response_info_remember_pass), AlertDialog.AlertType.REMEMBER_PASSWORD_OK);
						} else if (basicResponse != null) {
							if (basicResponse.isBlockUser()) {
								mAlertDialog.show(getResources().getString(R.string.ac_service_response_title_information),
										Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage(), AlertDialog.AlertType.BLOCK_USER);
							} else {
								mAlertDialog.show(getResources().getString(R.string.ac_service_response_title_error),
										Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage());
							}
							Logger.print(TAG_CLASS, "Fail sendRememberPasswordRequest: " + Encrypt.decryptAES(basicResponse.codMessage));
						} else {
							Logger.print(TAG_CLASS, "Fail sendRememberPasswordRequest (local)");
							if (NetworkUtils.haveNetworkConnection(RememberPasswordScreen.this)) {
								mAlertDialog.show(getResources().getString(R.string.ac_service_response_title_error),
										getResources().getString(R.string.ac_service_response_code_general_error));
							} else {
								mAlertDialog.show(getResources().getString(R.string.ac_service_response_title_error),
										getResources().getString(R.string.ac_service_response_code_internet_connection));
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Check of the data on the screen
	 */
	final boolean checkField() {
		// Checks the document, then the phone, then the country code, and reports only the first
		// failure. The document fails when it is empty after trimming or holds an inner space,
		// such as "1234 5678Z". The phone must pass Utils.checkPhoneNumber, so "612345678" passes
		// and "512345678" fails. The country fails only when the button text is empty.
		Logger.print(TAG_CLASS, "checkField");
		String error = null;
		if ("".equals(mUserEditText.getText().toString().trim()) || mUserEditText.getText().toString().trim().contains(" ")) {
			error = getResources().getString(R.string.ac_service_response_error_fail_user);
		} else if ("".equals(mPhoneEditText.getText().toString().trim()) || !Utils.checkPhoneNumber(mPhoneEditText.getText().toString().trim())) {
			error = getResources().getString(R.string.ac_service_response_error_fail_phone);
		} else if ("".equals(mCountryCode.getText().toString())) {
			error = getResources().getString(R.string.ac_service_response_error_fail_country_code);
		}
		if (error != null) {
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.ac_service_response_title_error), error);
			Logger.print(TAG_CLASS, "Fail field: " + error);
			return false;
		}
		return true;
	}
}
