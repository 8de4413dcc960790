/*
 * Shows the top-level alert picker. On creation it loads level-zero trees from the Session or the
 * database, removes the two alerts that are shown separately in a header, and binds the rest to a
 * grid adapter. onResume fills that header with the two alerts' icons and titles, wires its two
 * buttons and registers a broadcast receiver, which onPause unregisters. A grid-icon broadcast
 * pushes the chosen tree onto the activity's path and opens AlertLevelScreen. A call-confirmation
 * broadcast starts a short timer whose onFinish sends an encrypted create-alert request with the
 * current location on a worker thread, then either places a phone call or shows a dialog.
 */
package com.meldetec.ui.main.tabs.alert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.R;
import com.meldetec.app.MeldeTec;
import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.Alert;
import com.meldetec.orm.dao.Icon;
import com.meldetec.orm.dao.Title;
import com.meldetec.ui.common.BaseFragment;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.adapter.AlertAdapter;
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
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import library.customview.layout.HeaderGridView;

public class NewAlertScreen extends BaseFragment {
	 
	/**
	 * Tag passed to every Logger call in this class.
	 */
	final static String TAG_CLASS = NewAlertScreen.class.getSimpleName();
	
	/**
	 * Set in onAttach; every callback casts it to TabsScreen, so the fragment must be attached to
	 * that activity.
	 */
	Activity mActivity;
	private HeaderGridView mGridview;
	private View mHeaderGrid;
	/**
	 * Created in onCreateView, so it is null until the first view is built; the timer, receiver
	 * and header buttons all reuse it.
	 */
	AlertDialog mAlertDialog;
	/**
	 * May be the very list object held in Session.mListTreeLevelZero, in which case
	 * processAlertList filters that Session list in place.
	 */
	private List<_Tree> mList;
	private AlertAdapter mAdapter;
	/**
	 * Elapsed-realtime stamp of the last accepted header tap, shared by both header buttons, so a
	 * tap on one also blocks the other for Constant.CLICK_TIME.
	 */
	long mLastClickTime = 0;

    /**
     * Takes no arguments; all state is loaded later from Session and the database.
     */
    public static Fragment newInstance() {	    	
       NewAlertScreen fragmentFirst = new NewAlertScreen();	       
       return fragmentFirst;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	 	Logger.print(TAG_CLASS, "onCreateView");
    	   	// Built before the list checks below, which may show it at once when no data exists.
    	   	mAlertDialog = new AlertDialog (mActivity);
			mRootView = inflater.inflate(R.layout.fragment_new_alert, container, false);
			setFontFamily(mRootView);
			
			mGridview = (HeaderGridView) mRootView.findViewById(R.id.gv_new_alert_icons);
			// Get and show the logo at header
			Header header = ((TabsScreen) mActivity).mHeader;
			// The header belongs to the activity; here it shows the logo on a white background and
			// hides the back control and separator.
			header.setVisibility(View.VISIBLE);
			Logger.print(Header.TAG_CLASS, "showLogo");
			header.mLogo.setVisibility(View.VISIBLE);
			header.mBackLayout.setVisibility(View.INVISIBLE);
			header.mSeparate.setVisibility(View.INVISIBLE);
			header.mContent.setBackgroundColor(header.getResources().getColor(android.R.color.white));
	        
			mHeaderGrid = (View) mRootView.findViewById(R.id.header_grid);
	        setFontFamily(mHeaderGrid);
	        // Coming back to this screen ends any alert in progress: the mode flag set by the
	        // timer or the call-110 button is cleared and location updates stop.
	        if (Session.getInstance(mActivity).mModeAlert) {
	        	// end of alert
	        	Session.getInstance(mActivity).mModeAlert = false;
	        	LocationUtils.getInstance(mActivity).removeUpdates();
	        }
			      
		    // check if have or not list to retrieve or store in db
		    mList = Session.getInstance(mActivity).mListTreeLevelZero;
		    // The Session cache is used first; only when it is null or empty is level 0 read from
		    // the database.
		    if (mList == null || mList.isEmpty()) {
		    	// get from db
		        mList = DBManager.get().getTreeListByLevelDB(0);
		    }
		    
		    // A null list, or an empty icons table, counts as no data: the list becomes a new
		    // empty list and an error dialog opens, but the grid below is still set up with that
		    // empty list.
		    if (mList == null || (mList != null && DBManager.get().isEmptyTableIcons())) {
		    	mList = new ArrayList<>();
		    	// show alert dialog no data
				mAlertDialog.show(getResources().getString(R.string.dialog_title_alert), getResources()
				.getString(R.string.txt_no_data), AlertDialog.AlertType.ERROR);
		    }

		    // Removes the two header alerts so they are not shown again in the grid.
		    processAlertList();
		    
			// hide loading
			((TabsScreen) mActivity).hideLoading();
			
			// See the tree list
			Logger.print(TAG_CLASS, "updateGridView");
			    
			    // The adapter is created only once and kept in mAdapter; a new view whose grid has
			    // no adapter reattaches the kept one, while a grid that already has one just gets
			    // new content.
			    if (mGridview.getAdapter() == null) {	
			    	if (mAdapter == null) {
			    		mAdapter = new AlertAdapter(mActivity, mList, AlertAdapter.TypeAdapter.WHITE);
			    	}
			    	mGridview.setAdapter(mAdapter);
			    } else {
			    	mAdapter.updateContent(mList);
			    }

    	return mRootView;
    }
    
    /**
     * onFinish runs 150 ms after start(); with an interval of Long.MAX_VALUE, no tick falls inside
     * that span, so onTick does nothing useful.
     */
    private CountDownTimer mCounterStartCallAlert = new CountDownTimer(150L, Long.MAX_VALUE) {
    	public void onTick(long millisUntilFinished) {}
		public void onFinish() {
			// The alert stored under the first header's code supplies the alertCode and idIcon
			// sent in the request.
			Alert almacenAlarma = DBManager.get()
				.getAlertByAlertCode("111299399499599");
			// to star / stop network requests LocationUtils
    		Session.getInstance(mActivity).mModeAlert = true;
    		// Every early return and failure path below calls removeUpdates again, so location
    		// updates only keep running until the request outcome is known.
    		LocationUtils.getInstance(mActivity).requestUpdates(false);
		   
    		// send call alert to api web
    		if (!Session.getInstance(mActivity).canSendRequest(WebServices.Service.CREATE_ALERT_CALL)) {
    			((TabsScreen) mActivity).hideLoading();
    			// When Session refuses another CREATE_ALERT_CALL request, no network call is made
    			// and the call dialog is shown instead.
    			LocationUtils.getInstance(mActivity).removeUpdates();
    			// show emergency numbers
    			mAlertDialog.showCalls(mActivity);
    			return;
    		}
    		Logger.print(TAG_CLASS, "sendCreateAlertRequest");
    		
    		// Each field is passed through Encrypt.ecryptAES before sending; level1 to level3 stay
    		// null because only the level-0 icon identifies this alert.
    		final RestResultAlertsHARequest request = new RestResultAlertsHARequest();
    		//set client information
    		request.language = Encrypt
				.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
    		request.enrollment = Encrypt
    				.ecryptAES(Preferences.getInstance(mActivity)
    						.getEnrollment());    		
    		request.codAlarm = Encrypt.ecryptAES(almacenAlarma.alertCode
    				.toString());
			
    		// get location
    		Location location = LocationUtils.getInstance(mActivity).mCurrentLocation;
    		
			// Falls back from the live fix to the last known location; with neither, the request
			// is dropped and the call dialog shown.
			if (location == null) {
				location = LocationUtils.getInstance(mActivity)
						.getLastKnownLocation();
			}
			
			if (location == null) {
				((TabsScreen) mActivity).hideLoading();
				LocationUtils.getInstance(mActivity).removeUpdates();
				// show emergency numbers
				mAlertDialog.showCalls(mActivity);			
				return;
			}
			
			// Accuracy is cast to int before encryption, so 12.8 metres is sent as "12".
			request.errorPos = Encrypt.ecryptAES(Integer.toString((int) location
					.getAccuracy()));
			request.latitude = Encrypt.ecryptAES(Double.toString(location
					.getLatitude()));
			request.longitude = Encrypt.ecryptAES(Double.toString(location
					.getLongitude()));
			
			Integer idIcon = almacenAlarma.idIcon.intValue();
			String idIconString = idIcon == null ? null : Encrypt
					.ecryptAES(Integer.toString(idIcon.intValue()));
			
			// The alert's icon id becomes the level-0 value of the request.
			request.level0 = idIconString;
			request.level1 = null;
			request.level2 = null;
			request.level3 = null;
			request.address = Encrypt.ecryptAES(LocationUtils.getInstance(mActivity)
					.getAdress());
			
			// execute in new thread, request to servers https
			Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
						// Each call creates a new Thread, so Looper.prepare runs once per thread
						// and does not throw for a second prepare.
						Looper.prepare();	// create looper for to show alert dialog after of request via network
						HttpsConnection<ServiceRequest> con = new HttpsConnection<ServiceRequest>();
						RestResAltBean response = null;
						
						// Only CertificateException is caught; it leaves response null, which
						// leads to the failure branch.
						try {
							response = (RestResAltBean) con.executeHttps(request, mActivity,
									WebServices.Service.CREATE_ALERT_CALL);
							
						} catch (CertificateException e) {
							Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendCreateAlertRequest: "
									+ e.toString());	
						} 
						
						// Success needs both a response and isResponseOk; the decrypted phone
						// field is then dialled.
						if (response != null && response.isResponseOk()) {	
							final RestResAltBean resp = response;
			    			mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// hide loading
									((TabsScreen) mActivity).hideLoading();
									// make call phone
				    				LocationUtils.getInstance(mActivity).removeUpdates();
	    					 		TelephonyUtils.callPhone(mActivity, Encrypt.decryptAES(resp.phone));
				    				Logger.print(TAG_CLASS, "sendCreateAlertRequest OK - phone alert");
								}
							});
		    			} else {
		    				// Copied to a final local so the Runnable can read it; it can be null
		    				// here.
		    				final RestResAltBean resp = response;
		    				mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// hide loading
									((TabsScreen) mActivity).hideLoading();
									LocationUtils.getInstance(mActivity).removeUpdates();
				    				// show alert dialog
				    				if (isAdded() && resp != null && resp.isBlockUser()) {
				    					mAlertDialog
											.show(getResources()
													.getString(R.string.dialog_title_alert), (Encrypt
															.decryptAES(resp
																	.codMessage))
													+ " - "
													+ resp.getMessage(),
													AlertDialog.AlertType.BLOCK_USER);
				    				} else {
				    					// show emergency numbers
										mAlertDialog.showCalls(mActivity);
										Logger.print(TAG_CLASS, "Fail sendCreateAlertRequest call 112");				    					
				    				}
								}
							});
		    			}
					}
				});
			// The thread is not joined; onFinish returns at once while loading stays visible.
			th.start();
		}
	};
	
	/**
	 * Receives alert icon presses and call confirmations
	 * */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		// Handles only the two actions listed in mFilter.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action : " + action);
			
			if (action.equals("com.meldetec.action.ALERT_VIEW_PRESSED_WHITE")) {
				// Receive event to table alert pressed
				final int idIcon;
				// Without extras, or without the extra key, idIcon is -1 and is still passed to
				// getTreeById.
				if (intent.getExtras() == null) {
					idIcon = -1;
				} else {
					idIcon = intent
							.getExtras()
							.getInt("com.meldetec.intent.extra.ALERT_ID",
									-1);
				}
				
				// add tree to list
				((TabsScreen) mActivity).addTreeOfWay(DBManager
						.get().getTreeById(idIcon));
				
				((TabsScreen) mActivity)
				.setFragmentInTabInfo(
						TabsScreen.LabelTabs.NEW_ALERT.label,
						new AlertLevelScreen(), false);
			} else if (intent.getAction().equals(
					"com.meldetec.action.CONFIRM_CALL_ACTION")) {
				// receive action to CALL 112
				if(SystemClock.elapsedRealtime() - Session.getInstance(mActivity).mLastBroadcastTime < 1000L) {
		            // The last confirmation time lives in Session rather than in this fragment; a
		            // second confirmation 400 ms after the first is dropped because 400 < 1000.
		            return;
		        } else {
		        	Session.getInstance(mActivity).mLastBroadcastTime = SystemClock.elapsedRealtime();
				   	// show loading
					((TabsScreen) mActivity).showLoading();
				    // Loading stays visible until onFinish or its worker thread hides it.
				    mCounterStartCallAlert.start();
		        }	   
			}
		}
	};
	
 	private final IntentFilter mFilter = new IntentFilter() {
 		{
	        // Priority only affects ordering when the broadcast is sent as an ordered broadcast.
	        setPriority(1);
	        addAction("com.meldetec.action.ALERT_VIEW_PRESSED_WHITE");
	        addAction("com.meldetec.action.CONFIRM_CALL_ACTION");
	    }
    };
    
    @Override
	public void onAttach(Activity activity) {
		Logger.print(TAG_CLASS, "onAttach");
		super.onAttach(activity);
		// onAttach runs before onCreateView, so mActivity is already set when the view and header
		// are built.
		mActivity = activity;
	}
		
	@Override
	public void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		
		// create header gridview content
		Logger.print(TAG_CLASS, "setDataHeaderGridView");
		Resources resources = mActivity.getResources();
		// Expects both header alerts, and title rows for their icon ids, to exist in the database.
		Alert almacenAlarma0 = DBManager.get()
				.getAlertByAlertCode("111299399499599");
		Title tituloAlarma0 = DBManager.get().getTitleById(
				almacenAlarma0.idIcon.intValue());
		Icon iconAlarma0 = DBManager.get().getIconById(
				almacenAlarma0.idIcon.intValue());
		Bitmap defaultBitmap = null;
		// If there is no icon row, or its base64 data decodes to null, the white default drawable
		// is used.
		if (iconAlarma0 != null) {
			defaultBitmap = Utils.base64ToBitmap(MeldeTec.getContext(),
					iconAlarma0.data);
		}
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.default_img_alert_white);
		}
		
		ImageView imv = (ImageView) mHeaderGrid.findViewById(R.id.icon_1);
		imv.setImageBitmap(defaultBitmap);
						
		TextView txt = (TextView) mHeaderGrid.findViewById(R.id.title_1);
		// Upper-cased with the device's default locale.
		txt.setText(tituloAlarma0.title.toUpperCase());
		
		// Same steps as above, for the second header alert.
		resources = mActivity.getResources();
		Alert almacenAlarma1 = DBManager.get()
				.getAlertByAlertCode("110299399499599");
		Title tituloAlarma1 = DBManager.get().getTitleById(
				almacenAlarma1.idIcon.intValue());
		Icon iconAlarma1 = DBManager.get().getIconById(
				almacenAlarma1.idIcon.intValue());
		defaultBitmap = null;
		if (iconAlarma1 != null) {
			defaultBitmap = Utils.base64ToBitmap(MeldeTec.getContext(),
					iconAlarma1.data);
		}
		if (defaultBitmap == null) {
			defaultBitmap = BitmapFactory.decodeResource(resources,
					R.drawable.default_img_alert_white);
		}
		
		imv = (ImageView) mHeaderGrid.findViewById(R.id.icon_2);
		imv.setImageBitmap(defaultBitmap);
						
		txt = (TextView) mHeaderGrid.findViewById(R.id.title_2);
		txt.setText(tituloAlarma1.title.toUpperCase());
		
		// see button action pressed
		mHeaderGrid.findViewById(R.id.call_112_button).setOnClickListener(
				new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Taps closer together than Constant.CLICK_TIME are ignored.
				if(SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
		            return;
		        }
				mLastClickTime = SystemClock.elapsedRealtime();
				// With a connection a CONFIRM_CALL dialog is shown; without one the request could
				// not be sent, so the call dialog is shown at once.
				if(NetworkUtils.haveNetworkConnection(mActivity)) {				           
			    	// show dialog info number
			    	mAlertDialog.showTwoButton(mActivity, getString(R.string.dialog_title_alert)
			    	, mActivity.getString(R.string.dialog_help_button_call_112_text)
			    	, AlertDialog.AlertType.CONFIRM_CALL);			           
		       	} else {                   
		           // show help to CALL 112 emergency numbers                   
		   			mAlertDialog.showCalls(mActivity);		                   
		       	}
			}
		});
					
		// see pressed call 110
		mHeaderGrid.findViewById(R.id.call_110_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) {
		            return;
		        }
				mLastClickTime = SystemClock.elapsedRealtime();
				// This button sends no request; it starts alert mode and location updates, pushes
				// the tree found by the alert's own id, and opens AlertLevelScreen.
				Alert almacenAlarma = DBManager.get()
						.getAlertByAlertCode("110299399499599");
				// to star / stop network requests LocationUtils
	    		Session.getInstance(mActivity).mModeAlert = true;
	    		LocationUtils.getInstance(mActivity).requestUpdates(false);
	    		
				((TabsScreen) mActivity).addTreeOfWay(DBManager.get()
						.getTreeById(almacenAlarma.id.intValue()));
				((TabsScreen) mActivity)
						.setFragmentInTabInfo(
								TabsScreen.LabelTabs.NEW_ALERT.label,
								new AlertLevelScreen(), false);
			}
		});
		
		// Registered here and unregistered in onPause, so each resume/pause pair stays balanced;
		// only senders holding Constant.BROADCAST_PERMISSION reach the receiver.
		mActivity.registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
	}
	
	@Override
	public void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		// Without this, a second registration on the next resume would leave the receiver
		// registered twice.
		mActivity.unregisterReceiver(mListener);
	}
	
	@Override
	public void onDetach() {
		Logger.print(TAG_CLASS, "onDetach");
		super.onDetach();
	}
	
	/**
	 * remove values that are from call_112, call_110. 
	 */
	private void processAlertList() {
		// Builds a filtered copy, then refills mList in place instead of reassigning it, so other
		// holders of the same list see the result; five trees that include both header codes
		// become three.
		List<_Tree> tmpList = new ArrayList<_Tree>();
		for (_Tree tree : mList) {
			if (!tree.alertCode.toString().equals("111299399499599")
					&& !tree.alertCode.toString().equals("110299399499599")) {
				tmpList.add(tree);
			}
		}
		// change list
		mList.clear();
		mList.addAll(tmpList);
	}
	
}
