/*
 * Runs the sign-in screen for an account made of a document id, a password and a phone number. The
 * screen checks the form, builds a LoginRequest whose fields go through Encrypt, and posts it with
 * HttpsConnection on a new worker thread. Results come back to the UI thread through
 * runOnUiThread. Two layouts share the screen: mFirstLogin holds the plain login, and mSecondLogin
 * adds a random number and a terms-of-use box. mSecondLogin is shown when the launching intent
 * sets GET_NUMBER, when a login response asks for it, or after ACTIVATE_TERMINAL succeeds. After a
 * successful login the screen fetches the user's alerts into Session, loads the level-zero tree
 * list and starts mCounterDelayStart, which opens TabsScreen. mListener is registered in onResume
 * and removed in onPause, and it feeds back spinner picks, SMS codes and block or low-terminal
 * events.
 */
package com.meldetec.ui.unused;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._SpinnerItem;
import com.meldetec.basic.pojo._SpinnerItem.SpinnerType;
import com.meldetec.basic.pojo._UserData;
import com.meldetec.orm.DBManager;
import com.meldetec.ui.HelpScreen;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.user.create_user.NewUserP1Screen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.Enums.CountryCode;
import com.meldetec.utils.Enums.Languages;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Logger.Type;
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

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import library.customview.R;

/**
 * mAlertDialog is used throughout but not declared here, so it comes from BaseActivity. The same
 * dialog object shows the loading state, the spinner menu and every result message, so each new
 * show replaces whatever the previous step left on screen.
 */
public class LoginScreen extends BaseActivity
{
	/**
	 * Log tag passed to every Logger.print call in this class.
	 */
	static final String TAG_CLASS = LoginScreen.class.getSimpleName();

	/**
	 * Time of the last accepted click, in SystemClock.elapsedRealtime milliseconds. Every listener
	 * and both XML click methods share it, so one accepted tap blocks all the other controls for
	 * Constant.CLICK_TIME. Starting at 0 lets the first tap through whenever the device has been
	 * up longer than CLICK_TIME.
	 */
	long mLastClickTime = 0;

	/**
	 * Its text holds the chosen code in the "(code)" form built in onCreate and in the
	 * SPINNER_CHANGE branch. Request builders read it back by stripping both parentheses, so
	 * "(+1)" is sent as "+1".
	 */
	Button mCountryCode;

	/**
	 * mUserEditText, mPasswordEditText and mPhoneEditText are shared by both layouts.
	 * mRandomNumber belongs only to the second-login layout, and mListener can fill it from
	 * CODE_RECEIVED.
	 */
	EditText mUserEditText, mPasswordEditText, mPhoneEditText, mRandomNumber;

	/**
	 * mGetNumber asks for a random number, mRememberPassword sends a REMEMBER_PASSWORD request,
	 * and mNewUser opens NewUserP1Screen.
	 */
	private TextView mNewUser, mRememberPassword, mGetNumber;

	/**
	 * Both help layouts open HelpScreen.
	 */
	private LinearLayout mHelp1, mHelp2;

	/**
	 * mAccess starts the plain login; mSend starts the login with a random number.
	 */
	private Button mAccess, mSend;

	/**
	 * Must be checked before mSend will build a request.
	 */
	CheckBox mTermOfUse;

	/**
	 * Filled once in onCreate from CountryCode.values(), skipping NO_VALUE, and handed to
	 * showSpinnerMenu. Only the first entry gets mSelected set here.
	 */
	List<_SpinnerItem> mCountryCodeList = new ArrayList<_SpinnerItem>();

	// views for first login
	RelativeLayout mFirstLogin;

	// views for second login
	RelativeLayout mSecondLogin;

	/**
	 * The layout is set before super.onCreate, so BaseActivity.onCreate runs with these views
	 * already inflated. Every findViewById below depends on that layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.print(TAG_CLASS, "onCreate");
		this.setContentView(R.layout.ac_act_1_login_layout);
		super.onCreate(savedInstanceState);

		// //////////////////////////////////////////////////
		// Link objects
		// //////////////////////////////////////////////////
		mUserEditText = (EditText) this
				.findViewById(R.id.ac_act_1_id_document_et);
		mPasswordEditText = (EditText) this
				.findViewById(R.id.ac_act_1_password_et);
		mPhoneEditText = (EditText) this
				.findViewById(R.id.ac_act_1_phone_number_et);
		mCountryCode = (Button) this
				.findViewById(R.id.ac_act_1_country_code_btn);
		mAccess = (Button) this.findViewById(R.id.ac_act_1_access_btn);
		mNewUser = (TextView) this.findViewById(R.id.ac_act_1_new_user_tv);
		mRememberPassword = (TextView) this
				.findViewById(R.id.ac_act_1_remember_password_tv);

		// second enrollment
		mFirstLogin = (RelativeLayout) this
				.findViewById(R.id.ac_act_1_first_login);
		mSecondLogin = (RelativeLayout) this
				.findViewById(R.id.ac_act_1_second_login);
		mRandomNumber = (EditText) this
				.findViewById(R.id.ac_act_1_random_number_et);
		mTermOfUse = (CheckBox) this.findViewById(R.id.ac_act_1_term_of_use_cb);
		mGetNumber = (TextView) this
				.findViewById(R.id.ac_act_1_get_random_number_btn);
		mSend = (Button) this.findViewById(R.id.ac_act_1_send_btn);

		// help
		mHelp1 = (LinearLayout) this.findViewById(R.id.ac_act_1_help1_layout);
		mHelp2 = (LinearLayout) this.findViewById(R.id.ac_act_1_help2_layout);

		// check phone number
		boolean getNumber = false; // flag for start according first or second
									// request
		String user = null; // user for second request
		String pass = null; // password for second request
		String phone = null; // phone for second request

		// A non-empty number from Utils.getPhoneNumber is written into the field and the field is
		// locked, so the user can't type a different phone. Null and "" both leave the field
		// editable.
		if (Utils.getPhoneNumber(this) != null
				&& !"".equals(Utils.getPhoneNumber(this)))
		{
			Logger.print(TAG_CLASS, "onCreate - got phone number");
			mPhoneEditText.setText(Utils.getPhoneNumber(this));
			mPhoneEditText.setEnabled(false);
		}

		// get intent extras
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			// Extras are read only when the intent has them. In that case a missing string key
			// gives "" rather than null, and a missing GET_NUMBER gives false.
			getNumber = getIntent().getExtras().getBoolean(
					"com.meldetec.intent.extra.GET_NUMBER", false);
			user = getIntent().getExtras().getString("com.meldetec.intent.extra.USER", "");
			pass = getIntent().getExtras().getString("com.meldetec.intent.extra.PASSWORD", "");
			phone = getIntent().getExtras().getString("com.meldetec.intent.extra.PHONE", "");
		}

		// start second login
		if (getNumber == true)
		{
			// getNumber can be true only when extras exist, so user, pass and phone here are at
			// least "" and never null when written to the fields below.
			Logger.print(TAG_CLASS, "onCreate - getRandom number");
			mFirstLogin.setVisibility(View.GONE);
			mSecondLogin.setVisibility(View.VISIBLE);

			// Calling dismiss first clears any dialog BaseActivity may already be showing before
			// the get-number notice appears.
			mAlertDialog.dismiss();
			mAlertDialog.show(getResources()
					.getString(R.string.ac_service_response_title_information),
					getResources().getString(
							R.string.ac_service_response_info_get_number));

			// Refills the credentials passed by the launching intent, so the second-login step can
			// be sent without retyping. The phone value replaces any number locked in above.
			mUserEditText.setText(user);
			mPasswordEditText.setText(pass);
			mPhoneEditText.setText(phone);
		}
		else
		{
			// Without GET_NUMBER the screen starts on the plain login form.
			mFirstLogin.setVisibility(View.VISIBLE);
			mSecondLogin.setVisibility(View.GONE);
		}

		// //////////////////////////////////////////////////
		// Custom objects
		// //////////////////////////////////////////////////

		// fill country code
		List<CountryCode> countryCodeEnum = Arrays.asList(CountryCode.values());
		// Every CountryCode except NO_VALUE becomes a spinner item tagged COUNTRY_CODE, using the
		// enum's id and its localized text.
		for (CountryCode code : countryCodeEnum)
		{
			if (code != CountryCode.NO_VALUE)
			{
				mCountryCodeList.add(new _SpinnerItem(code.id, code
						.getText(this), SpinnerType.COUNTRY_CODE));
			}
		}

		// Marks the first list entry selected. This needs CountryCode to have at least one value
		// besides NO_VALUE, or get(0) throws IndexOutOfBoundsException.
		mCountryCodeList.get(0).mSelected = true;
		// Keeps only the text before the first ')' and puts the ')' back. For example, an item
		// text of "(+1) Name" becomes the button text "(+1)".
		mCountryCode.setText(mCountryCodeList.get(0).mText.split("\\)")[0]
				+ ")");

		// Opens the spinner menu over mCountryCodeList. A SPINNER_CHANGE broadcast carrying a
		// COUNTRY_CODE item is what later rewrites the button text, in mListener.
		mCountryCode.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Debounce: the tap is dropped unless CLICK_TIME has passed since the last
				// accepted tap on any control. The time is then updated before the work starts.
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mCountryCode");

					mAlertDialog.showSpinnerMenu(getResources().getString(
							R.string.ac_spinner_menu_title_country_code),
							mCountryCodeList, false);
				}

			}
		});

		mNewUser.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mNewUser");

					// Opens the new-user flow with a right-to-left slide. This screen stays on the
					// back stack.
					startActivity(new Intent(LoginScreen.this,
							NewUserP1Screen.class));
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			}
		});

		mHelp1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mNewUser");
					// Both help layouts share the same HelpScreen intent and slide animation.
					Intent intent = new Intent(LoginScreen.this, HelpScreen.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			}
		});

		mHelp2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mNewUser");
					Intent intent = new Intent(LoginScreen.this, HelpScreen.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			}
		});

		// The login runs only if checkField(true) passes every field, password included, and
		// Session allows a LOGIN request. Because && short-circuits, canSendRequest is not called
		// when a field fails.
		mAccess.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mAccess");

					// Generate Login request
					if (checkField(true)
							&& Session.getInstance(LoginScreen.this)
									.canSendRequest(
											WebServices.Service.LOGIN))
					{
						Logger.print(TAG_CLASS, "sendLoginRequest");

						// Inside the anonymous listener, this refers to the listener, so the call
						// reaches the private sendLoginRequest declared just below.
						this.sendLoginRequest();
					}
				}
			}

			// Builds and sends the LOGIN request. The loading dialog shown first is replaced by
			// whichever result dialog the UI-thread branch picks.
			private void sendLoginRequest()
			{
				// show loading
				mAlertDialog.showLoading();

				final LoginRequest request = new LoginRequest();
				// The device language's ISO code is mapped through Languages.fromIsoCode to the
				// service's own code before it is encrypted.
				request.language = Encrypt.ecryptAES(Languages.fromIsoCode(
						Utils.getLangage().isoCode).code);
				// The id is sent trimmed and in upper case. On success the session stores the same
				// text in lower case, so the two forms differ by case only.
				request.idDocument = Encrypt.ecryptAES(
						mUserEditText.getText().toString().toUpperCase().trim());
				// Only the password goes through ecryptMD5; every other field uses ecryptAES.
				request.password = Encrypt.ecryptMD5(mPasswordEditText
						.getText().toString().trim());
				// Strips the parentheses from the button text, so "(+1)" is sent as "+1".
				request.codCountry = Encrypt.ecryptAES(mCountryCode.getText()
						.toString().trim().replaceAll("\\(", "")
						.replaceAll("\\)", ""));
				request.phone = Encrypt.ecryptAES(mPhoneEditText.getText()
						.toString().trim());
				// Sends the enrollment stored in Preferences. ACTIVATE_TERMINAL clears it, and a
				// successful LOGIN_RANDOM_NUMBER sets it.
				request.enrollment = Encrypt.ecryptAES(Preferences
						.getInstance(LoginScreen.this).getEnrollment());

				// execute request
				new Thread(new Runnable()
				{
					public void run()
					{
						// Gives the worker thread a Looper, so code run from it that needs one
						// does not throw. loop() is never called on it.
						Looper.prepare();

						BasicResponse result = null;
						HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
						try
						{
							// executeHttps blocks this worker thread. On CertificateException,
							// result stays null and the code falls through to the branch that
							// handles a missing response.
							result = con.executeHttps(request,
									LoginScreen.this,
									WebServices.Service.LOGIN);
						}
						catch (CertificateException e)
						{
							Logger.print(Type.ERROR, TAG_CLASS,
									"Error: sendLoginRequest: " + e.toString());
						}
						// A response flagged as a second request ends the thread here, with no UI
						// work from this screen.
						if (result != null && result.isResponseSecondRequest())
							return;

						// Copied to a final local so the Runnables below can capture it.
						final BasicResponse response = result;
						if (response != null && response.isResponseOk())
						{
							// connect ok
							runOnUiThread(new Runnable()
							{
								// On the UI thread: stores the id in Session in lower case, turns
								// on location updates, then chains GET_MY_ALERTS. The loading
								// dialog stays up through that second request.
								public void run()
								{
									// update session data
									Session.getInstance(LoginScreen.this)
											.setIdDocument(
													mUserEditText.getText()
															.toString()
															.toLowerCase()
															.trim());

									Logger.print(TAG_CLASS, "connectOk");
									LocationUtils.getInstance(LoginScreen.this)
											.requestUpdates(true);

									// Get my Alerts

									if (Session.getInstance(LoginScreen.this).canSendRequest(
											WebServices.Service.GET_MY_ALERTS))
									{
										Logger.print(TAG_CLASS,
												"sendGetMyAlertsRequest");

										// This request shadows the outer login request and carries
										// only language and enrollment. The enrollment is read
										// again from Preferences when it is built.
										final BasicRequest request = new BasicRequest();
										request.language = Encrypt.ecryptAES(Languages
												.fromIsoCode(
														Utils.getLangage().isoCode).code);
										request.enrollment = Encrypt
												.ecryptAES(Preferences
														.getInstance(
																LoginScreen.this)
														.getEnrollment());
										// execute request
										new Thread(new Runnable()
										{
											public void run()
											{
												// Same Looper setup as the login thread, because
												// this request also runs on a fresh thread.
												Looper.prepare();

												RestResAltBean result = null;
												HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
												try
												{
													// The cast relies on executeHttps returning a
													// RestResAltBean for GET_MY_ALERTS. Any other
													// response type throws ClassCastException on this
													// thread.
													result = (RestResAltBean) con
															.executeHttps(
																	request,
																	LoginScreen.this,
																	WebServices.Service.GET_MY_ALERTS);
												}
												catch (CertificateException e)
												{
													Logger.print(
															Type.ERROR,
															TAG_CLASS,
															"Error: sendGetMyAlertsRequest: "
																	+ e.toString());
													// On a certificate error the thread ends and no
													// dialog change is posted.
													return;
												}
												if (result != null
														&& result.isResponseSecondRequest())
													return;

												final RestResAltBean response = result;
												// On success the alerts are saved into Session on
												// the worker thread, before the hop to the UI
												// thread.
												if (response != null
														&& response.isResponseOk())
												{
													// request ok -> save data
													Session.getInstance(
															LoginScreen.this)
															.setMyAlertList(
																	response.alerts);

													runOnUiThread(new Runnable()
													{
														public void run()
														{
															// Loads the level-zero tree list from DBManager into
															// Session, then starts the one-second timer whose
															// onFinish opens TabsScreen.
															Logger.print(
																	TAG_CLASS,
																	"changeActivity");

															Session.getInstance(
																	LoginScreen.this).mListTreeLevelZero = DBManager
																	.get()
																	.getTreeListByLevelDB(
																			0);

															// start task change
															// screen
															mCounterDelayStart
																	.start();
														}
													});
												}
												else
												{
													runOnUiThread(new Runnable()
													{
														public void run()
														{
															// A null response means no reply was parsed. A
															// non-null one carries the service's encrypted
															// codMessage and a message.
															if (response != null)
															{
																// A blocked user gets a BLOCK_USER-typed information
																// dialog. Any other service failure gets a plain
																// error dialog.
																if (response
																		.isBlockUser())
																{
																	// The dialog text is the decrypted codMessage, then
																	// " - ", then getMessage().
																	mAlertDialog
																			.show(getResources()
																					.getString(
																							R.string.ac_service_response_title_information),
																					Encrypt.decryptAES(response.codMessage)
																							+ " - "
																							+ response.getMessage(),
																					AlertDialog.AlertType.BLOCK_USER);
																}
																else
																{
																	mAlertDialog
																			.show(getResources()
																					.getString(
																							R.string.ac_service_response_title_error),
																					Encrypt.decryptAES(response.codMessage)
																							+ " - "
																							+ response.getMessage());
																}

																Logger.print(
																		TAG_CLASS,
																		"Fail sendGetMyAlertsRequest: "
																				+ Encrypt.decryptAES(response.codMessage));
															}
															else
															{
																Logger.print(
																		TAG_CLASS,
																		"Fail sendGetMyAlertsRequest (local)");
																// Without a response, the message depends on
																// connectivity: general error when a network is
																// present, internet-connection error when not.
																if (NetworkUtils
																		.haveNetworkConnection(LoginScreen.this))
																{
																	mAlertDialog
																			.show(getResources()
																					.getString(
																							R.string.ac_service_response_title_error),
																					getResources()
																							.getString(
																									R.string.ac_service_response_code_general_error));
																}
																else
																{
																	mAlertDialog
																			.show(getResources()
																					.getString(
																							R.string.ac_service_response_title_error),
																					getResources()
																							.getString(
																									R.string.ac_service_response_code_internet_connection));
																}
															}
														}
													});
												}
											}
										}).start();
									}
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// Closes the loading dialog before any failure dialog is
									// shown.
									mAlertDialog.dismiss();
									if (response != null)
									{
										// Checked in order: blocked user, then low terminal, then
										// need for a random number. Only the first match is shown,
										// and the final else shows a generic error.
										if (response.isBlockUser())
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_information),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage(),
															AlertDialog.AlertType.BLOCK_USER);
										}
										else if (response.isLowTerminal())
										{
											// The two-button LOW_TERMINAL dialog is given this
											// activity. mListener reacts to the LOW_TERMINAL
											// action by clearing the enrollment and requesting
											// ACTIVATE_TERMINAL.
											mAlertDialog
													.showTwoButton(
															LoginScreen.this,
															getResources()
																	.getString(
																			R.string.ac_service_response_title_information),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage(),
															AlertDialog.AlertType.LOW_TERMINAL);
										}
										else if (response
												.needRandomNumberSmsFail())
										{
											// Moves the user to the second-login layout so they
											// can enter a random number and accept the terms.
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_information),
															getResources()
																	.getString(
																			R.string.ac_service_response_info_second_enrollment));
											mFirstLogin
													.setVisibility(View.GONE);
											mSecondLogin

													.setVisibility(View.VISIBLE);
										}
										else
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage());
										}

										// Logs the decrypted server code for every non-null
										// failure, whichever dialog was chosen.
										Logger.print(TAG_CLASS,
												"Fail sendLoginRequest: "
														+ Encrypt.decryptAES(response.codMessage));
									}
									else
									{
										Logger.print(TAG_CLASS,
												"Fail sendLoginRequest (local)");
										// Same connectivity-based message choice as the alert
										// request, used when the login gave no response.
										if (NetworkUtils
												.haveNetworkConnection(LoginScreen.this))
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															getResources()
																	.getString(
																			R.string.ac_service_response_code_general_error));
										}
										else
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															getResources()
																	.getString(
																			R.string.ac_service_response_code_internet_connection));
										}
									}
								}
							});
						}
					}
				}).start();

			}
		});

		// The random-number login first needs checkField(true), then a non-empty random number,
		// then the terms box. Only when all three pass is canContinue set.
		mSend.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mSend");

					// check fields
					boolean canContinue = false;
					Logger.print(TAG_CLASS, "checkAllField");
					if (checkField(true))
					{
						// The random number is trimmed only for this emptiness check; a value of
						// only spaces fails here.
						if ("".equals(mRandomNumber.getText().toString().trim()))
						{
							mAlertDialog
									.show(getResources()
											.getString(
													R.string.ac_service_response_title_error)
											.toString(),
											getResources()
													.getString(
															R.string.ac_service_response_error_fail_random_number)
													.toString());
							Logger.print(TAG_CLASS, "Fail random number");
						}
						else if (mTermOfUse.isChecked())
						{
							canContinue = true;
						}
						else
						{
							mAlertDialog
									.show(getResources()
											.getString(
													R.string.ac_service_response_title_error)
											.toString(),
											getResources()
													.getString(
															R.string.ac_service_response_error_fail_term_of_use)
													.toString());
							Logger.print(TAG_CLASS, "Fail term of use");
						}
					}

					// go to request
					if (canContinue)
					{
						// Generate request
						if (Session.getInstance(LoginScreen.this)
								.canSendRequest(
										WebServices.Service.LOGIN_RANDOM_NUMBER))
						{
							Logger.print(TAG_CLASS,
									"sendLoginWithRandomNumberRequest");

							// show loading
							mAlertDialog.showLoading();

							final LoginRequest request = new LoginRequest();
							request.language = Encrypt.ecryptAES(Languages.fromIsoCode(
									Utils.getLangage().isoCode).code);
							request.idDocument = Encrypt.ecryptAES(mUserEditText
									.getText().toString().toUpperCase().trim());
							request.password = Encrypt
									.ecryptMD5(mPasswordEditText.getText()
											.toString().trim());

							// Kept as a final local so the success branch can store exactly the
							// code that was sent.
							final String countryCode = mCountryCode.getText()
									.toString().trim().replaceAll("\\(", "")
									.replaceAll("\\)", "");
							request.codCountry = Encrypt
									.ecryptAES(countryCode);
							request.phone = Encrypt.ecryptAES(mPhoneEditText
									.getText().toString().trim());
							// Adds the random number to the login fields. Unlike the plain login,
							// this request carries no enrollment.
							request.randomNumber = Encrypt
									.ecryptAES(mRandomNumber.getText()
											.toString());

							// execute request
							new Thread(new Runnable()
							{
								public void run()
								{
									Looper.prepare();

									EnrollmentResponse result = null;
									HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
									try
									{
										// The cast relies on executeHttps returning an
										// EnrollmentResponse for LOGIN_RANDOM_NUMBER.
										result = (EnrollmentResponse) con
												.executeHttps(
														request,
														LoginScreen.this,
														WebServices.Service.LOGIN_RANDOM_NUMBER);
									}
									catch (CertificateException e)
									{
										Logger.print(Type.ERROR, TAG_CLASS,
												"Error: sendLoginWithRandomNumberRequest: "
														+ e.toString());
									}
									// Same second-request early exit as the plain login.
									if (result != null
											&& result.isResponseSecondRequest())
										return;

									final EnrollmentResponse response = result;
									if (response != null
											&& response.isResponseOk())
									{
										// connect ok
										runOnUiThread(new Runnable()
										{
											// On success the decrypted enrollment, the trimmed
											// phone and the country code are written to
											// Preferences. The alerts step afterwards reads this
											// new enrollment back.
											public void run()
											{
												// save enrollment
												Preferences
														.getInstance(
																LoginScreen.this)
														.setEnrollment(
																Encrypt.decryptAES(response.enrollment));
												Preferences
														.getInstance(
																LoginScreen.this)
														.setPhone(
																mPhoneEditText
																		.getText()
																		.toString()
																		.trim());
												Preferences
														.getInstance(
																LoginScreen.this)
														.setConuntryCode(
																countryCode);
												// saveSettings runs after all three setters, so the
												// values are persisted together before the alerts
												// request is built.
												Preferences.getInstance(
														LoginScreen.this)
														.saveSettings();

												// update session data
												Session.getInstance(
														LoginScreen.this)
														.setIdDocument(
																mUserEditText
																		.getText()
																		.toString()
																		.toLowerCase()
																		.trim());

												Logger.print(TAG_CLASS,
														"connectOk");
												LocationUtils.getInstance(
														LoginScreen.this)
														.requestUpdates(true);

												// Get my Alerts

												if (Session.getInstance(
														LoginScreen.this)
														.canSendRequest(
																WebServices.Service.GET_MY_ALERTS))
												{
													Logger.print(TAG_CLASS,
															"sendGetMyAlertsRequest");

													// Same alerts request as in the plain login, now
													// sent with the enrollment just saved.
													final BasicRequest request = new BasicRequest();
													request.language = Encrypt
															.ecryptAES(Languages
																	.fromIsoCode(
																			Utils.getLangage().isoCode).code);
													request.enrollment = Encrypt
															.ecryptAES(Preferences
																	.getInstance(
																			LoginScreen.this)
																	.getEnrollment());
													// execute request
													new Thread(new Runnable()
													{
														public void run()
														{
															Looper.prepare();

															RestResAltBean result = null;
															HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
															try
															{
																// Same cast rule as above: GET_MY_ALERTS must yield
																// a RestResAltBean.
																result = (RestResAltBean) con
																		.executeHttps(
																				request,
																				LoginScreen.this,
																				WebServices.Service.GET_MY_ALERTS);
															}
															catch (CertificateException e)
															{
																Logger.print(
																		Type.ERROR,
																		TAG_CLASS,
																		"Error: sendGetMyAlertsRequest: "
																				+ e.toString());
																return;
															}
															if (result != null
																	&& result.isResponseSecondRequest())
																return;

															final RestResAltBean response = result;
															if (response != null
																	&& response.isResponseOk())
															{
																// request ok
																// ->
																// save data
																Session.getInstance(
																		LoginScreen.this)
																		.setMyAlertList(
																				response.alerts);

																runOnUiThread(new Runnable()
																{
																	public void run()
																	{
																		Logger.print(
																				TAG_CLASS,
																				"changeActivity");

																		// Same hand-off as the plain login: load the
																		// level-zero tree, then start the delayed screen
																		// change.
																		Session.getInstance(
																				LoginScreen.this).mListTreeLevelZero = DBManager
																				.get()
																				.getTreeListByLevelDB(
																						0);

																		// start
																		// task
																		// change
																		// screen
																		mCounterDelayStart
																				.start();
																	}
																});
															}
															else
															{
																runOnUiThread(new Runnable()
																{
																	public void run()
																	{
																		// Failure handling for alerts matches the plain
																		// login: block dialog, server error, or a
																		// connectivity-based message.
																		if (response != null)
																		{
																			if (response
																					.isBlockUser())
																			{
																				mAlertDialog
																						.show(getResources()
																								.getString(
																										R.string.ac_service_response_title_information),
																								Encrypt.decryptAES(response.codMessage)
																										+ " - "
																										+ response.getMessage(),
																								AlertDialog.AlertType.BLOCK_USER);
																			}
																			else
																			{
																				mAlertDialog
																						.show(getResources()
																								.getString(
																										R.string.ac_service_response_title_error),
																								Encrypt.decryptAES(response.codMessage)
																										+ " - "
																										+ response.getMessage());
																			}

																			Logger.print(
																					TAG_CLASS,
																					"Fail sendGetMyAlertsRequest: "
																							+ Encrypt.decryptAES(response.codMessage));
																		}
																		else
																		{
																			Logger.print(
																					TAG_CLASS,
																					"Fail sendGetMyAlertsRequest (local)");
																			if (NetworkUtils
																					.haveNetworkConnection(LoginScreen.this))
																			{
																				mAlertDialog
																						.show(getResources()
																								.getString(
																										R.string.ac_service_response_title_error),
																								getResources()
																										.getString(
																												R.string.ac_service_response_code_general_error));
																			}
																			else
																			{
																				mAlertDialog
																						.show(getResources()
																								.getString(
																										R.string.ac_service_response_title_error),
																								getResources()
																										.getString(
																												R.string.ac_service_response_code_internet_connection));
																			}
																		}
																	}
																});
															}
														}
													}).start();
												}
											}
										});
									}
									else
									{
										runOnUiThread(new Runnable()
										{
											public void run()
											{
												// Unlike the plain login, this failure branch has no
												// low-terminal or random-number case; it only tells
												// a blocked user from other errors.
												if (response != null)
												{
													if (response.isBlockUser())
													{
														mAlertDialog
																.show(getResources()
																		.getString(
																				R.string.ac_service_response_title_information),
																		Encrypt.decryptAES(response.codMessage)
																				+ " - "
																				+ response.getMessage(),
																		AlertDialog.AlertType.BLOCK_USER);
													}
													else
													{
														mAlertDialog
																.show(getResources()
																		.getString(
																				R.string.ac_service_response_title_error),
																		Encrypt.decryptAES(response.codMessage)
																				+ " - "
																				+ response.getMessage());
													}

													Logger.print(
															TAG_CLASS,
															"Fail sendLoginWithRandomNumberRequest: "
																	+ Encrypt.decryptAES(response.codMessage));
												}
												else
												{
													Logger.print(
															TAG_CLASS,
															"Fail sendLoginWithRandomNumberRequest (local)");
													// No response: chooses the general-error or
													// internet-connection message from the current
													// network state.
													if (NetworkUtils
															.haveNetworkConnection(LoginScreen.this))
													{
														mAlertDialog
																.show(getResources()
																		.getString(
																				R.string.ac_service_response_title_error),
																		getResources()
																				.getString(
																						R.string.ac_service_response_code_general_error));
													}
													else
													{
														mAlertDialog
																.show(getResources()
																		.getString(
																				R.string.ac_service_response_title_error),
																		getResources()
																				.getString(
																						R.string.ac_service_response_code_internet_connection));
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
			}
		});

		// Asks the service to recover the password. checkField(false) skips the password check,
		// because that field may be empty here.
		mRememberPassword.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mRememberPassword");

					// Generate request
					if (checkField(false)
							&& Session.getInstance(LoginScreen.this)
									.canSendRequest(
											WebServices.Service.REMEMBER_PASSWORD))
					{
						Logger.print(TAG_CLASS, "sendRememberPasswordRequest");

						this.sendRememberPasswordRequest();
					}

				}
			}

			private void sendRememberPasswordRequest()
			{
				// show loading
				mAlertDialog.showLoading();

				// This request carries language, id, country and phone, but no password and no
				// enrollment.
				final LoginRequest request = new LoginRequest();
				request.language = Encrypt.ecryptAES(Languages.fromIsoCode(
						Utils.getLangage().isoCode).code);
				request.idDocument = Encrypt.ecryptAES(
						mUserEditText.getText().toString().toUpperCase().trim());
				request.codCountry = Encrypt.ecryptAES(mCountryCode.getText()
						.toString().trim().replaceAll("\\(", "")
						.replaceAll("\\)", ""));
				request.phone = Encrypt.ecryptAES(mPhoneEditText.getText()
						.toString().trim());

				// execute request
				new Thread(new Runnable()
				{
					public void run()
					{
						Looper.prepare();

						BasicResponse result = null;
						HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
						try
						{
							result = con.executeHttps(request,
									LoginScreen.this,
									WebServices.Service.REMEMBER_PASSWORD);
						}
						catch (CertificateException e)
						{
							Logger.print(
									Type.ERROR,
									TAG_CLASS,
									"Error: sendRememberPasswordRequest: "
											+ e.toString());
							// On a certificate error the thread returns, so no dialog change is
							// posted from this request.
							return;
						}
						if (result != null && result.isResponseSecondRequest())
							return;

						final BasicResponse response = result;
						if (response != null && response.isResponseOk())
						{
							// connect ok
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// On success the loading dialog is replaced by the
									// remember-password notice.
									mAlertDialog.dismiss();
									mAlertDialog
											.show(getResources()
													.getString(
															R.string.ac_service_response_title_information)
													.toString(),
													getResources()
															.getString(
																	R.string.ac_service_response_info_remember_pass)
															.toString());
									Logger.print(TAG_CLASS,
											"sendRememberPasswordRequest OK");
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// Same failure dialogs as the other requests: block, server
									// code plus message, or a connectivity-based message.
									if (response != null)
									{
										if (response.isBlockUser())
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_information),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage(),
															AlertDialog.AlertType.BLOCK_USER);
										}
										else
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage());
										}

										Logger.print(
												TAG_CLASS,
												"Fail sendRememberPasswordRequest: "
														+ Encrypt.decryptAES(response.codMessage));
									}
									else
									{
										Logger.print(TAG_CLASS,
												"Fail sendRememberPasswordRequest (local)");
										if (NetworkUtils
												.haveNetworkConnection(LoginScreen.this))
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															getResources()
																	.getString(
																			R.string.ac_service_response_code_general_error));
										}
										else
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															getResources()
																	.getString(
																			R.string.ac_service_response_code_internet_connection));
										}
									}
								}
							});
						}
					}
				}).start();

			}
		});

		// Asks the service for a random number. It needs checkField(true), so a valid password is
		// required even though only the number is being requested.
		mGetNumber.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
				{
					mLastClickTime = SystemClock.elapsedRealtime();
					Logger.print(TAG_CLASS, "click in mGetNumber");

					// Generate request
					if (checkField(true)
							&& Session.getInstance(LoginScreen.this)
									.canSendRequest(
											WebServices.Service.GET_RANDOM_NUMBER))
					{
						Logger.print(TAG_CLASS, "sendGetRandomRequest");

						this.sendGetRandomRequest();
					}
				}
			}

			private void sendGetRandomRequest()
			{
				// show loading
				mAlertDialog.showLoading();

				// Carries the same fields as the plain login except the enrollment.
				final LoginRequest request = new LoginRequest();
				request.language = Encrypt.ecryptAES(Languages.fromIsoCode(
						Utils.getLangage().isoCode).code);
				request.idDocument = Encrypt.ecryptAES(
						mUserEditText.getText().toString().toUpperCase().trim());
				request.password = Encrypt.ecryptMD5(mPasswordEditText
						.getText().toString().trim());
				request.codCountry = Encrypt.ecryptAES(mCountryCode.getText()
						.toString().trim().replaceAll("\\(", "")
						.replaceAll("\\)", ""));
				request.phone = Encrypt.ecryptAES(mPhoneEditText.getText()
						.toString().trim());

				// execute request
				new Thread(new Runnable()
				{
					public void run()
					{
						Looper.prepare();

						BasicResponse result = null;
						HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
						try
						{
							result = con
									.executeHttps(request, LoginScreen.this,
											WebServices.Service.GET_RANDOM_NUMBER);
						}
						catch (CertificateException e)
						{
							Logger.print(
									Type.ERROR,
									TAG_CLASS,
									"Error: sendGetRandomRequest: "
											+ e.toString());
							return;
						}
						if (result != null && result.isResponseSecondRequest())
							return;

						final BasicResponse response = result;
						if (response != null && response.isResponseOk())
						{
							// connect ok
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// On success the loading dialog is replaced by the same
									// get-number notice that onCreate shows for a GET_NUMBER
									// intent.
									mAlertDialog.dismiss();
									mAlertDialog
											.show(getResources()
													.getString(
															R.string.ac_service_response_title_information),
													getResources()
															.getString(
																	R.string.ac_service_response_info_get_number));
									Logger.print(TAG_CLASS,
											"sendGetRandomRequest OK");
								}
							});
						}
						else
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									// Same failure handling as the other requests of this screen.
									if (response != null)
									{
										if (response.isBlockUser())
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_information),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage(),
															AlertDialog.AlertType.BLOCK_USER);
										}
										else
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															Encrypt.decryptAES(response.codMessage)
																	+ " - "
																	+ response.getMessage());
										}

										Logger.print(
												TAG_CLASS,
												"Fail sendGetRandomRequest: "
														+ Encrypt.decryptAES(response.codMessage));
									}
									else
									{
										Logger.print(TAG_CLASS,
												"Fail sendGetRandomRequest (local)");
										if (NetworkUtils
												.haveNetworkConnection(LoginScreen.this))
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															getResources()
																	.getString(
																			R.string.ac_service_response_code_general_error));
										}
										else
										{
											mAlertDialog
													.show(getResources()
															.getString(
																	R.string.ac_service_response_title_error),
															getResources()
																	.getString(
																			R.string.ac_service_response_code_internet_connection));
										}
									}
								}
							});
						}
					}
				}).start();

			}
		});

		// change content description for country code to custom spinner
		String codeCountry = mCountryCode.getText().toString().trim()
				.replaceAll("\\(", "").replaceAll("\\)", "");
		// The content description is built once here from the initial code, for example "+1"
		// followed by the ac_country_code string. A later spinner change updates only the button
		// text.
		mCountryCode.setContentDescription(codeCountry + " "
				+ this.getString(R.string.ac_country_code));

	}

	/**
	 * Only actions listed in mFilter reach this receiver, so action is always one of the five
	 * strings checked below and is not null.
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action " + action);

			// Handles the LOW_TERMINAL choice. If Session allows it, the stored enrollment is
			// cleared and ACTIVATE_TERMINAL is sent with id, country and phone.
			if (action.equals("com.meldetec.action.LOW_TERMINAL"))
			{
				if (Session.getInstance(LoginScreen.this).canSendRequest(
						WebServices.Service.ACTIVATE_TERMINAL))
				{
					Logger.print(TAG_CLASS, "sendActivateTerminal");

					// clean enrollment
					Preferences.getInstance(LoginScreen.this).setEnrollment(
							null);
					Preferences.getInstance(LoginScreen.this).saveSettings();

					// show loading
					mAlertDialog.showLoading();

					// No password is sent for terminal activation.
					final LoginRequest request = new LoginRequest();
					request.language = Encrypt.ecryptAES(Languages.fromIsoCode(
							Utils.getLangage().isoCode).code);
					request.idDocument = Encrypt.ecryptAES(mUserEditText
							.getText().toString().toUpperCase().trim());
					request.codCountry = Encrypt.ecryptAES(mCountryCode
							.getText().toString().trim().replaceAll("\\(", "")
							.replaceAll("\\)", ""));
					request.phone = Encrypt.ecryptAES(mPhoneEditText.getText()
							.toString().trim());

					// execute request
					new Thread(new Runnable()
					{
						public void run()
						{
							// Worker thread with a Looper, as in the other requests.
							Looper.prepare();

							BasicResponse result = null;
							HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
							try
							{
								result = con.executeHttps(
										request, LoginScreen.this,
										WebServices.Service.ACTIVATE_TERMINAL);
							}
							catch (CertificateException e)
							{
								Logger.print(Type.ERROR, TAG_CLASS,
										"Error: sendRememberPasswordRequest: "
												+ e.toString());
								return;
							}
							// Second-request responses end the thread with no UI work.
							if (result != null
									&& result.isResponseSecondRequest())
								return;

							final BasicResponse response = result;
							if (response != null && response.isResponseOk())
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										// On success the notice is shown and the screen switches
										// to the second-login layout, where a random number
										// finishes the enrollment.
										mAlertDialog.dismiss();
										mAlertDialog
												.show(getResources()
														.getString(
																R.string.ac_service_response_title_information),
														getResources()
																.getString(
																		R.string.ac_service_response_info_second_enrollment));

										mFirstLogin.setVisibility(View.GONE);
										mSecondLogin
												.setVisibility(View.VISIBLE);

										Logger.print(TAG_CLASS,
												"sendActivateTerminalRequest OK");
									}
								});
							}
							else
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										// Failure handling mirrors the other requests. The server
										// code is logged only in the non-block case.
										if (response != null)
										{
											if (response.isBlockUser())
											{
												mAlertDialog
														.show(getResources()
																.getString(
																		R.string.ac_service_response_title_information),
																Encrypt.decryptAES(response.codMessage)
																		+ " - "
																		+ response.getMessage(),
																AlertDialog.AlertType.BLOCK_USER);
											}
											else
											{
												mAlertDialog
														.show(getResources()
																.getString(
																		R.string.ac_service_response_title_error),
																Encrypt.decryptAES(response.codMessage)
																		+ " - "
																		+ response.getMessage());
												Logger.print(
														TAG_CLASS,
														"Fail sendRememberPasswordRequest: "
																+ Encrypt.decryptAES(response.codMessage));
											}
										}
										else
										{
											Logger.print(TAG_CLASS,
													"Fail sendRememberPasswordRequest (local)");
											if (NetworkUtils
													.haveNetworkConnection(LoginScreen.this))
											{
												mAlertDialog
														.show(getResources()
																.getString(
																		R.string.ac_service_response_title_error),
																getResources()
																		.getString(
																				R.string.ac_service_response_code_general_error));
											}
											else
											{
												mAlertDialog
														.show(getResources()
																.getString(
																		R.string.ac_service_response_title_error),
																getResources()
																		.getString(
																				R.string.ac_service_response_code_internet_connection));
											}
										}
									}
								});
							}
						}
					}).start();
				}
			} // if that should be finish the current activity
			else if (action.equals("com.meldetec.action.BLOCK_USER")) // return to
																// login or if
																// you are in
																// login will
																// reload with
																// the error
																// code
			{
				// BLOCK_USER reopens this screen as the root of a new, cleared task and finishes
				// the current instance.
				Logger.print(TAG_CLASS, "startLogin");
				Intent in = new Intent(LoginScreen.this, LoginScreen.class);

				// start a new task with a cleared stack
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
				finish();
			}
			else if (action.equals("com.meldetec.action.CODE_RECEIVED"))
			{
				// CODE_RECEIVED must carry extras, since getExtras() is used directly. A missing
				// SMS_CODE leaves the random-number field as it was.
				String code = intent.getExtras().getString("com.meldetec.intent.extra.SMS_CODE", null);
				if (code != null)
				{
					mRandomNumber.setText(code);
				}
			}
			else if (action.equals("com.meldetec.action.PASSWORD_RECEIVED"))
			{
				// PASSWORD_RECEIVED uses the same SMS_CODE key but writes the value into the
				// password field.
				String code = intent.getExtras().getString("com.meldetec.intent.extra.SMS_CODE", null);
				if (code != null)
				{
					mPasswordEditText.setText(code);
				}
			}
			else if (action.equals("com.meldetec.action.SPINNER_CHANGE"))
			{
				// Closes the spinner menu. The intent must carry extras holding a non-null
				// serialized _SpinnerItem, or the switch below throws.
				mAlertDialog.dismiss();
				_SpinnerItem item = (_SpinnerItem) intent.getExtras()
						.getSerializable("com.meldetec.intent.extra.SPINNER_ITEM_OBJECT");

				switch (item.mType)
				{
					case COUNTRY_CODE:
						// The same ")" split as in onCreate, so a picked "(+1) Name" shows as
						// "(+1)". Other spinner types are ignored.
						mCountryCode.setText(item.mText.split("\\)")[0] + ")");
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Counts down 1000 ms with an interval of Long.MAX_VALUE, far longer than the whole span, so
	 * the timer works as a one-second one-shot delay. onTick does nothing.
	 */
	CountDownTimer mCounterDelayStart = new CountDownTimer(1000,
			Long.MAX_VALUE)
	{

		@Override
		public void onTick(long millisUntilFinished)
		{

		}

		@Override
		public void onFinish()
		{
			Logger.print(TAG_CLASS, "startCreateAlerts");

			// Closes the loading dialog and opens TabsScreen with NEW_TASK and CLEAR_TASK, which
			// clears the task this screen is in.
			mAlertDialog.dismiss();
			Intent in2 = new Intent(LoginScreen.this, TabsScreen.class);
			// start a new task with a cleared stack
			in2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in2);
		}
	};

	/**
	 * Double-brace initialiser listing the five actions mListener handles. Priority 1 only affects
	 * ordered broadcasts.
	 */
	private final IntentFilter mFilter = new IntentFilter()
	{
		{
			setPriority(1);
			addAction("com.meldetec.action.LOW_TERMINAL");
			addAction("com.meldetec.action.BLOCK_USER");
			addAction("com.meldetec.action.CODE_RECEIVED");
			addAction("com.meldetec.action.PASSWORD_RECEIVED");
			addAction("com.meldetec.action.SPINNER_CHANGE");
		}
	};

	@Override
	protected void onResume()
	{
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		// From API 33 the receiver is registered as not exported. On older versions it only
		// accepts broadcasts from senders holding Constant.BROADCAST_PERMISSION.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(mListener, mFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
		}
		// _UserData is cleared on every resume, including the return from NewUserP1Screen or
		// HelpScreen.
		_UserData.getInstance().clearData();
	}

	@Override
	protected void onPause()
	{
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		// Matches the registration in onResume. Broadcasts sent while the screen is paused, such
		// as an SMS code, are not received.
		unregisterReceiver(mListener);

	}

	// called by xml click listener
	public void infoClick(View v)
	{
		// Shows the clicked view's tag as an information message. The view must have a non-null
		// tag, or toString() throws.
		if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
		{
			mLastClickTime = SystemClock.elapsedRealtime();
			Logger.print(TAG_CLASS, "click in infoClick");

			mAlertDialog.show(
					getResources().getString(
							R.string.ac_service_response_title_information),
					v.getTag().toString());
		}
	}

	// called by xml click listener
	public void termOfUseClick(View v)
	{
		if (SystemClock.elapsedRealtime() - mLastClickTime >= Constant.CLICK_TIME)
		{
			mLastClickTime = SystemClock.elapsedRealtime();
			Logger.print(TAG_CLASS, "click in termOfUseClick");

			// Opens the legal text through the shared dialog, debounced like every other click.
			mAlertDialog.showLegal(this);
		}
	}

	// check fields
	final boolean checkField(boolean checkPassword)
	{
		// Fields are checked in order: id, password, phone, country code. Only the first failure
		// is shown, and the result is true only when every check passes. For example, a valid id
		// with a bad phone shows only the phone error, and the country code is never checked.
		boolean result = false;
		Logger.print(TAG_CLASS, "checkField");

		// check user
		if ("".equals(mUserEditText.getText().toString().trim())
				|| mUserEditText.getText().toString().trim().contains(" "))
		{
			mAlertDialog
					.show(getResources()
							.getString(R.string.ac_service_response_title_error)
							.toString(),
							getResources()
									.getString(
											R.string.ac_service_response_error_fail_user)
									.toString());
			Logger.print(TAG_CLASS, "Fail id document");
		}
		else
		{ // check pass
			// Skipped when checkPassword is false. Otherwise the trimmed password must pass
			// Utils.checkPassword and must not equal the trimmed id; the comparison is
			// case-sensitive.
			if (checkPassword
					&& (!Utils.checkPassword(mPasswordEditText.getText()
							.toString().trim()) || mPasswordEditText.getText()
							.toString().trim()
							.equals(mUserEditText.getText().toString().trim())))
			{
				mAlertDialog
						.show(getResources()
								.getString(
										R.string.ac_service_response_title_error)
								.toString(),
								getResources()
										.getString(
												R.string.ac_service_response_error_fail_password)
										.toString());
				Logger.print(TAG_CLASS, "Fail password");
			}
			else
			{ // check phone
				// The trimmed phone must be non-empty and pass Utils.checkPhoneNumber.
				if ("".equals(mPhoneEditText.getText().toString().trim())
						|| !Utils.checkPhoneNumber(mPhoneEditText.getText()
								.toString().trim()))
				{
					mAlertDialog
							.show(getResources()
									.getString(
											R.string.ac_service_response_title_error)
									.toString(),
									getResources()
											.getString(
													R.string.ac_service_response_error_fail_phone)
											.toString());
					Logger.print(TAG_CLASS, "Fail phone");
				}
				else
				{ // check country code
					// The button text is compared without trimming. dismiss runs first so the
					// country-code error replaces any dialog already showing.
					if ("".equals(mCountryCode.getText().toString()))
					{
						mAlertDialog.dismiss();
						mAlertDialog
								.show(getResources()
										.getString(
												R.string.ac_service_response_title_error)
										.toString(),
										getResources()
												.getString(
														R.string.ac_service_response_error_fail_country_code)
												.toString());
						Logger.print(TAG_CLASS, "Fail Contry Code");
					}
					else
					{
						result = true;
					}
				}
			}
		}

		return result;
	}
}
