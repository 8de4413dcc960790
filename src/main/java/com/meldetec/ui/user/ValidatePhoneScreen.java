/*
 * Runs the screen where a user enters a document id, password, phone number and country code, then
 * either logs in or validates the phone with a code sent to it. The access button picks the call:
 * with the code row visible it sends LOGIN_RANDOM_NUMBER, otherwise GET_RANDOM_NUMBER in validate
 * mode or LOGIN in access mode. Each call runs on its own worker thread and posts its outcome back
 * through runOnUiThread. A successful login leads through connectOk and changeActivity to
 * TabsScreen. A broadcast receiver, active only between onResume and onPause, handles SMS codes,
 * spinner picks, back, blocked-user and low-terminal events.
 */
package com.meldetec.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.orm.DBManager;
import com.meldetec.ui.HelpScreen;
import com.meldetec.ui.WelcomeScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.BasicRequest;
import com.meldetec.web_service.request.LoginRequest;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.web_service.response.EnrollmentResponse;
import com.meldetec.web_service.response.RestResAltBean;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.customview.R;

/**
 * Works in two modes set by the VALIDATE_SCREEN extra, which choose the header title, the head
 * text and the help page; the code row mValidateCodeLayout can be opened in either mode, and while
 * it is visible the access button sends the code login instead of the mode's own request.
 */
public class ValidatePhoneScreen extends BaseActivity 
{	
	static final String TAG_CLASS = ValidatePhoneScreen.class.getSimpleName();
	
	/**
	 * The input fields are read, trimmed and encrypted each time a request is built, so whatever
	 * they hold at the moment of the press is what gets sent.
	 */
	EditText mUserEditText;
	EditText mPasswordEditText;
	EditText mPhoneEditText;
	RelativeLayout mValidateCodeLayout;
	Button mCountryCode;
	Button mAccess;
	/**
	 * Holds the code the user received; it is filled by hand or by a CODE_RECEIVED broadcast, and
	 * it must be non-blank only when the code row is visible.
	 */
	EditText mRandomNumber;
	private TextView mRememberPassword;
	private TextView mGetNumber;
	private TextView mHeadText;
	private LinearLayout mHelp1;
	
	/**
	 * True in validate mode; read again when the help screen opens and when the access button
	 * chooses between GET_RANDOM_NUMBER and LOGIN.
	 */
	boolean validateScreen = false;
	
	//Click Protect
	long mLastClickTime = 0;
	
	/**
	 * One entry per Enums.CountryCode value except NO_VALUE, built in onCreate; entry 0 starts
	 * selected, and the list is handed to the spinner dialog each time the country button is
	 * pressed.
	 */
	List<_SpinnerItem> mCountryCodeList = new ArrayList<_SpinnerItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.print(TAG_CLASS, "onCreate");
		setContentView(R.layout.validate_phone_screen);
		super.onCreate(savedInstanceState);
		//Cabecera 
		((Header)findViewById(R.id.header)).showBack();
		//Inicializacion de objetos
		boolean getNumber = false;
		String user = null;
		String pass = null;
		String phone = null;
		// Without extras every flag stays false and user, pass and phone stay null; those strings
		// are only written to the fields in the getNumber branch, which cannot run without extras.
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			getNumber = getIntent().getExtras().getBoolean("com.meldetec.intent.extra.GET_NUMBER", false);
			validateScreen = getIntent().getExtras().getBoolean("com.meldetec.intent.extra.VALIDATE_SCREEN", false);
			user = getIntent().getExtras().getString("com.meldetec.intent.extra.USER", "");
			pass = getIntent().getExtras().getString("com.meldetec.intent.extra.PASSWORD", "");
			phone = getIntent().getExtras().getString("com.meldetec.intent.extra.PHONE", "");
        }
		mUserEditText = (EditText)findViewById(R.id.mUserEditText);
		mPasswordEditText = (EditText)findViewById(R.id.mPasswordEditText);
		mPhoneEditText = (EditText)findViewById(R.id.mPhoneEditText);
		mCountryCode = (Button)findViewById(R.id.mCountryCode);
		mAccess = (Button)findViewById(R.id.mAccess);
		mRememberPassword = (TextView)findViewById(R.id.mRememberPassword);
		mRandomNumber = (EditText)findViewById(R.id.mRandomNumber);
		mGetNumber = (TextView)findViewById(R.id.mGetNumber);
		mHeadText = (TextView)findViewById(R.id.mHeadText);
		mValidateCodeLayout = (RelativeLayout)findViewById(R.id.mValidateCodeLayout);
		mHelp1 = (LinearLayout)findViewById(R.id.mHelp1);
		
		//Modo dos (se pide el codigo)
		if (validateScreen)
		{
			((Header)findViewById(R.id.header)).setTitle(getString(R.string.validate_phone_title));
			mHeadText.setText(getString(R.string.validate_phone_head));
		}
		//Modo uno (NO se pide el codigo)
		else
		{
			((Header)findViewById(R.id.header)).setTitle(getString(R.string.access_phone_title));
			mHeadText.setText(getString(R.string.access_phone_head));
		}
		
		// The activity title copies the header title, so this must run after the mode branch above
		// has set the header text.
		setTitle(((Header)findViewById(R.id.header)).mTitle.getText().toString());
		
		// GET_NUMBER means a code has already been requested: the info dialog is shown, the fields
		// are prefilled from the extras and the code row is opened, so the next access press sends
		// the code login. Otherwise the row starts hidden and the button reads as a plain access.
		if (getNumber)
		{
			Logger.print(TAG_CLASS, "onCreate - getRandom number");
			mAlertDialog.dismiss();
			// dismiss runs first so that any dialog already open is replaced by the info message.
			mAlertDialog.show(getResources().getString(R.string.app_name), getResources().getString(R.string.ac_service_response_info_get_number));
			mUserEditText.setText(user);
			mPasswordEditText.setText(pass);
			mPhoneEditText.setText(phone);
			mValidateCodeLayout.setVisibility(View.VISIBLE);
			mAccess.setText(getString(R.string.btn_validate));
		}
		else
		{
			mValidateCodeLayout.setVisibility(View.GONE);
			mAccess.setText(getString(R.string.btn_access));
		}
		
		// NO_VALUE is skipped so it can never be picked; if it were the only value, get(0) below
		// would throw on the empty list.
		for (Enums.CountryCode countryCode : Arrays.asList(Enums.CountryCode.values()))
		{
			if (countryCode != Enums.CountryCode.NO_VALUE)
			{
				mCountryCodeList.add(new _SpinnerItem(countryCode.id, countryCode.getText(this), _SpinnerItem.SpinnerType.COUNTRY_CODE));
			}
		}
		mCountryCodeList.get(0).mSelected = true;
		
		// Only the text up to the first closing parenthesis is kept and the parenthesis is added
		// back: a text such as "(+34) Spain" splits to "(+34", which becomes "(+34)". Requests
		// later strip both parentheses and send "+34".
		mCountryCode.setText(mCountryCodeList.get(0).mText.split("\\)")[0] + ")");
		
		//Accion boton Pais
		mCountryCode.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// All click handlers in this class share mLastClickTime, so any tap within
				// Constant.CLICK_TIME of the last accepted tap on any of these controls is
				// ignored.
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mCountryCode");
					mAlertDialog.showSpinnerMenu(getResources().getString(R.string.country_code_spinner), mCountryCodeList, false);
				}
			}
		});
		
		mHelp1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mNewUser");
					
					// The help page matches the mode: VALIDATE_PHONE in validate mode, ADD_PHONE
					// otherwise.
					Intent aux = new Intent(ValidatePhoneScreen.this, HelpScreen.class);
					if (validateScreen)
					{
						aux.putExtra("com.meldetec.intent.extra.HELP_TYPE", Enums.HelpType.VALIDATE_PHONE.id);
					}
					else
					{
						aux.putExtra("com.meldetec.intent.extra.HELP_TYPE", Enums.HelpType.ADD_PHONE.id);
					}
					
					startActivity(aux);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		//Accion aceptar
		mAccess.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mAccess");
					//Envio con numero aleatorio
					if (mValidateCodeLayout.getVisibility() == View.VISIBLE)
					{
						// Code login path: the fields must pass checkField and the code must be
						// non-blank. checkField shows its own error, so an error is added here
						// only for the blank-code case.
						boolean okDialog = false;
						Logger.print(TAG_CLASS, "checkAllField");
						if (checkField())
						{
							if (!"".equals(mRandomNumber.getText().toString().trim()))
							{
								okDialog = true;
							}
							else
							{
								mAlertDialog.show(getResources().getString(R.string.Error).toString(), getResources().getString(R.string.ac_service_response_error_fail_random_number).toString());
								Logger.print(TAG_CLASS, "Fail random number");
							}
						}
						
						if (okDialog)
						{
							// If Session refuses the LOGIN service, the press does nothing further
							// and no loading dialog appears.
							if (Session.getInstance(ValidatePhoneScreen.this).canSendRequest(WebServices.Service.LOGIN))
							{
								Logger.print(TAG_CLASS, "sendLoginWithRandomNumberRequest");
								mAlertDialog.showLoading();
								final LoginRequest request = new LoginRequest();
								// Each field is AES-encrypted through Encrypt except the password,
								// which goes through ecryptMD5; the document id is upper-cased
								// before encryption.
								request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
                                request.idDocument = Encrypt.ecryptAES(mUserEditText.getText().toString().toUpperCase().trim());
                                request.password = Encrypt.ecryptMD5(mPasswordEditText.getText().toString().trim());
                                // codeText is final because the UI-thread callback below also
                                // saves it as the country code after a successful response.
                                final String codeText = mCountryCode.getText().toString().trim().replaceAll("\\(", "").replaceAll("\\)", "");
                                request.codCountry = Encrypt.ecryptAES(codeText);
								request.phone = Encrypt.ecryptAES(mPhoneEditText.getText().toString().trim());
								request.randomNumber = Encrypt.ecryptAES(mRandomNumber.getText().toString());
								
								new Thread(new Runnable() 
								{
									@Override
									public void run() 
									{
										// Looper.prepare gives this worker thread its own Looper
										// before executeHttps runs on it.
										Looper.prepare();
										HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
										final EnrollmentResponse enrollmentResponse;
										try 
										{
											// The response is cast to EnrollmentResponse, whose
											// enrollment field the success branch decrypts and
											// stores.
											enrollmentResponse = (EnrollmentResponse) con.executeHttps(request, ValidatePhoneScreen.this, WebServices.Service.LOGIN_RANDOM_NUMBER);
										}
										catch (CertificateException e) 
										{
											// On a certificate error the thread only logs and
											// returns, so nothing is posted back to the UI thread.
											Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendLoginWithRandomNumberRequest: " + e.toString());
											return;
										}
										
										// A reply marked as a second request ends the thread here
										// with no UI update; a null reply falls through to the
										// error branch below.
										if (enrollmentResponse != null && enrollmentResponse.isResponseSecondRequest())
										{
											return;
										}
										
										if (enrollmentResponse != null && enrollmentResponse.isResponseOk())
										{
											runOnUiThread(new Runnable()
											{
												@Override
												public void run() 
												{
													// On success the decrypted enrollment, the phone,
													// the country code and the SIM serial are stored,
													// and saveSettings persists them before the session
													// id is set and connectOk starts the alerts request.
													Preferences.getInstance(ValidatePhoneScreen.this).setEnrollment(Encrypt.decryptAES(enrollmentResponse.enrollment));
													Preferences.getInstance(ValidatePhoneScreen.this).setPhone(mPhoneEditText.getText().toString().trim());
													Preferences.getInstance(ValidatePhoneScreen.this).setConuntryCode(codeText);
													// The SIM serial is read from the secondary slot
													// only when Utils reports a SIM in that slot alone;
													// otherwise the default reader is used.
													if (Utils.isSimOnlyInSlotSecondary(getApplicationContext()))
													{
														Preferences.getInstance(ValidatePhoneScreen.this).setSimSerialNumber(Utils.getSimSerialNumberOnlySecondary(getApplicationContext()));
													}
													else
													{
														Preferences.getInstance(ValidatePhoneScreen.this).setSimSerialNumber(Utils.getSimSerialNumber(getApplicationContext()));
													}
													Preferences.getInstance(ValidatePhoneScreen.this).saveSettings();
													// The session keeps the document id lower-cased,
													// while the request carried it upper-cased.
													Session.getInstance(ValidatePhoneScreen.this).setIdDocument(mUserEditText.getText().toString().toLowerCase().trim());
													connectOk();
												}
											});
										}
										else
										{
											runOnUiThread(new Runnable()
											{
												@Override
												public void run() 
												{
													// A server reply shows its decrypted code and
													// message, using the BLOCK_USER alert type for
													// blocked users; a null reply shows a server-error
													// text when a network connection exists and a
													// no-connection text when it does not.
													if (enrollmentResponse != null)
													{
														if (enrollmentResponse.isBlockUser())
														{
															mAlertDialog.show(getResources().getString(R.string.app_name), Encrypt.decryptAES(enrollmentResponse.codMessage) + " - " +enrollmentResponse.getMessage(), AlertDialog.AlertType.BLOCK_USER);
														}
														else
														{
															mAlertDialog.show(getResources().getString(R.string.Error), Encrypt.decryptAES(enrollmentResponse.codMessage) + " - " +enrollmentResponse.getMessage());
														}
														Logger.print(TAG_CLASS, "Fail sendLoginWithRandomNumberRequest: " + Encrypt.decryptAES(enrollmentResponse.codMessage));
													}
													else
													{
														Logger.print(TAG_CLASS, "Fail sendLoginWithRandomNumberRequest (local)");
														if (NetworkUtils.haveNetworkConnection(ValidatePhoneScreen.this))
														{
															mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.alert_msg_request_server_error));
														}
														else
														{
															mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.NoInternetConnection));
														}
													}
												}
											});
										}
									}
								}).start();
							}
						}
					}
					//Envio normal
					else
					{
						// Plain path with the code row hidden: after checkField, validate mode
						// asks for a code and access mode logs in, each only if Session allows
						// that service.
						if (checkField())
						{
							//Modo dos
							if (validateScreen)
							{
								if (Session.getInstance(ValidatePhoneScreen.this).canSendRequest(WebServices.Service.GET_RANDOM_NUMBER))
								{
									sendGetRandom();
								}
							}
							//Modo uno
							else
							{
								if (Session.getInstance(ValidatePhoneScreen.this).canSendRequest(WebServices.Service.LOGIN))
								{
									sendLogin();
								}
							}
						}
					}
				}
			}
		});

		mRememberPassword.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mRememberPassword");
					
					Intent aux = new Intent(ValidatePhoneScreen.this, RememberPasswordScreen.class);
					startActivity(aux);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		});
		
		// Requests a code in either mode, with the same field checks and Session gate as the
		// validate-mode access press.
		mGetNumber.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mGetNumber");
					if (checkField())
					{
						if (Session.getInstance(ValidatePhoneScreen.this).canSendRequest(WebServices.Service.GET_RANDOM_NUMBER))
						{
							sendGetRandom();
						}
					}
				}
			}
		});
		
		// Built once from the initial country selection: the code without parentheses followed by
		// the country code label.
		String countryCodeDescription = mCountryCode.getText().toString().trim().replaceAll("\\(", "").replaceAll("\\)", "");
		mCountryCode.setContentDescription(countryCodeDescription + " " + getString(R.string.ac_country_code));
		
		// Moves focus to the header view when the screen is created rather than leaving it on the
		// first focusable field.
		findViewById(R.id.header).requestFocus();
	}

	@Override
	public void onBackPressed() 
	{
		Logger.print(TAG_CLASS, "onBackPressed");
		Intent aux = new Intent(ValidatePhoneScreen.this, WelcomeScreen.class);
		// Back always returns to WelcomeScreen in a new, cleared task, so this screen and
		// everything else in its task are dropped rather than popped one at a time.
		aux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(aux);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	
	/**
	 * onTick has no work, so the timer only serves as a one-second delay before onFinish opens the
	 * main screen.
	 */
	CountDownTimer mCounterDelayStart = new CountDownTimer(1000, Long.MAX_VALUE) 
	{
		@Override
		public void onTick(long millisUntilFinished) 
		{
		}
		
		@Override
		public void onFinish()
		{
			// Dismisses the open dialog and starts TabsScreen in a new, cleared task, which also
			// removes this activity.
			Logger.print(TAG_CLASS, "startCreateAlerts");
			mAlertDialog.dismiss();

			Intent aux = new Intent(ValidatePhoneScreen.this, TabsScreen.class);
			aux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(aux);
		}
	};
	
	@Override
	protected void onResume() 
	{
		Logger.print(TAG_CLASS, "onResume");
        super.onResume();
        // Registering here and unregistering in onPause keep the receiver live only while the
        // screen is in front; the two calls must stay paired, since unregistering a receiver that
        // is not registered throws. Only senders holding Constant.BROADCAST_PERMISSION can reach
        // it.
        registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
        // The shared _UserData is cleared each time this screen returns to the front.
        _UserData.getInstance().clearData();
	}

	@Override
	protected void onPause() 
	{
		Logger.print(TAG_CLASS, "onPause");
        super.onPause();
        unregisterReceiver(mListener);
	}
	
	/**
	 * Handles the six actions listed in mFilter. Registered without a handler, it runs on the main
	 * thread, so it can touch views directly but starts its network call on a new thread.
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
			//Pulsar boton atras
			if ( action.equals("com.meldetec.action.BACK_PRESSED") )
			{
				Logger.print(TAG_CLASS, "startLogin");
				Intent aux = new Intent(ValidatePhoneScreen.this, WelcomeScreen.class);
				aux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(aux);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				finish();
			}
			//Terminal baja
			else if (action.equals("com.meldetec.action.LOW_TERMINAL"))
			{
				// LOW_TERMINAL clears the saved enrollment and persists that first, then asks the
				// server to activate the terminal with the id, country code and phone, sending no
				// password.
				if (Session.getInstance(ValidatePhoneScreen.this).canSendRequest(WebServices.Service.ACTIVATE_TERMINAL))
				{
					Logger.print(TAG_CLASS, "sendActivateTerminal");
					Preferences.getInstance(ValidatePhoneScreen.this).setEnrollment(null);
					Preferences.getInstance(ValidatePhoneScreen.this).saveSettings();
					mAlertDialog.showLoading();
					final LoginRequest request = new LoginRequest();
					request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
                    request.idDocument = Encrypt.ecryptAES(mUserEditText.getText().toString().toUpperCase().trim());
                    String codeText = mCountryCode.getText().toString().trim().replaceAll("\\(", "").replaceAll("\\)", "");
                    request.codCountry = Encrypt.ecryptAES(codeText);
					request.phone = Encrypt.ecryptAES(mPhoneEditText.getText().toString().trim());
					
					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							Looper.prepare();
							HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
							final BasicResponse basicResponse;
							try 
							{
								basicResponse = con.executeHttps(request, ValidatePhoneScreen.this, WebServices.Service.ACTIVATE_TERMINAL);
							} 
							catch (CertificateException e) 
							{
								Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendRememberPasswordRequest: " + e.toString());
								return;
							}
							
							if (basicResponse != null && basicResponse.isResponseSecondRequest())
							{
								return;
							}
							
							// Same outcome pattern as the other requests: success shows the
							// second-enrollment info, and failures show either the server's
							// decrypted code and message or the network message.
							if (basicResponse != null && basicResponse.isResponseOk())
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										mAlertDialog.dismiss();
										mAlertDialog.show(getResources().getString(R.string.app_name), getResources().getString(R.string.ac_service_response_info_second_enrollment));
										Logger.print(TAG_CLASS, "sendActivateTerminalRequest OK");
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run() 
									{
										if (basicResponse != null)
										{
											if (basicResponse.isBlockUser())
											{
												mAlertDialog.show(getResources().getString(R.string.app_name), Encrypt.decryptAES(basicResponse.codMessage) + " - " +basicResponse.getMessage(), AlertDialog.AlertType.BLOCK_USER);
											}
											else
											{
												mAlertDialog.show(getResources().getString(R.string.Error), Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage());
												Logger.print(TAG_CLASS, "Fail sendRememberPasswordRequest: " + Encrypt.decryptAES(basicResponse.codMessage));
											}
										}
										else
										{
											Logger.print(TAG_CLASS, "Fail sendRememberPasswordRequest (local)");
											if (NetworkUtils.haveNetworkConnection(ValidatePhoneScreen.this))
											{
												mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.alert_msg_request_server_error));
											}
											else
											{
												mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.NoInternetConnection));
											}
										}
									}
								});
							}
						}
					}).start();
				}
			}
			else if (action.equals("com.meldetec.action.BLOCK_USER"))
			{
				// BLOCK_USER returns to WelcomeScreen in a cleared task like back does, but
				// without the slide animation.
				Logger.print(TAG_CLASS, "startLogin");
				Intent aux = new Intent(ValidatePhoneScreen.this, WelcomeScreen.class);
				aux.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(aux);
				finish();
			}
			else if (action.equals("com.meldetec.action.CODE_RECEIVED"))
			{
				// getExtras is read without a null check, so these actions need extras on the
				// intent; a missing SMS_CODE leaves the field unchanged.
				String code = intent.getExtras().getString("com.meldetec.intent.extra.SMS_CODE", null);
				if (code != null)
				{
					mRandomNumber.setText(code);
				}
			}
			else if (action.equals("com.meldetec.action.PASSWORD_RECEIVED"))
			{
				// PASSWORD_RECEIVED reads the same SMS_CODE extra but writes it into the password
				// field.
				String code = intent.getExtras().getString("com.meldetec.intent.extra.SMS_CODE", null);
				if (code != null)
				{
					mPasswordEditText.setText(code);
				}
			}
			else if (action.equals("com.meldetec.action.SPINNER_CHANGE"))
			{
				mAlertDialog.dismiss();
				// Only the button text is updated here; mCountryCodeList and its selected flags
				// are left as they are, and other spinner types are ignored.
				_SpinnerItem item = (_SpinnerItem) intent.getExtras().getSerializable("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");
				switch (item.mType)
				{
					case COUNTRY_CODE:
						mCountryCode.setText(item.mText.split("\\)")[0] + ")");
					break;
					
					default:
						
					break;
				}
			}
		}
	};
	
	private final IntentFilter mFilter = new IntentFilter()
    {
        {
			// Priority only affects ordered broadcasts, where this receiver is called before
			// receivers with lower priority.
			setPriority(1);
			//Peticiones de actividad
			addAction("com.meldetec.action.LOW_TERMINAL");
			addAction("com.meldetec.action.BLOCK_USER");
			addAction("com.meldetec.action.CODE_RECEIVED");
			addAction("com.meldetec.action.PASSWORD_RECEIVED");
			addAction("com.meldetec.action.SPINNER_CHANGE");
			addAction("com.meldetec.action.BACK_PRESSED");
        }
    };
    
    /**
     * Accion para mostrar los terminos de uso
     */
    public void termOfUseClick(View v) 
	{
		// Uses the shared click guard before showing the legal dialog.
		if ((SystemClock.elapsedRealtime() - mLastClickTime) >= Constant.CLICK_TIME)
		{
			mLastClickTime = SystemClock.elapsedRealtime();
			Logger.print(TAG_CLASS, "click in termOfUseClick");
			mAlertDialog.showLegal(this);
		}
	}
    
    /**
     * Solicita el envio del numero aleatorio
     */
    private void sendGetRandom()
	{
		// Sends the id, MD5 password, country code and phone; on success it opens the code row and
		// relabels the button, so the next access press takes the code login path.
		Logger.print(TAG_CLASS, "sendGetRandomRequest");
		mAlertDialog.showLoading();
		final LoginRequest request = new LoginRequest();
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
		request.idDocument = Encrypt.ecryptAES(mUserEditText.getText().toString().toUpperCase().trim());
		request.password = Encrypt.ecryptMD5(mPasswordEditText.getText().toString().trim());
		request.codCountry = Encrypt.ecryptAES(mCountryCode.getText().toString().trim().replaceAll("\\(", "").replaceAll("\\)", ""));
		request.phone = Encrypt.ecryptAES(mPhoneEditText.getText().toString().trim());
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Looper.prepare();
				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
				final BasicResponse basicResponse;
				try 
				{
					basicResponse = con.executeHttps(request, ValidatePhoneScreen.this, WebServices.Service.GET_RANDOM_NUMBER);
				}
				catch (CertificateException e) 
				{
					Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendGetRandomRequest: " + e.toString());
					return;
				}
				
				if (basicResponse != null && basicResponse.isResponseSecondRequest())
				{
					return;
				}
				
				if (basicResponse != null && basicResponse.isResponseOk())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							mAlertDialog.dismiss();
							mAlertDialog.show(getResources().getString(R.string.app_name), getResources().getString(R.string.ac_service_response_info_get_number));
							Logger.print(TAG_CLASS, "sendGetRandomRequest OK");
							mValidateCodeLayout.setVisibility(View.VISIBLE);
							mAccess.setText(getString(R.string.btn_validate));
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							if (basicResponse != null)
							{
								if (basicResponse.isBlockUser())
								{
									mAlertDialog.show(getResources().getString(R.string.app_name), Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage(), AlertDialog.AlertType.BLOCK_USER);
								}
								else
								{
									mAlertDialog.show(getResources().getString(R.string.Error), Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage());
								}
								Logger.print(TAG_CLASS, "Fail sendGetRandomRequest: " + Encrypt.decryptAES(basicResponse.codMessage));
							}
							else
							{
								Logger.print(TAG_CLASS, "Fail sendGetRandomRequest (local)");
								if (NetworkUtils.haveNetworkConnection(ValidatePhoneScreen.this))
								{
									mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.alert_msg_request_server_error));
								}
								else
								{
									mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.NoInternetConnection));
								}
							}
						}
					});
				}
			}
		}).start();
	}
    
    /**
     * Envio del login sin numero aleatorio
     */
    private void sendLogin()
	{
		Logger.print(TAG_CLASS, "sendLoginRequest");
		mAlertDialog.showLoading();
		final LoginRequest request = new LoginRequest();
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
		request.idDocument = Encrypt.ecryptAES(mUserEditText.getText().toString().toUpperCase().trim());
		request.codCountry = Encrypt.ecryptAES(mCountryCode.getText().toString().trim().replaceAll("\\(", "").replaceAll("\\)", ""));
		request.phone = Encrypt.ecryptAES(mPhoneEditText.getText().toString().trim());
		request.password = Encrypt.ecryptMD5(mPasswordEditText.getText().toString().trim());
		// Unlike the code requests, this login also sends the enrollment saved in Preferences,
		// AES-encrypted.
		request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(this).getEnrollment());
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Looper.prepare();
				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
				final BasicResponse basicResponse;
				try 
				{
					basicResponse = con.executeHttps(request, ValidatePhoneScreen.this, WebServices.Service.LOGIN);
				}
				catch (CertificateException e) 
				{
					Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendLoginRequest: " + e.toString());
					return;
				}
				
				if (basicResponse != null && basicResponse.isResponseSecondRequest())
				{
					return;
				}
				
				if (basicResponse != null && basicResponse.isResponseOk())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							// As in the code login, the session id is stored lower-cased before
							// connectOk starts the alerts request.
							Session.getInstance(ValidatePhoneScreen.this).setIdDocument(mUserEditText.getText().toString().toLowerCase().trim());
							connectOk();
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							// The loading dialog is dismissed first, then one of four replies is
							// shown: blocked user, low terminal as a two-button dialog, a needed
							// code, or a generic error with the decrypted code and message.
							mAlertDialog.dismiss();
							if (basicResponse != null)
							{
								if (basicResponse.isBlockUser())
								{
									mAlertDialog.show(getResources().getString(R.string.app_name), Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage(), AlertDialog.AlertType.BLOCK_USER);
								}
								//Terminal dado de baja
								else if (basicResponse.isLowTerminal())
								{
									mAlertDialog.showTwoButton(ValidatePhoneScreen.this, getResources().getString(R.string.app_name), Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage(), AlertDialog.AlertType.LOW_TERMINAL);
								}
								//Se necesita el numero aleatorio
								else if (basicResponse.needRandomNumberSmsFail())
								{
									// A needed code opens the code row and relabels the button
									// just as a successful sendGetRandom does, so the user can
									// type the code and press again.
									mAlertDialog.show(getResources().getString(R.string.app_name), getResources().getString(R.string.ac_service_response_info_second_enrollment));
									mValidateCodeLayout.setVisibility(View.VISIBLE);
									mAccess.setText(getString(R.string.btn_validate));
								}
								else
								{
									mAlertDialog.show(getResources().getString(R.string.Error), Encrypt.decryptAES(basicResponse.codMessage) + " - " + basicResponse.getMessage());
								}
								Logger.print(TAG_CLASS, "Fail sendLoginRequest: " + Encrypt.decryptAES(basicResponse.codMessage));
							}
							else
							{
								Logger.print(TAG_CLASS, "Fail sendLoginRequest (local)");
								if (NetworkUtils.haveNetworkConnection(ValidatePhoneScreen.this))
								{
									mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.alert_msg_request_server_error));
								}
								else
								{
									mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.NoInternetConnection));
								}
							}
						}
					});
				}
			}
		}).start();
	}
    
    /**
     * Login correcto: se piden las alertas del usuario
     */
    private void connectOk()
	{
		Logger.print(TAG_CLASS, "connectOk");
		// Location updates are requested before the Session check, so they start even if the
		// alerts request is refused.
		LocationUtils.getInstance(this).requestUpdates(true);
		if (Session.getInstance(this).canSendRequest(WebServices.Service.GET_MY_ALERTS))
		{
			Logger.print(TAG_CLASS, "sendGetMyAlertsRequest");
			final BasicRequest request = new BasicRequest();
			request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
			// The enrollment read here is the one just saved by the code login, or the one already
			// stored for a plain login.
			request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(this).getEnrollment());
			
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					Looper.prepare();
					HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
					final RestResAltBean restResAltBean;
					try 
					{
						restResAltBean = (RestResAltBean) con.executeHttps(request, ValidatePhoneScreen.this, WebServices.Service.GET_MY_ALERTS);
					}
					catch (CertificateException e) 
					{
						Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendGetMyAlertsRequest: " + e.toString());
						return;
					}
					
					if (restResAltBean != null && restResAltBean.isResponseSecondRequest())
					{
						return;
					}
					
					if (restResAltBean != null && restResAltBean.isResponseOk())
					{
						// The alert list is stored in the session from the worker thread, and only
						// then is changeActivity posted to the UI thread.
						Session.getInstance(ValidatePhoneScreen.this).setMyAlertList(restResAltBean.alerts);
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								changeActivity();
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								if (restResAltBean != null)
								{
									if (restResAltBean.isBlockUser())
									{
										mAlertDialog.show(getResources().getString(R.string.app_name), Encrypt.decryptAES(restResAltBean.codMessage) + " - " + restResAltBean.getMessage(), AlertDialog.AlertType.BLOCK_USER);
									}
									else
									{
										mAlertDialog.show(getResources().getString(R.string.Error), Encrypt.decryptAES(restResAltBean.codMessage) + " - " + restResAltBean.getMessage());
									}
									Logger.print(TAG_CLASS, "Fail sendGetMyAlertsRequest: " + Encrypt.decryptAES(restResAltBean.codMessage));
								}
								else
								{
									Logger.print(TAG_CLASS, "Fail sendGetMyAlertsRequest (local)");
									if (NetworkUtils.haveNetworkConnection(ValidatePhoneScreen.this))
									{
										mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.alert_msg_request_server_error));
									}
									else
									{
										mAlertDialog.show(getResources().getString(R.string.Error), getResources().getString(R.string.NoInternetConnection));
									}
								}
							}
						});
					}
				}
			}).start();
		}
	}
    
    /**
     * Carga el arbol de nivel cero y arranca la pantalla principal
     */
    private void changeActivity()
	{
		Logger.print(TAG_CLASS, "changeActivity");
		// The level-zero tree is read from the database on the UI thread and cached in the session
		// before the timer starts, so it is loaded by the time TabsScreen opens about one second
		// later.
		Session.getInstance(this).mListTreeLevelZero = DBManager.get().getTreeListByLevelDB(0);
		mCounterDelayStart.start();
	}
    
    /**
	 * Comprobacion de los datos de la pantalla
	 */
	final boolean checkField() 
	{
		// Checks run in order and stop at the first failure, each showing its own error: non-blank
		// id without spaces, password accepted by Utils.checkPassword and different from the id,
		// non-blank phone accepted by Utils.checkPhoneNumber, then a non-empty country button.
		// Returns true only when every check passes.
		boolean okDialog = false;
		Logger.print(TAG_CLASS, "checkField");

		// The text is trimmed first, so only inner spaces fail: " ab" passes, "a b" fails.
		if ("".equals(mUserEditText.getText().toString().trim()) || mUserEditText.getText().toString().trim().contains(" "))
		{
			mAlertDialog.show(getResources().getString(R.string.Error).toString(), getResources().getString(R.string.ac_service_response_error_fail_user).toString());
			Logger.print(TAG_CLASS, "Fail id document");
		}
		else if (!Utils.checkPassword(mPasswordEditText.getText().toString().trim()) || mPasswordEditText.getText().toString().trim().equals(mUserEditText.getText().toString().trim()))
		{
			// A password equal to the trimmed id, such as id "abc" with password "abc", fails here
			// even if checkPassword accepts it.
			mAlertDialog.show(getResources().getString(R.string.Error).toString(), getResources().getString(R.string.ac_service_response_error_fail_password).toString());
			Logger.print(TAG_CLASS, "Fail password");
		}
		else if ("".equals(mPhoneEditText.getText().toString().trim()) || !Utils.checkPhoneNumber(mPhoneEditText.getText().toString().trim()))
		{
			mAlertDialog.show(getResources().getString(R.string.Error).toString(), getResources().getString(R.string.ac_service_response_error_fail_phone).toString());
			Logger.print(TAG_CLASS, "Fail phone");
		}
		else if ("".equals(mCountryCode.getText().toString()))
		{
			// Unlike the other branches, this one dismisses any open dialog before showing its
			// error.
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources().getString(R.string.Error).toString(), getResources().getString(R.string.ac_service_response_error_fail_country_code).toString());
			Logger.print(TAG_CLASS, "Fail Contry Code");
		}
		else
		{
			okDialog = true;
		}
		
		return okDialog;
	}
}
