/*
 * Drives app startup from the splash screen. onResume checks permissions; init then checks the
 * device (SIM, network, mock location, developer options, location) and, if every check passes,
 * starts a chain of HTTPS calls. Each call runs on its own worker thread and posts its follow-up
 * to the UI thread: CHECK_SYSTEM, then GET_TREE and/or GET_ICONS when local data is missing, then
 * CHECK_LOGIN and GET_MY_ALERTS. Two flags must both be true before the screen moves to the login
 * screen or, after a further 1800 ms delay timer, to the tabs screen: mFinishCounter, set by a
 * 3000 ms minimum-display timer, and mFinishProcess, set when the chain ends. A broadcast
 * receiver, live only between onResume and onPause, ends or reroutes the screen on dialog
 * outcomes.
 */
package com.meldetec.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.RelativeLayout;

import com.meldetec.R;
import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.Title;
import com.meldetec.ui.common.BaseActivity;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomTypeface;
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
import com.meldetec.web_service.request.GetTreeRequest;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.web_service.response.CheckLoginResponse;
import com.meldetec.web_service.response.IconListResponse;
import com.meldetec.web_service.response.RestResAltBean;
import com.meldetec.web_service.response.RestResultAlertsResponse;
import com.meldetec.widgets.AlertDialog.AlertType;
import com.meldetec.widgets.ProgressWheel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import library.utils.security.securedata.SecureData;

public class SplashScreen extends BaseActivity {

	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop. init hands it to
	 * LocationUtils.locationRequest when location is off.
	 */
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Holds this activity for the showCalls dialogs, which are opened from anonymous Runnables
	 * where a plain this would mean the Runnable.
	 */
	Activity mActivity;

	/**
	 * Set in onCreate, and set again in init if DBManager.dBHelper is null. It is used both on
	 * worker threads and on the UI thread.
	 */
	DBManager dbManager;

	static final String TAG_CLASS = SplashScreen.class.getSimpleName();

	/**
	 * Rendezvous flags, written and read only in timer callbacks and runOnUiThread bodies.
	 * mFinishProcess marks the end of the request chain and mFinishCounter the end of the minimum
	 * display time. Whichever of the two events happens second performs the navigation.
	 */
	boolean mFinishProcess = false;
	boolean mFinishCounter = false;

	/**
	 * True only after GET_MY_ALERTS succeeds. It makes the minimum timer choose the tabs path over
	 * the login screen.
	 */
	boolean mLogin = false;

	/**
	 * Set once the permission-denied dialog has been shown. From then on onResume neither requests
	 * permissions again nor runs init, so the system prompt and the dialog cannot loop.
	 */
	private boolean showAlertPermission = false;
	/**
	 * Set when request 5 returns RESULT_CANCELED in onActivityResult. With it set, init shows the
	 * GPS-off dialog instead of asking for location settings again.
	 */
	private boolean locationRequested = false;

	/**
	 * Minimum display time of 3000 ms. The tick interval of Long.MAX_VALUE is longer than the
	 * duration, so the timer acts as a one-shot delay and only onFinish does work. init starts it
	 * and onPause cancels it, so every resume restarts the full 3000 ms.
	 */
	private CountDownTimer mCounterMinTimeSplashScreen = new CountDownTimer(
			3000, Long.MAX_VALUE) {

		@Override
		public final void onTick(final long millisUntilFinished) {

		}

		@Override
		public final void onFinish() {

			mFinishCounter = true;

			// If the chain already ended, its navigation was deferred to here. Example: a login
			// failure at 1200 ms ran startLogin, which did nothing because mFinishCounter was
			// false, so this branch repeats the call at 3000 ms. If the chain is still running,
			// its own end will navigate instead.
			if (mFinishProcess) {
				// Timer and requests finished
				if (mLogin) {
					// Logged in correctly
					loadTreeLevelZero();

				} else {
					// Need to log in
					startLogin();
				}
			}
		}
	};

	/**
	 * Extra 1800 ms delay, started only by loadTreeLevelZero once the minimum timer is done, and
	 * cancelled in onPause. Example: the chain ends at 1200 ms, the minimum timer fires at 3000 ms
	 * and this fires at 4800 ms; if the chain ends at 5000 ms, this fires at 6800 ms.
	 */
	CountDownTimer mCounterDelayStart = new CountDownTimer(1800, Long.MAX_VALUE) {

		@Override
		public final void onTick(final long millisUntilFinished) {

		}

		@Override
		public final void onFinish() {

			Logger.print(TAG_CLASS, "startCreateAlerts");

			// Whether this one alert row exists locally decides between refreshing the data and
			// opening the tabs screen.
			com.meldetec.orm.dao.Alert alertDao = dbManager
					.getAlertByAlertCode("111299399499599");

			if (alertDao == null) {

				// Clearing icons first means a successful GET_TREE also continues to GET_ICONS.
				// When canSendRequest allows each step, either branch ends in GET_MY_ALERTS and
				// loadTreeLevelZero, which restarts this timer, so the lookup runs again after the
				// refresh.
				dbManager.deleteIconTable();

				if (dbManager.isEmptyNewsTables()) {
					sendGetTreeRequest();
				} else {
					sendGetIconsRequest();
				}

			} else {
				// Start listening for GPS updates.
				LocationUtils.getInstance(SplashScreen.this).requestUpdates(
						true);

				Intent intent = new Intent(SplashScreen.this, TabsScreen.class);
				// CLEAR_TASK together with NEW_TASK removes the splash from the task, so Back from
				// the tabs screen cannot return here.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(intent);
				finish();
			}
		}
	};

	/**
	 * Runs CHECK_LOGIN with the encrypted language code and stored enrollment. Success stores the
	 * document id and moves on to GET_MY_ALERTS, and a blocked user gets the block dialog. Any
	 * other failure, including a null response, marks the chain ended without login and goes to
	 * startLogin.
	 */
	private void sendCheckLoginRequest() {
		Logger.print(TAG_CLASS, "sendCheckLoginRequest");

		final BasicRequest request = new BasicRequest();
		// The language is sent as the Languages enum code looked up by the app's ISO code,
		// AES-encrypted like every field in these requests.
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(
				Utils.getLangage().isoCode).code);

		request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(SplashScreen.this).getEnrollment());

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Gives the worker thread a Looper, which Android requires before code on that
				// thread creates a Handler. Every request thread in this class opens with the same
				// call.
				Looper.prepare();

				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

				final CheckLoginResponse response;

				// A CertificateException ends the thread after logging. No dialog or next step is
				// posted, so the splash keeps its spinner.
				try {
					response = (CheckLoginResponse) con.executeHttps(request,
							SplashScreen.this,
							WebServices.Service.CHECK_LOGIN);

				} catch (CertificateException e) {
					Logger.print(Logger.Type.ERROR, TAG_CLASS,
							"Error: sendCheckLoginRequest: " + e.toString());
					return;
				}

				// Ignore responses flagged as second request
				if (response == null || !response.isResponseSecondRequest()) {

					if ((response != null) && (response.isResponseOk())) {

						// The document id is decrypted and lowercased before being stored in the
						// session.
						Session.getInstance(SplashScreen.this).setIdDocument(
								Encrypt.decryptAES(response.idDocumento).toLowerCase());

						Logger.print(TAG_CLASS, "sendCheckLoginRequest OK");

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// canSendRequest gates every step of the chain. When it returns
								// false, the chain stops here with nothing shown.
								if (Session.getInstance(SplashScreen.this)
										.canSendRequest(
												WebServices.Service.GET_MY_ALERTS)) {
									sendGetMyAlertsRequest();
								}
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (response != null && response.isBlockUser()) {
									// The block dialog leaves mFinishProcess unset, so neither
									// timer navigates. The BLOCK_USER action handled in mListener
									// leads to the welcome screen.
									mAlertDialog.show(getResources().getString(
											R.string.alert_title),
											Encrypt.decryptAES(response.codMessage) + " - "
													+ response.getMessage(),
													AlertType.BLOCK_USER);
								} else {
									Logger.print(TAG_CLASS,
											"Fail sendCheckLoginRequest");

									// Marks the chain ended without login. startLogin navigates
									// now if 3000 ms have passed; otherwise the minimum timer's
									// onFinish calls it.
									mFinishProcess = true;
									mLogin = false;
									startLogin();
								}
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Fetches the user's alerts with the same language and enrollment fields as CHECK_LOGIN.
	 * Success stores them in the session, and this is the only path that sets mLogin to true.
	 */
	private void sendGetMyAlertsRequest() {
		Logger.print(TAG_CLASS, "sendGetMyAlertsRequest");

		final BasicRequest request = new BasicRequest();
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(
				Utils.getLangage().isoCode).code);

		request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(this).getEnrollment());

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();

				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

				final RestResAltBean response;

				try {
					response = (RestResAltBean) con.executeHttps(request,
							SplashScreen.this,
							WebServices.Service.GET_MY_ALERTS);
				} catch (CertificateException e) {
					Logger.print(Logger.Type.ERROR, TAG_CLASS,
							"Error: sendGetMyAlertsRequest: " + e.toString());
					return;
				}

				// Ignore responses flagged as second request
				if (response == null || !response.isResponseSecondRequest()) {
					if ((response != null) && (response.isResponseOk())) {

						Session.getInstance(SplashScreen.this).setMyAlertList(
								response.alerts);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								mFinishProcess = true;
								mLogin = true;
								// Loads the tree and, if the minimum time is over, starts the 1800
								// ms delay. Otherwise the minimum timer's onFinish runs
								// loadTreeLevelZero again.
								loadTreeLevelZero();
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// A non-null response carries a server error code. A null one
								// means the request failed locally, and the network check
								// separates a server error (connected) from a missing connection.
								// No flag is set on this path, so the timers will not navigate
								// away.
								if (response != null) {

									if (response.isBlockUser()) {
										mAlertDialog.show(
												getResources().getString(
														R.string.alert_title),
														Encrypt.decryptAES(response.codMessage)
														+ " - "
														+ response.getMessage(),
														AlertType.BLOCK_USER);
									} else {
										mAlertDialog.show(getResources()
												.getString(R.string.error),
												Encrypt.decryptAES(response.codMessage) + " - "
														+ response.getMessage());
									}

									Logger.print(TAG_CLASS,
											"Fail sendGetMyAlertsRequest : "
													+ Encrypt.decryptAES(response.codMessage));

								} else { /* Local error */
									Logger.print(TAG_CLASS,
											"Fail sendGetMyAlertsRequest (local)");

									if (NetworkUtils
											.haveNetworkConnection(SplashScreen.this)) {
										// Connected but request failed =
										// Server Error
										mAlertDialog.show(getResources()
												.getString(R.string.error),
												getResources()
														.getString(
																R.string.alert_msg_request_server_error));

									} else {
										// not connected - local error
										mAlertDialog
										.show(getResources()
												.getString(
														R.string.error),
														getResources()
														.getString(
																R.string.alert_msg_local_error));
									}
								}
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Caches the level-0 tree rows from the database in the session. Calling cancel before start
	 * restarts the delay from a full 1800 ms even if it was already running, so repeated calls
	 * never leave two countdowns.
	 */
	private void loadTreeLevelZero() {

		Session.getInstance(this).mListTreeLevelZero =
				dbManager.getTreeListByLevelDB(0);

		if (mFinishCounter) {
			mCounterDelayStart.cancel();
			mCounterDelayStart.start();
		}
	}

	/**
	 * Navigates to the welcome screen only after the minimum display time. Called earlier it does
	 * nothing, and the minimum timer's onFinish calls it again once mFinishProcess is set.
	 */
	private void startLogin() {
		if (mFinishCounter) {
			Logger.print(TAG_CLASS, "startLogin");

			Intent intent = new Intent(SplashScreen.this, WelcomeScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(intent);

			finish();
		}
	}

	/**
	 * Downloads the tree with only the language field set. On success it saves the returned update
	 * date and fills alert messages, titles and tree alerts on the worker thread. It then
	 * continues to GET_ICONS if the icon table is empty, or to CHECK_LOGIN otherwise.
	 */
	private void sendGetTreeRequest() {

		Logger.print(TAG_CLASS, "sendGetTreeRequest");

		final GetTreeRequest request = new GetTreeRequest();
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(
				Utils.getLangage().isoCode).code);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				Looper.prepare();

				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

				final RestResultAlertsResponse response;

				try {
					response = (RestResultAlertsResponse) con.executeHttps(
							request, SplashScreen.this,
							WebServices.Service.GET_TREE);
				} catch (CertificateException e) {
					Logger.print(Logger.Type.ERROR, TAG_CLASS,
							"Error: sendGetTreeRequest: " + e.toString());
					return;
				}

				// Ignore responses flagged as second request
				if (response == null || !response.isResponseSecondRequest()) {
					if ((response != null) && (response.isResponseOk())) {

						Logger.print(TAG_CLASS, "sendGetTreeRequest OK");
						// This stored date is what init later sends as request.date in
						// CHECK_SYSTEM.
						Preferences.getInstance(SplashScreen.this)
								.setDateOfUpdate(Encrypt.decryptAES(response.date));
						Preferences.getInstance(SplashScreen.this)
								.saveSettings();

						// The response's decrypted language is saved with messages and titles.
						// onCreate later compares the first title's language with the app's
						// language and deletes the tree on a mismatch.
						dbManager.insertListAlertMessages(response.alertType,
								Encrypt.decryptAES(response.language));

						dbManager.insertListTitles(response.textLevels,
								Encrypt.decryptAES(response.language));

						dbManager.insertListAlerts(response.treeAlerts);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (dbManager.isEmptyTableIcons()) {

									if (Session.getInstance(SplashScreen.this)
											.canSendRequest(
													WebServices.Service.GET_ICONS)) {
										sendGetIconsRequest();
									}

								} else {

									if (Session.getInstance(SplashScreen.this)
											.canSendRequest(
													WebServices.Service.CHECK_LOGIN)) {
										sendCheckLoginRequest();
									}
								}
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Defaults used when the response is null. A null response
								// therefore always ends in the showCalls dialog, because codMsg
								// still equals the default code string below.
								String codMsg = getResources().getString(
										R.string.alert_msg_system_is_currently_ko_cod)
										.toString();

								String msg = getResources().getString(
										R.string.alert_msg_system_is_currently_ko)
										.toString();

								if (response != null) {

									// While finishing, a blocked user falls through to the else
									// branch: codMsg and msg come from the response, the
									// isFinishing check below skips every dialog, and only the log
									// runs.
									if (response.isBlockUser() && !isFinishing()) {
										mAlertDialog
										.show(getResources()
												.getString(
														R.string.alert_title),
														Encrypt.decryptAES(response.codMessage)
														+ " - "
														+ response.getMessage(),
														AlertType.BLOCK_USER);
										return;
									} else {
										codMsg = Encrypt.decryptAES(response.codMessage);
										msg = response.getMessage();
									}
								}

								if (!isFinishing()) {
									// Picks the dialog by comparing codMsg with the default code
									// string. Equal (a null response, or the server sending that
									// same code) shows showCalls; any other code shows the code
									// and message.
									if (codMsg.equals(getResources()
											.getString(
													R.string.alert_msg_system_is_currently_ko_cod)
													.toString())) {

										mAlertDialog
										.showCalls(
												mActivity,
												AlertType.SYSTEM_NO_AVIABLE);
									} else {
										/* Server Error */
										mAlertDialog
										.show(getResources()
												.getString(
														R.string.alert_title),
														codMsg + " - " + msg,
														AlertType.SYSTEM_NO_AVIABLE);
									}
								}

								Logger.print(TAG_CLASS,
										"Fail sendGetTreeRequest : " + codMsg);
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Downloads icons, saves the update date and the icons, then continues to CHECK_LOGIN. Its
	 * failure handling matches sendGetTreeRequest's, including the showCalls fallback for a null
	 * response.
	 */
	private void sendGetIconsRequest() {

		Logger.print(TAG_CLASS, "sendGetIconsRequest");

		final BasicRequest request = new BasicRequest();
		request.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(
				Utils.getLangage().isoCode).code);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				Looper.prepare();

				HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

				final IconListResponse response;

				try {
					response = (IconListResponse) con.executeHttps(request,
							SplashScreen.this, WebServices.Service.GET_ICONS);
				} catch (CertificateException e) {
					Logger.print(Logger.Type.ERROR, TAG_CLASS,
							"Error: sendGetIconsRequest: " + e.toString());
					return;
				}

				// Ignore responses flagged as second request
				if (response == null || !response.isResponseSecondRequest()) {

					if ((response != null) && (response.isResponseOk())) {

						Preferences.getInstance(SplashScreen.this)
								.setDateOfUpdate(Encrypt.decryptAES(response.date));
						Preferences.getInstance(SplashScreen.this)
								.saveSettings();
						// Icons are inserted on the worker thread before the UI thread is asked to
						// continue, so CHECK_LOGIN starts only after they are stored.
						dbManager.insertListIcons(response.iconList);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (Session.getInstance(SplashScreen.this)
										.canSendRequest(
												WebServices.Service.CHECK_LOGIN)) {
									sendCheckLoginRequest();
								}
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								String codMsg = getResources().getString(
										R.string.alert_msg_system_is_currently_ko_cod)
										.toString();

								String msg = getResources().getString(
										R.string.alert_msg_system_is_currently_ko)
										.toString();

								if (response != null) {

									if (response.isBlockUser() && !isFinishing()) {
										mAlertDialog
										.show(getResources()
												.getString(
														R.string.alert_title),
														Encrypt.decryptAES(response.codMessage)
														+ " - "
														+ response.getMessage(),
														AlertType.BLOCK_USER);
										return;
									} else {
										codMsg = Encrypt.decryptAES(response.codMessage);
										msg = response.getMessage();
									}
								}

								if (!isFinishing()) {
									if (codMsg.equals(getResources()
											.getString(
													R.string.alert_msg_system_is_currently_ko_cod)
													.toString())) {

										mAlertDialog
										.showCalls(
												mActivity,
												AlertType.SYSTEM_NO_AVIABLE);
									} else {
										mAlertDialog
										.show(getResources()
												.getString(
														R.string.alert_title),
														codMsg + " - "
																+ msg,
																AlertType.SYSTEM_NO_AVIABLE);
									}
								}
								Logger.print(TAG_CLASS,
										"Fail sendGetIconsRequest : "
												+ codMsg);
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Prepares the state that init relies on: the location client, the database manager, secure
	 * storage and the notification alert id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.print(TAG_CLASS, "onCreate");

		final RelativeLayout container;

		setContentView(R.layout.activity_splash_screen);

		super.onCreate(savedInstanceState);

		container = (RelativeLayout) findViewById(R.id.splash_screen_layout);

		mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
		.addApi(LocationServices.API).build();

		mActivity = this;

		dbManager = DBManager.get();

		initSecureScope();

		if (getIntent() != null) {
			// getStringExtra yields null when the extra is absent, so a normal launch clears any
			// earlier id held in the session.
			Session.getInstance(this).mIdAlertNotification =
					getIntent().getStringExtra("com.meldetec.intent.extra.ALERT_ID");
		}

		// Apply background image
		if (Utils.getLangage() == Enums.LanguageCode.SPAIN
				|| Utils.getLangage() == Enums.LanguageCode.CATALAN
				|| Utils.getLangage() == Enums.LanguageCode.GALLEGO
				|| Utils.getLangage() == Enums.LanguageCode.EUSKERA) {
			// The four listed language codes get the splash_screen_spain background; every other
			// language gets splash_screen.
			container.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.splash_screen_spain));
		} else {
			container.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.splash_screen));
		}

		// Compares the stored tree language with the app's language code and deletes the stored
		// tree on a mismatch. The tree language is the first title's language, parsed as a decimal
		// integer, so parseInt throws on a non-numeric value. A null or empty title list skips the
		// check.
		List<Title> list = dbManager.getAllTitles();

		if (list != null && list.size() > 0) {
			Title elem = list.get(0);

			int languageTree = Integer.parseInt(elem.language);
			int languageApp = Utils.getLangage().code;

			if (languageApp != languageTree) {
				// Idioma de base de datos y aplicación distinto
				dbManager.deleteDBTree();
			}
		}

		// Creates the base font helper
		CustomTypeface.getInstance(getApplicationContext());

		/* Show loading wheel */
		ProgressWheel wheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		wheel.spin();

		Session.getInstance(this);
	}

	/**
	 * Initializes SecureData with a fixed key string and an empty success callback. init calls it
	 * again when the database helper has been lost.
	 */
	private void initSecureScope() {
		SecureData.init(this, "SECURE_DATA_KEY_PLACEHOLDER",
				new SecureData.Callback() {
			@Override
			public void onSuccess() {
			}
		});
	}

	/**
	 * Returns, in a fixed order, each of the twelve listed permissions that is not currently
	 * granted; an empty list means all are granted. onResume passes the list to
	 * requestPermissions, and onRequestPermissionsResult uses it to re-check.
	 */
	private List<String> getDeniedPermissions() {
		List<String> permissions = new ArrayList<>();

		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CALL_PHONE);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.VIBRATE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.VIBRATE);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_TASKS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.GET_TASKS);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.RECEIVE_SMS);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.SEND_SMS);
		}
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.READ_SMS);
		}

		return permissions;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Request code 1 is the one onResume uses when requesting permissions.
			case 1: {
				// This re-checks the current state rather than grantResults, so any permission
				// still denied shows the dialog. With all granted, the onResume that follows runs
				// init.
				if (!getDeniedPermissions().isEmpty()) {
					mAlertDialog.show(getResources().getString(R.string.alert_title),
							getString(R.string.alert_gps_permission_not_granted),
							AlertType.PERMISSIONS);

					// Stops later onResume calls from re-requesting permissions and running init
					// while the dialog is up.
					showAlertPermission = true;
				}
				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();

		// Registered with Constant.BROADCAST_PERMISSION, so only senders holding that permission
		// reach mListener. onPause unregisters it, so every resume must register again.
		registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);

		// On Android 6.0 and later, missing permissions are requested with code 1. The system
		// prompt pauses this activity, and onResume runs again when it closes: all granted leads
		// to init, while anything denied leads to the dialog and showAlertPermission. Earlier
		// versions grant permissions at install, so init runs directly.
		if (!showAlertPermission) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Check if we have permissions available
				List<String> permissions = getDeniedPermissions();
				if (!permissions.isEmpty()) {
					// Permissions were not granted before, request them.
					requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
				} else {
					// Permission already granted
					Logger.print(TAG_CLASS, "Init");
					init();
				}
			} else {
				Logger.print(TAG_CLASS, "Init");
				init();
			}
		}
	}

	/**
	 * Runs on every resume once permissions are in place. It restores the database and secure
	 * storage if needed, restarts the minimum timer and clears language-mismatched data. It then
	 * runs the device checks in a fixed order: only the first failing check shows its dialog, and
	 * only a device that passes all of them sends CHECK_SYSTEM.
	 */
	@TargetApi(23)
	private void init() {
		// DBManager.get() runs before dBHelper is tested. If the helper is still null afterwards,
		// dbManager is fetched again and secure storage is re-initialized.
		DBManager.get();

		// Reopen the database if its helper is gone
		if (DBManager.dBHelper == null) {
			// Get the db manager
			dbManager = DBManager.get();

			// generate keys again
			initSecureScope();
		}

		// Start min timer for splash screen
		mCounterMinTimeSplashScreen.start();

		// DEVELOPMENT_SETTINGS_ENABLED defaults to 0 when unset, so a missing setting counts as
		// off. The result matters only on Android 6.0 and later.
		Boolean isDevOptionsActivated = (Settings.Secure
				.getInt(getContentResolver(),
						Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);

		// Runs whatever the device checks below decide. A language change deletes both the tree
		// and the alert messages, whereas onCreate deletes only the tree.
		if (!dbManager.checkDBLanguage(Utils.getLangage().code)) {
			Logger.print(TAG_CLASS, "onResume - Language changed");
			dbManager.deleteDBTree();
			dbManager.deleteAlertMessageDB();
		}

		// SIM readiness is checked first, so a missing SIM hides every later problem.
		if (!Utils.isSimCardReady(this)) {
			mAlertDialog
					.show(getResources().getString(R.string.alert_title),
							getResources().getString(
									R.string.alert_need_sim_card),
							AlertType.SIM_CARD);
			Logger.print(TAG_CLASS, "onResume - No SIM");
		} else if (Utils.simChanged(this)) {
			/*
			 * If the SIM card was changed clear enrollment and SIM card number
			 * saved.
			 */
			Preferences.getInstance(this).setEnrollment(null);
			// Enrollment and the stored SIM serial are both cleared and saved before the dialog
			// appears, so the cleared values persist whatever the user answers.
			Preferences.getInstance(this).setSimSerialNumber(null);
			Preferences.getInstance(this).saveSettings();

			Logger.print(TAG_CLASS, "onResume - SIM SERIAL changed");

			mAlertDialog.showTwoButton(this,
					getResources().getString(R.string.alert_title),
					getResources().getString(R.string.alert_sim_changed)
							.toString(), AlertType.SIM_SERIAL_CHANGED);
		} else if (!NetworkUtils.haveNetworkConnection(this)) {
			mAlertDialog.show(getResources().getString(R.string.error),
					getResources().getString(R.string.alert_msg_local_error));
			Logger.print(TAG_CLASS, "onResume - No network");
		} else if (LocationUtils.isMockLocationSet(this)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			// Check mock location on pre-marshmallow phones.
			mAlertDialog.show(getResources().getString(R.string.alert_title),
					getResources().getString(R.string.alert_mock_locations),
					AlertType.MOCK_LOCATION);
			Logger.print(TAG_CLASS, "onResume - Mock location");
		} else if (isDevOptionsActivated
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Developer options are only checked on Android 6.0+
			mAlertDialog.showTwoButton(this, getResources()
					.getString(R.string.alert_title), getResources()
					.getString(R.string.alert_dev_options).toString(),
					AlertType.DEV_OPTIONS);
			Logger.print(TAG_CLASS,
					"onResume - Dev. Options (Android 6+)");
		} else {
			LocationUtils.getInstance(this);
			// We only continue when location is enabled
			if (LocationUtils.isLocationEnabled(this)) {
				// The request carries the language, the enrollment and the last update date saved
				// by the tree and icon handlers, all AES-encrypted.
				if (Session.getInstance(this).canSendRequest(
						WebServices.Service.CHECK_SYSTEM)) {

					Logger.print(TAG_CLASS, "sendCheckSystemRequest");

					final BasicRequest request = new BasicRequest();

					String language_code = Enums.Languages.fromIsoCode(
							Utils.getLangage().isoCode).code;

					request.language = Encrypt.ecryptAES(language_code);

					request.enrollment = Encrypt.ecryptAES(Preferences.getInstance(this)
							.getEnrollment());
					request.date = Encrypt.ecryptAES(Preferences.getInstance(this)
							.getDateOfUpdate());

					// Logs only whether an enrollment exists, never its value.
					Logger.print(TAG_CLASS, "sendCheckSystemRequest INFO \n"
							+ "Language code: " + language_code + "\n |  "
							+ Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code
							+ "Rol: "
							+ (Preferences.getInstance(this).getEnrollment() != null
									? "<set>" : "null")
							+ "\n" + "Fecha Update:"
							+ Preferences.getInstance(this).getDateOfUpdate());

					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							Looper.prepare();

							HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();

							final BasicResponse response;

							try {
								response = con.executeHttps(
										request, SplashScreen.this,
										WebServices.Service.CHECK_SYSTEM);
							} catch (CertificateException e) {
								Logger.print(
										Logger.Type.ERROR,
										TAG_CLASS,
										"Error: sendCheckSystemRequest: "
												+ e.toString());
								return;
							}

							// Ignore responses flagged as second request
							if (response == null
									|| !response.isResponseSecondRequest()) {

								if ((response != null)
										&& (response.isResponseOk())) {

									Logger.print(TAG_CLASS,
											"sendCheckSystemRequest OK");

									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											// Success picks the first missing piece. Empty tree
											// tables lead to GET_TREE, after clearing icons so the
											// tree's success path finds the icon table empty.
											// Empty icons lead to GET_ICONS, and complete data
											// goes straight to CHECK_LOGIN.
											if (dbManager.isEmptyTreeTables()) {

												if (Session
														.getInstance(
																SplashScreen.this)
																.canSendRequest(
																		WebServices.Service.GET_TREE)) {
													dbManager.deleteIconTable();
													sendGetTreeRequest();
												}

											} else if (dbManager
													.isEmptyTableIcons()) {

												if (Session
														.getInstance(
																SplashScreen.this)
																.canSendRequest(
																		WebServices.Service.GET_ICONS)) {
													sendGetIconsRequest();
												}

											} else {

												if (Session
														.getInstance(
																SplashScreen.this)
																.canSendRequest(
																		WebServices.Service.CHECK_LOGIN)) {
													sendCheckLoginRequest();
												}
											}
										}
									});

								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											// Same defaults as in the tree and icon handlers: with
											// a null response, codMsg keeps the default code and
											// the showCalls dialog appears.
											String codMsg = getResources()
													.getString(
															R.string.alert_msg_system_is_currently_ko_cod)
															.toString();

													String msg = getResources()
															.getString(
																	R.string.alert_msg_system_is_currently_ko)
																	.toString();

													if (response != null) {

														if (response.isBlockUser()) {
															mAlertDialog
															.show(getResources()
																	.getString(
																			R.string.alert_title),
																			Encrypt.decryptAES(response.codMessage)
																			+ " - "
																			+ response.getMessage(),
																			AlertType.BLOCK_USER);
															return;

														} else if ("0023"
																.equals(Encrypt.decryptAES(response.codMessage))) {
															/*
															 * Reload tree, alert
															 * messages and icons.
															 */
															if (Session
																	.getInstance(
																			SplashScreen.this)
																			.canSendRequest(
																					WebServices.Service.GET_TREE)) {
																dbManager.deleteDBTree();
																dbManager.deleteAlertMessageDB();
																dbManager.deleteIconTable();
																sendGetTreeRequest();
															}
															return;

														} else if ("9900"
																.equals(Encrypt.decryptAES(response.codMessage))) {
															/*
															 * Reload icons.
															 */
															if (Session
																	.getInstance(
																			SplashScreen.this)
																			.canSendRequest(
																					WebServices.Service.GET_ICONS)) {
																dbManager.deleteIconTable();
																sendGetIconsRequest();
															}
															return;

														} else if ("9901"
																.equals(Encrypt.decryptAES(response.codMessage))) {
															/*
															 * Reload tree, icons
															 * and alert messages.
															 */
															if (Session
																	.getInstance(
																			SplashScreen.this)
																			.canSendRequest(
																					WebServices.Service.GET_TREE)) {
																dbManager.deleteDBTree();
																dbManager.deleteIconTable();
																dbManager.deleteAlertMessageDB();
																sendGetTreeRequest();
															}
															return;

														} else {
															// Unknown error
															codMsg = Encrypt.decryptAES(response.codMessage);
															msg = response
																	.getMessage();
														}
													}

													// The block-user dialog above is shown even while
													// finishing, but the error dialogs here are skipped
													// once the activity is finishing.
													if (!isFinishing()) {
														Logger.print(
																TAG_CLASS,
																"Fail sendCheckSystemRequest : "
																		+ codMsg);

														if (codMsg
																.equals(getResources()
																		.getString(
																				R.string.alert_msg_system_is_currently_ko_cod)
																				.toString())) {
															mAlertDialog
															.showCalls(
																	mActivity,
																	AlertType.SYSTEM_NO_AVIABLE);
														} else {
															mAlertDialog
															.show(getResources()
																	.getString(
																			R.string.alert_title),
																			codMsg
																			+ " - "
																			+ msg,
																			AlertType.SYSTEM_NO_AVIABLE);
														}
													}
										}
									});
								}
							}
						}
					});
					thread.start();
				}
			} else {
				Logger.print(TAG_CLASS, "onResume - no GPS");

				// The first time location is off, LocationUtils.locationRequest is given the API
				// client. If request 5 then comes back cancelled, onActivityResult sets
				// locationRequested, and the next resume shows the two-button GPS dialog instead.
				if (locationRequested) {
					// Second time we don't request settings, we suppose user
					// doesn't want to allow GPS
					mAlertDialog.showTwoButton(this,
							getResources().getString(R.string.alert_title),
							getResources().getString(R.string.alert_gps_off)
									.toString(), AlertType.GPS);
				} else {
					LocationUtils.locationRequest(mGoogleApiClient, this);
				}
			}
		}
	}

	/**
	 * Unregisters the receiver and cancels both timers, so no navigation fires while paused. init
	 * restarts the minimum timer on resume; the delay timer restarts only when loadTreeLevelZero
	 * runs again.
	 */
	@Override
	protected void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();

		unregisterReceiver(mListener);
		mCounterDelayStart.cancel();
		mCounterMinTimeSplashScreen.cancel();
	}

	/**
	 * Only request code 5 is handled, and only its cancellation changes state. Other codes and
	 * results are ignored without calling super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5:
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				/* The user was asked to change settings, but chose not to */
				locationRequested = true;
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the disconnect in onStop, tying the client's connection to the activity's
		// visible lifetime.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * This class listen for local broadcasts related with the splash screen
	 * events.
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		// mFilter admits only its listed actions, so action is never null here and is always one
		// of those strings.
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			Logger.print(TAG_CLASS, "handleBroadcast - action: " + action);

			// Each of these dialog outcomes ends the splash screen. The isFinishing check avoids
			// calling finish a second time.
			if (action.equals("com.meldetec.action.GPS_DIALOG_NO")
					|| action.equals("com.meldetec.action.NO_SIM_CARD")
					|| action.equals("com.meldetec.action.SYSTEM_NO_AVIABLE")
					|| action.equals("com.meldetec.action.MOCK_LOCATION")
					|| action.equals("com.meldetec.action.CLOSE_DIALOG")
					|| action.equals("com.meldetec.action.SIM_SERIAL_CHANGED")
					|| action.equals("com.meldetec.action.DEV_OPTIONS_NO")) {
				if (!isFinishing()) {
					finish();
				}
			} else if (action.equals("com.meldetec.action.BLOCK_USER")) {
				// BLOCK_USER goes to the welcome screen with the same task-clearing flags as
				// startLogin, but without waiting for the minimum timer.
				Logger.print(TAG_CLASS, "startLogin");

				Intent intent1 = new Intent(SplashScreen.this, WelcomeScreen.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(intent1);

				finish();

			} else if (action.equals("com.meldetec.action.END_NEWS_DATA")) {

				// Saves the session's news list; the last news id is recorded only when that list
				// is non-null.
				DBManager.get()
						.insertNewsList(Session.getInstance(SplashScreen.this).mNewsList);

				if (Session.getInstance(SplashScreen.this).mNewsList != null) {
					Session.getInstance(SplashScreen.this).setLastIdNewsPreference();
				}

			} else if (action.equals("com.meldetec.action.PREMISSION_DENIED")) {
				// The action string is spelled as in mFilter, and the two must match for the
				// broadcast to arrive.
				finish();
			}
		}
	};

	/** This filter listens for appropriate events. */
	private final IntentFilter mFilter = new IntentFilter() {
		{
			// Ten actions; each name must match a string compared in mListener.onReceive. Priority
			// 1 affects only ordered broadcasts.
			setPriority(1);
			addAction("com.meldetec.action.GPS_DIALOG_NO");
			addAction("com.meldetec.action.NO_SIM_CARD");
			addAction("com.meldetec.action.SYSTEM_NO_AVIABLE");
			addAction("com.meldetec.action.MOCK_LOCATION");
			addAction("com.meldetec.action.CLOSE_DIALOG");
			addAction("com.meldetec.action.BLOCK_USER");
			addAction("com.meldetec.action.END_NEWS_DATA");
			addAction("com.meldetec.action.PREMISSION_DENIED");
			addAction("com.meldetec.action.SIM_SERIAL_CHANGED");
			addAction("com.meldetec.action.DEV_OPTIONS_NO");
		}
	};
}
