package com.meldetec.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldetec.basic.Session;
import com.meldetec.basic.pojo._TabInfo;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.gcm.GcmIntentService;
import com.meldetec.gcm.GcmManager;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.News;
import com.meldetec.ui.chat.ChatScreen;
import com.meldetec.ui.main.tabs.alert.AlertLevelScreen;
import com.meldetec.ui.main.tabs.alert.NewAlertScreen;
import com.meldetec.ui.main.tabs.chats.ChatsScreen;
import com.meldetec.ui.main.tabs.map.MapScreen;
import com.meldetec.ui.main.tabs.more.MoreScreen;
import com.meldetec.ui.more_options.news.NewsScreen;
import com.meldetec.ui.unused.LoginScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.CustomAnimation;
import com.meldetec.utils.CustomTypeface;
import com.meldetec.utils.Enums;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.NetworkUtils;
import com.meldetec.utils.NotificationHelper;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.Utils;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.HttpsConnection;
import com.meldetec.web_service.NewsRequest;
import com.meldetec.web_service.ServiceRequest;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.request.BasicRequest;
import com.meldetec.web_service.request.RegisterTokenRequest;
import com.meldetec.web_service.response.BasicResponse;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;
import com.meldetec.web_service.response.basic_response.RestPushNotification;
import com.meldetec.widgets.AlertDialog;
import com.meldetec.widgets.Header;
import com.meldetec.widgets.ProgressWheel;
import com.meldetec.xmpp.XMPPChat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import library.customview.R;
import library.utils.security.securedata.SecureData;

/**
 * TabsScreen of the app, which contains four tabs:
 * - New Alert Fragment
 * - My Alerts Fragment
 * - Map Fragment
 * - More Fragment
 */
public class TabsScreen extends FragmentActivity {

	public enum LabelTabs {
    	NEW_ALERT(0, "NEW_ALERT"),
    	MY_ALERTS(1, "MY_ALERTS"),
    	MAP(2, "MAP"),
    	MORE(3, "MORE");
    	
    	int pos;
    	public String label;
		
		private LabelTabs(int pos, String label) {
			this.pos = pos;
			this.label = label;
		}
    }
	
	//Easter egg
	private List<Integer> secuence = new ArrayList<Integer>();
	private static final List<Integer> secuencePascua = new ArrayList<Integer>();
    
    static {
        secuencePascua.add(KeyEvent.KEYCODE_VOLUME_DOWN);
        secuencePascua.add(KeyEvent.KEYCODE_VOLUME_DOWN);
        secuencePascua.add(KeyEvent.KEYCODE_VOLUME_UP);
        secuencePascua.add(KeyEvent.KEYCODE_VOLUME_DOWN);
    }
    
	final static String TAG_CLASS = TabsScreen.class.getSimpleName();		
	public Header mHeader;
	private FragmentTabHost mTabHost; //The fragment tab host contains simple fragments.
	private List<_TabInfo> mTabList = new ArrayList<_TabInfo>();
	private Map<String, Class<?>> mClassTabMap = new HashMap<String, Class<?>>();
	public List<_Tree> mWayTreeList = new ArrayList<_Tree>(); //Contains the path the user has taken.
	private Fragment mCurrentFragment = null; //Current fragment actually working
	private ProgressWheel mLoadingDialog;
	private RelativeLayout mLoadingLayout;
	private ImageView mMoreScroll;
	AlertDialog mAlertDialog;
	private long mLastClickTime = 0; //Store the last "click" time.
	private boolean mFirstAccess = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		Logger.print(TAG_CLASS, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		setFontFamily(findViewById(R.id.root_layout));
		
		//Connect the user to the XMPP server
		final XMPPChat xmppChat = XMPPChat.getInstance(this);
		
		final String jabberId = Session.getInstance(TabsScreen.this).getIdDocument();
		final String passwordXmpp = Session.getInstance(TabsScreen.this).getIdDocument();
		
		Logger.print(XMPPChat.TAG_CLASS, "connect");
		
		new Thread(new Runnable() {

            @Override
            public void run() {
                xmppChat.connect(jabberId, passwordXmpp);
            }
        }).start();
		
		mHeader = (Header)findViewById(R.id.header_main);
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.fragment_content);								
		mLoadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
		mLoadingDialog = (ProgressWheel)findViewById(R.id.progressBar);	
		mMoreScroll = (ImageView)findViewById(R.id.more_down_scroll);
		mAlertDialog = new AlertDialog(this);
		
        //Check that internet is activated
		if(NetworkUtils.haveNetworkConnection(this)){
			//Configure Google Cloud Messaging
			GcmManager gcmManager = GcmManager.getInstance(this);
			gcmManager.mBus = mBus;
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(gcmManager.mActivity) == ConnectionResult.SUCCESS) {
				gcmManager.mGCM = GoogleCloudMessaging.getInstance(gcmManager.mActivity);
				gcmManager.mRegid = gcmManager.getRegistrationId();
				gcmManager.registerInBackground();
			} else {
				Logger.print(GcmManager.TAG_CLASS, "No valid Google Play Services APK found.");
			}
		}		
		
		//Check if the app was opened after its installation
		if (Preferences.getInstance(this).mSettings.getBoolean("com.alercops.preferences.FIRST_STARTED", true)) {
			Preferences.getInstance(this).mEditor.putBoolean("com.alercops.preferences.FIRST_STARTED", false);
			Preferences.getInstance(this).saveSettings();
	        
	        //Show the dialog of "Fill the forms"
	        mAlertDialog.show(getString(R.string.warning_title), 
	        		getString(R.string.warning_fill_forms));  			
		}
        
        //Create the tab bar
        createTabs();
        
        /*
         * Process push notifications if it is the case
         */
		RestPushNotification pushData = (RestPushNotification) SecureData.get("com.meldetec.intent.extra.PUSH_DATA");
		if (pushData != null) {			
			//If push is of type news
			if (pushData.type.equals("1")) {
				changeViewTabSelected(mTabHost.getCurrentTabTag(), false);
                showLoading();
				NewsRequest.requestListNews(TabsScreen.this);
				//Delete the received push notification data
				SecureData.remove("com.meldetec.intent.extra.PUSH_DATA");
				
				//Set the fragment
				LabelTabs labelTab = LabelTabs.MORE;
				mTabHost.setCurrentTabByTag(labelTab.label);
				changeViewTabSelected(labelTab.label, false);
				startActivity(new Intent(TabsScreen.this, NewsScreen.class));	
			//If push is of type alert
			} else if(pushData.type.equals("0")){ 
				
				/** If the push is about a single alert and the alert is in the list of "My alerts" **/
				if(!pushData.severalAlert && searchAlert(pushData.id)){
					//Delete the received push notification data
					SecureData.remove("com.meldetec.intent.extra.PUSH_DATA");
					Session.getInstance(this).mIdAlertNotification = null;
					//Set the fragment					
					mTabHost.setCurrentTabByTag(LabelTabs.MY_ALERTS.label);
					changeViewTabSelected(LabelTabs.MY_ALERTS.label, false);
					Intent intent = new Intent(this, ChatScreen.class);
					intent.putExtra("com.meldetec.intent.extra.ALERT_ID", pushData.id);			
					startActivity(intent);					
				} else{
					//Set the fragment: "My Alerts"
					mTabHost.setCurrentTabByTag(LabelTabs.MY_ALERTS.label);
					changeViewTabSelected(LabelTabs.MY_ALERTS.label, false);
					//Delete the received push notification data
					SecureData.remove("com.meldetec.intent.extra.PUSH_DATA");
				}
			} else if (pushData.type.equals("-1")) {				
				//Set the fragment					
				mTabHost.setCurrentTabByTag(LabelTabs.MY_ALERTS.label);
				changeViewTabSelected(LabelTabs.MY_ALERTS.label, false);
				//Delete the received push notification data
				SecureData.remove("com.meldetec.intent.extra.PUSH_DATA");
			}
		}

		//Listener of "Tabs change" event
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
        	@Override
        	public void onTabChanged(String tabId) {
                Logger.print(TAG_CLASS, "onTabChanged : " + tabId);
                
                //If there isn't Google Play Services installed...
                if(tabId.equals(LabelTabs.MAP.label) &&  
                		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS){
                	mAlertDialog.show(getResources().getString(R.string.warning_title).toString(), 
    		        		getResources().getString(R.string.warning_services).toString());
                	changeViewTabSelected(tabId, false);
                } else {
                	changeViewTabSelected(tabId, false); //Change tab
                }                
            }
        });  
        
        //If the GPS is disabled...
		LocationUtils.getInstance(this);
		if ( !LocationUtils.isLocationEnabled(this) ) {
	        mAlertDialog.show(getResources().getString(R.string.warning_title).toString(), 
	        		getResources().getString(R.string.warning_gps_disabled).toString(), 
	        		AlertDialog.AlertType.GPS_DISABLE);      
		}
		
		Session.getInstance(this).setConnect(true);
		GcmIntentService.removeNotification(this);
	}
	
	//Checks whether an alert is in the list of our alerts
	private boolean searchAlert(String idAlert) {
		for (RestAlertsBean alert : Session.getInstance(this).getMyAlertList()) {				
			if(Encrypt.decryptAES(alert.idAlert).equals(idAlert)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the font family in the layout specified.
	 * @param inView
	 */
	private void setFontFamily(View inView){
		try {
			if (inView instanceof TextView) {
				CustomTypeface.getInstance().setFont(inView);
			}else if (inView instanceof ViewGroup) {
		        final ViewGroup vg = (ViewGroup)inView;
		        for (int i = 0; i < vg.getChildCount(); i++) {
		            setFontFamily(vg.getChildAt(i));
		        }
			}
        //If the font could not be set, restart the application
		} catch (NullPointerException npe) {			
			Session.getInstance(this).restartApplication();
		}		
	}
	
	/** Show the icon + message of loading data (Gray screen + loading in center). */	
	public void showLoading() {
		Logger.print(TAG_CLASS, "showLoading");
		mMoreScroll.setVisibility(View.GONE); //Hide the button "more options" (Down scroll arrow)
		mLoadingLayout.setVisibility(View.VISIBLE);
		disableTabs(); //Block the tabs
		mLoadingDialog.spin(); //Show the + and message (Gray screen + loading in center)
	}
	
	/** Hide the icon + message of loading data (Gray screen + loading in center). */
	public void hideLoading() {
		Logger.print(TAG_CLASS, "hideLoading");
		if(mLoadingLayout.getVisibility() == View.VISIBLE) {
			CustomAnimation.fadeOut(mLoadingLayout); //Hide data loading
			//Stop the spinning of the loading wheel
			mLoadingDialog.isSpinning = false;
			mLoadingDialog.progress = 0;
			mLoadingDialog.spinHandler.removeMessages(0);
			enableTabs();
		}
	}
	
	/**
	 * Add the tab to the tab list.
	 * @param label
	 * @param defaultFragment
	 * @param position
	 * @param title
	 * @param icon
	 */
	private void addTabList(String label, Fragment defaultFragment, int position, String title, Drawable icon) {
		Logger.print(TAG_CLASS, "Add Tab : " + label);
		mClassTabMap.put(label, NewAlertScreen.class);
		mTabList.add(new _TabInfo(this, label, position, defaultFragment, title, icon));
	}

	/** 
	 * Create the tab bar. */
	private void createTabs() {
		
		//Add the tab: New Alert
		addTabList(LabelTabs.NEW_ALERT.label, NewAlertScreen.newInstance(), 0, 
				getResources().getString(R.string.tab_new_alert).toString(), 
				getResources().getDrawable(R.drawable.tab_new_alert));
		//Add the tab: My Alerts
		addTabList(LabelTabs.MY_ALERTS.label, new ChatsScreen(), 1, 
				getResources().getString(R.string.tab_my_alerts).toString(), 
				getResources().getDrawable(R.drawable.tab_my_alerts));
		//Add the tab: Map
		addTabList(LabelTabs.MAP.label, new MapScreen(), 2, 
				getResources().getString(R.string.map).toString(), 
				getResources().getDrawable(R.drawable.tab_map));
		//Add the tab: More
		addTabList(LabelTabs.MORE.label, new MoreScreen(), 3, 
				getResources().getString(R.string.tab_more).toString(), 
				getResources().getDrawable(R.drawable.tab_more));

		Collections.sort(mTabList, _TabInfo.COMPARE_TAB_INFO);
		
		//Setting the tabs in the listed order
		for(_TabInfo ti : mTabList) {
			TabHost.TabSpec spec = mTabHost.newTabSpec(ti.mLabel).setIndicator(ti.mTabView);
            mTabHost.addTab(spec, mClassTabMap.get(ti.mLabel), null);
        }
		
		//The first tab selected at the open application is: New Alert
		setFragmentInTabInfo(LabelTabs.NEW_ALERT.label, mTabList.get(0).mCurrentFragment, false);
		
		/* Modify the attribute mPosition of the tab selected (typically the first) 
		 * to accurately sort next time.
		 */
		_TabInfo selectedTab = null;
		String labelSelectedTab = LabelTabs.NEW_ALERT.label;
		for (_TabInfo _ti : mTabList) {
			if(_ti.mLabel.equals(labelSelectedTab)){
				selectedTab = _ti;	
				break;
			}
		}		
		selectedTab.mPosition = 0;
	}

	/** 
	 * Show the alerts icon in My Alerts Tab. */
	private void showAlertIcon(){		
		if(Session.getInstance(this).thereAreMessagesNoRead()){
			mTabList.get(1).mTabView.showAlertIcon();			
		}	
	}
	
	/** 
	 * Hide the alerts icon in My Alerts Tab. */
	private void hideAlertIcon(){
		if(!Session.getInstance(this).thereAreMessagesNoRead()){
			mTabList.get(1).mTabView.hideAlertIcon();
		}
	}

	/** 
	 * Change the label/icon tab selected.
	 * @param selectedLabel
	 * @param edit
	 */
	public void changeViewTabSelected(String selectedLabel, boolean edit) {
		Logger.print(TAG_CLASS, "changeViewTabSelected : " + selectedLabel +"(Back: " + edit+")");
		_TabInfo selectedTab = null;
		for(_TabInfo ti : mTabList) {
			if(selectedLabel.equals(ti.mLabel)) {
				ti.mTabView.setSelected(true);
				selectedTab = ti;
			} else {
				ti.mTabView.setSelected(false);
			}
        }
		
		/* Modify the attribute "mPosition" of the tab selected to accurately sort next time. */
		selectedTab.mPosition = 0; 		
		mWayTreeList.clear(); //Clear the levels of the recovered tree when opening the first level.

		//Show the appropriate fragment
		setFragmentInTabInfo(selectedLabel, selectedTab.mDefaultFragment, edit);
	}

	/**
	 * Sets the current tab.
	 * @param tabLabel
	 */
	public void setTab(LabelTabs tabLabel) {
		Logger.print(TAG_CLASS, "setTab: " + tabLabel);
		mTabHost.setCurrentTab(tabLabel.pos);
	}

	/** 
	 * Set a new current fragment in the tab and show it.
	 * @param tabId Tag of the active tab.
	 * @param defaultFragment Level fragment which is going to be searched.
	 * @param edit If the navigation goes back
	 */
	public void setFragmentInTabInfo(String tabId, Fragment defaultFragment, boolean edit) {
		Logger.print(TAG_CLASS, "setFragmentInTabInfo : " + tabId+"(Back: " + edit+")");
		//Modify the object of the selected tab so that its default fragment is the fragment of the new level.
		_TabInfo selectedTab = null;
		for ( _TabInfo ti : mTabList) {
			if (ti.mLabel.equals(tabId)) {
				selectedTab = ti;
				break;
			}
		}
		selectedTab.mCurrentFragment = defaultFragment;
		
		Fragment oldFragment = mCurrentFragment;
		Fragment newFragment = selectedTab.mCurrentFragment;
		
		//Exception: AlertLevelScreen is replaced even by another AlertLevelScreen, 
		//because it begins the process to create an alert.
		if ( oldFragment == null || oldFragment instanceof AlertLevelScreen || !oldFragment.getClass().getName().equals(newFragment.getClass().getName())) {
			if (oldFragment != null) {
				Logger.print(TAG_CLASS, "addFragment: " + oldFragment.getClass().getName() + " -> " + newFragment.getClass().getName());
			} else {
				Logger.print(TAG_CLASS, "addFragment: null -> " + newFragment.getClass().getName());
			}
			
			//The animation is 0 to enter from the left and output to the right, 
			//50 or 100 to enter from the right and output to the left.
			
			try {
				int animation = 0; //By default enter from the left
				 
				//Going to the More tab
				if (newFragment instanceof MoreScreen) {
					animation = 100;
					
				//Going to the first level of a new alert
				} else if (newFragment instanceof NewAlertScreen) {
					animation = 0;
					
				//Going to another level of a new alert
				} else if (newFragment instanceof AlertLevelScreen) {
					animation = edit ? 0 : 50;
					
				//Select Level. ---> ChatsFragment
				} else if (oldFragment instanceof AlertLevelScreen && newFragment instanceof ChatsScreen) {
					animation = 50;					
					
				//Leaving the creation of an alert to the chats or the map
				} else if (newFragment instanceof ChatsScreen || newFragment instanceof MapScreen) {
					if(oldFragment instanceof NewAlertScreen || oldFragment instanceof AlertLevelScreen) {
						animation = 50;
					}
				}
				
				//Leaving the More tab always enters from the left
				if (oldFragment instanceof MoreScreen) {
					animation = 0;
				}
	
				if ( mCurrentFragment != newFragment ) {
					mCurrentFragment = newFragment;
					
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	                
	                if ( animation == 0 ) {
	                	transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					} else if ( animation == 50 ) {
						transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					} else if ( animation == 100 ) {
						transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					}
	                
	                transaction.replace(R.id.fragment_tab_content, mCurrentFragment);
	        		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	        		transaction.commit();
				}
			} catch (IllegalStateException illegalStateException) {
				//The commit failed, so the old fragment is still the one shown.
				mCurrentFragment = oldFragment;
			}
		}
	}
	
	/** 
	 * Returns to the previous Fragment on the same tab.
	 * @param v View that is associated.
	 */
	public void finishFragmentOrActivity(View v) {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
        } else {
        	finish();
        }			
	}
	
	/** 
	 * onKeyDown() is called for all keyboard buttons, including power buttons.
	 * On back pressed in a tab fragment, a broadcast is sent so that the fragment handles it. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode ==  KeyEvent.KEYCODE_BACK ) {
			Logger.print(TAG_CLASS, "onKeyDown : back pressed (Fragment: " + mTabHost.getCurrentTab() + ")");
			
			if ( !mTabHost.getTabWidget().getChildAt(0).isEnabled() ) {
				return false;
			} else if ( mTabHost.getCurrentTab() == 0 && mCurrentFragment instanceof AlertLevelScreen ) {
				Intent backPressed = new Intent("com.meldetec.action.BACK_PRESSED");
				sendBroadcast(backPressed);
				return false;
				//Chats
			} else if ( mCurrentFragment instanceof ChatsScreen ) {
				Intent backPressed = new Intent("com.meldetec.action.BACK_PRESSED");
				sendBroadcast(backPressed);
				return false;
				//Map
			} else if ( mCurrentFragment instanceof MapScreen ) {
				Intent backPressed = new Intent("com.meldetec.action.BACK_PRESSED");
				sendBroadcast(backPressed);
				return false;
				//More
			} else if ( mCurrentFragment instanceof MoreScreen ) {
				Intent backPressed = new Intent("com.meldetec.action.BACK_PRESSED");
				sendBroadcast(backPressed);
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/** Register a Broadcast Receiver with its intent-filter. */
	@Override
	protected void onResume() {
		Logger.print(TAG_CLASS, "onResume");
		super.onResume();
		//Broadcast Listener
		registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
		mBus.register(this);
		NotificationHelper.removeNotification(this);
		//Check if it’s necessary to show the alert icon in the chats tab
		if(Session.getInstance(this).thereAreMessagesNoRead()){
			showAlertIcon();
		}else{
			hideAlertIcon();
		}
		
		//Show the alert icon in the More tab only if there are unread news.
		_TabInfo moreTab = mTabList.get(mTabList.size()-1);
		moreTab.mTabView.hideAlertIcon();		
		boolean thereAreNoRead = false;
		List<News> newsList = DBManager.get().getAllNewsDB();
        if(newsList!=null && newsList.size()>0){
        	for (News news : newsList) {
				if(news.read==0){
					thereAreNoRead = true;
					break;
				}
			}
        }
        if(thereAreNoRead)
        	moreTab.mTabView.showAlertIcon();
		
		//If there is no enrollment or the tree tables are empty, the data of the app was deleted.
		if(!"".equals(Preferences.getInstance(TabsScreen.this).getEnrollment())) {
			if(DBManager.get().isEmptyTreeTables()){				
				Logger.print(TAG_CLASS, "Data of app was delete");
				mAlertDialog.show(getResources().getString(R.string.warning_title), 
						getResources().getString(R.string.delete_errorheaderwerhgmy), 
						AlertDialog.AlertType.DELETE_DATA);
			}
		} else {
			Logger.print(TAG_CLASS, "Data of app was delete");
			mAlertDialog.show(getResources().getString(R.string.warning_title), 
					getResources().getString(R.string.delete_errorheaderwerhgmy), 
					AlertDialog.AlertType.DELETE_DATA);
		}
		
		if(Session.getInstance(this).isResetApp()){
			Session.getInstance(this).restartApplication();
		}
		Session.getInstance(this).setResetApp(false);
	}

	/** Unregister the Broadcast Receiver. */
	@Override
	protected void onPause() {
		Logger.print(TAG_CLASS, "onPause");
		super.onPause();
		unregisterReceiver(mListener);
		mBus.unregister(this);
	}
	
	@Override
	protected void onDestroy() {
		Logger.print(TAG_CLASS, "onDestroy");
		super.onDestroy();
	}

	/** Enable all tabs. */	
	public void enableTabs(){
		Logger.print(TAG_CLASS, "enableTabs");
		for(int i=0; i<this.mTabList.size(); i++) {
    		mTabHost.getTabWidget().getChildAt(i).setEnabled(true);
    	}
		
	}
	
	/** Disable all tabs. */	
	private void disableTabs(){
		Logger.print(TAG_CLASS, "disableTabs");
		for(int i=0; i<this.mTabList.size(); i++) {
    		mTabHost.getTabWidget().getChildAt(i).setEnabled(false);
    	}
	}
	
	/**
	 * Add the path that the user is doing by selecting the tree options.
	 * @param selectedTree
	 */
	public void addTreeOfWay(_Tree selectedTree) {
		Logger.print(TAG_CLASS, "addTreeOfWay - " + (selectedTree != null ? selectedTree.idTree : null));
		if (selectedTree != null && !thereIsTreeInWay(selectedTree) ) {
			mWayTreeList.add(selectedTree);
		}
    }

	/**
	 * Select a new level from the previous fragment.
	 * @param v View whose tag is the level
	 */
    public void clickLevel(View v) {
    	Logger.print(TAG_CLASS, "clickLevel : " + v.getTag());
    	
    	int level = Integer.parseInt(v.getTag().toString());
    	removeTreeOfWayUntilLevel(level);
    	Fragment fragment = null;    	
    	if (mWayTreeList.isEmpty()) {
    		fragment = NewAlertScreen.newInstance();
    	} else {
    		fragment = new AlertLevelScreen();
    	}
    	setFragmentInTabInfo(LabelTabs.NEW_ALERT.label, fragment, true);
    }
	
    /**
     * Remove the path that the user is doing by selecting the tree options.
     * @param level
     */
    private void removeTreeOfWayUntilLevel(int level) {
    	Logger.print(TAG_CLASS, "removeTreeOfWayUntilLevel : " + level);
    	boolean selected = false;
    	if (!mWayTreeList.isEmpty()) {
	    	while (!selected && !mWayTreeList.isEmpty()) {
	    		_Tree _selectedTree = mWayTreeList.get(mWayTreeList.size() - 1);
				if (_selectedTree.level >= level) {
					mWayTreeList.remove(mWayTreeList.size() - 1);
					if ( _selectedTree.level == level ) {
						selected = true;
					}
				} else {
					//No deeper levels are left to remove
					selected = true;
				}
	    	}
    	}
    }
	
	/**
	 * Check if a tree is in the configuration way.
	 * @param tree
	 * @return
	 */
    private boolean thereIsTreeInWay(_Tree tree) {
    	for (_Tree t : mWayTreeList) {
            if (t.idTree == tree.idTree ) {
            	return true;
            }
    	}
    	return false;
    }
    
	/** 
	 * Get the IdIconText from model Tree where is the level that the user has chosen so far.
	 * @param level
	 * @return
	 */
	public Integer getIdIconTextByLevel(int level) {
		for (_Tree t : mWayTreeList) {
            if (t.level == level) {
            	return t.idIconText;
            }
    	}
    	return null;
    }
	
	/** 
	 * Displays an alert with the information button of Level Screen. */
	public void infoClick(View v) {
		//Block the functionality of the button in a time to prevent a user to call again.    	
    	if(SystemClock.elapsedRealtime() - mLastClickTime < Constant.CLICK_TIME) return;
		mLastClickTime = SystemClock.elapsedRealtime(); //Store the click time.
        Logger.print(TAG_CLASS, "infoClick");
		mAlertDialog.show(getResources().getString(R.string.warning_title), v.getTag().toString());    
	}

	/** 
	 * Reception of token push. */
	@Subscribe 
	public void tokenRegister(final String token) {
		Logger.print(TAG_CLASS, "sendGetMyAlertsRequest");
		Logger.print(TAG_CLASS, "Token received");
		
		//In case the mobile does not update, we save the "last" token in the preferences.
		Preferences.getInstance(this).mSettings.getString("com.alercops.preferences.PUSH_TOKEN", null);
		Preferences.getInstance(this).mEditor.putString("com.alercops.preferences.PUSH_TOKEN", token);
		Preferences.getInstance(this).saveSettings();
		
		final RegisterTokenRequest registerTokenRequest = new RegisterTokenRequest();
		String dbCountryCode = Preferences.getInstance(this).mSettings.getString("com.alercops.preferences.COUNTRY_CODE", null);
		String dbPhone = Preferences.getInstance(this).mSettings.getString("com.alercops.preferences.PHONE", null);
		if(dbCountryCode == null || dbPhone == null)return;
		registerTokenRequest.phone = Encrypt.ecryptAES(dbPhone);
		registerTokenRequest.countryCode = Encrypt.ecryptAES(Enums.CountryCode.fromByCode(dbCountryCode).id);
		registerTokenRequest.language = Encrypt.ecryptAES(""+Utils.getLangage().code);
		registerTokenRequest.token = Encrypt.ecryptAES(token);
		registerTokenRequest.ssoo = Encrypt.ecryptAES("ANDROID");
		registerTokenRequest.version = Encrypt.ecryptAES(""+Build.VERSION.SDK_INT);
		registerTokenRequest.versionApp = Encrypt.ecryptAES(Utils.getVersionName(this));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Looper.prepare();
				HttpsConnection<ServiceRequest> httpsConnection = new HttpsConnection<ServiceRequest>();
	    		BasicResponse registerTokenResponse = null;
	    		try {
	    			registerTokenResponse = httpsConnection.executeHttps(registerTokenRequest, 
	    					TabsScreen.this, WebServices.Service.REGISTER_TOKEN);
				} catch (CertificateException e1) {
					Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: sendGetMyAlertsRequest: "+e1.toString());
					return;
				}
	    		if(registerTokenResponse != null && registerTokenResponse.isResponseOk()){
	    			TabsScreen.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Logger.print(TAG_CLASS, "Register token OK!");
						}
					});
	    		} else {
	    			TabsScreen.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Logger.print(TAG_CLASS, "Register token FAIL!");
						}
					});
	    		}
			}			
		}).start();				
	}
	
	/** 
	 * Shows the alerts from the news items broadcasted to all users on the "More" menu option.  */
	@Subscribe 
    public void showNewsAlert(News news) {   
        mAlertDialog.show(news.getTitle(), news.getMessage());
        SecureData.remove("com.meldetec.intent.extra.PUSH_DATA");        
   }
    	
	/** 
	 * Event bus for the push token and news events. */
	private Bus mBus = new Bus();
	
	/** 
	 * Broadcast Receiver listening and receiving events (intent) and performs actions. */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.print(TAG_CLASS, "handleBroadcast - action " + action);
			
			//LOGOUT
			if ( action.equals("com.meldetec.action.LOGOUT") ) {
				//Set the variables of Session 
				Session.getInstance(TabsScreen.this).setConnect(false);
				Session.getInstance(TabsScreen.this).setResetApp(true);
				//It is responsible for emptying the class "Session", send or receive messages of chat, 
				//but leaves the login data of user and date and description of issue.
				Session.getInstance(TabsScreen.this).clearData(); 
				Session.getInstance(TabsScreen.this).clearChats();
				LocationUtils.getInstance(TabsScreen.this).removeUpdates();
				//Disconnect the user of XMPP server
				XMPPChat.getInstance(TabsScreen.this).disconnect();
				//Send the request logout.
				Logger.print(TAG_CLASS, "sendLogoutRequest");
				final BasicRequest logoutRequest = new BasicRequest();
				logoutRequest.language = Encrypt.ecryptAES(Enums.Languages.fromIsoCode(Utils.getLangage().isoCode).code);
				logoutRequest.enrollment = Encrypt.ecryptAES(Preferences.getInstance(TabsScreen.this).getEnrollment());
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Looper.prepare();
						HttpsConnection<ServiceRequest> httpsConnection = new HttpsConnection<ServiceRequest>();
						try {
							httpsConnection.executeHttps(logoutRequest, TabsScreen.this, WebServices.Service.LOGOUT);	
						} catch (CertificateException e) {
							e.printStackTrace();
						}
						
					}
				}).start();
				
				//Close the current screen
				finish();				
				//GPS DISABLED
			} else if (action.equals("com.meldetec.action.GPS_DISABLE")) {
				mAlertDialog.show(getResources().getString(R.string.warning_title).toString(), 
						getResources().getString(R.string.warning_gps_disabled).toString(), 
						AlertDialog.AlertType.GPS_DISABLE);
				
				//Close dialogs and ERROR FROM SERVER
			} else if (action.equals("com.meldetec.action.CLOSE_GPS_DISABLE") || 
					action.equals("com.meldetec.action.CLOSE_DELETE_DATA") || 
					action.equals("com.meldetec.action.CLOSE_DEV_OPTIONS_ENABLED") || 
					action.equals("com.meldetec.action.ERROR")) {
				finish();
				//Scroll layout
			} else if (action.equals("com.meldetec.action.SCROLL_END")) {
				mMoreScroll.setVisibility(View.GONE);
			} else if (action.equals("com.meldetec.action.SCROLL_NO_END")) {
				mMoreScroll.setVisibility(View.VISIBLE);
				
				//Controls if you have alerts that are not read
			} else if (action.equals("com.meldetec.action.MESSAGES_ALERT_SHOW")) {
				showAlertIcon();
			} else if (action.equals("com.meldetec.action.MESSAGES_ALERT_HIDE")) {
				hideAlertIcon();			
				
				//BLOCK_USER
			} else if (action.equals("com.meldetec.action.BLOCK_USER")) {
				//Forces to do Login.
				Logger.print(TAG_CLASS, "startLogin");
				Intent login = new Intent(TabsScreen.this, LoginScreen.class);
			    login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(login);
			    finish();
			    
			    //The basic structure is divided into two types: alerts and news. To differentiate one from another 
			    //we will use a flag in the extras of the intent, which we called: type:
			    //•	0: Alerts
				//•	1: News
				// If we receive push of “News”, you must refresh the listing of the same for the next query.
			} else if (action.equals("com.meldetec.action.PUSH_RECEIVED")) {
				if(!Session.getInstance(TabsScreen.this).isAppInBackground()){
					NewsRequest.requestListNews(TabsScreen.this);
				}
				
				//Store the received news, notify the More menu and show the alert icon 
				//in the More tab if there is any news that has not been read.
			} else if (action.equals("com.meldetec.action.END_NEWS_DATA")) {
				DBManager.get().insertNewsList(Session.getInstance(TabsScreen.this).mNewsList);
				//Save the last ID of the news received
				if (Session.getInstance(TabsScreen.this).mNewsList != null) {
					Session.getInstance(TabsScreen.this).setLastIdNewsPreference();					
				}
				
				//Update the news of the More menu and the alert icon of the More tab
				sendBroadcast(new Intent("com.meldetec.action.UPDATE_NEWS_MORE_MENU"));
				_TabInfo moreTab = mTabList.get(mTabList.size()-1);
				moreTab.mTabView.hideAlertIcon();				
				boolean thereAreNoRead = false;
				List<News> newsList = DBManager.get().getAllNewsDB();
		        if(newsList!=null && newsList.size()>0){
		        	for (News news : newsList) {
						if(news.read==0){
							thereAreNoRead = true;
							break;
						}
					}
		        }
		        if(thereAreNoRead)
		        	moreTab.mTabView.showAlertIcon();
				
		        hideLoading();
			}
		}
	};
	
	/** 
	 * To filter and determine the intents that can receive the broadcast receiver, with priority 1. */
	private final IntentFilter mFilter = new IntentFilter() {
		{
			setPriority(1);
			addAction("com.meldetec.action.LOGOUT");
			addAction("com.meldetec.action.GPS_DISABLE");
			addAction("com.meldetec.action.CLOSE_GPS_DISABLE");
			addAction("com.meldetec.action.CLOSE_DELETE_DATA");
			addAction("com.meldetec.action.CLOSE_DEV_OPTIONS_ENABLED");
			addAction("com.meldetec.action.SCROLL_END");
			addAction("com.meldetec.action.SCROLL_NO_END");
			addAction("com.meldetec.action.ERROR");
			addAction("com.meldetec.action.MESSAGES_ALERT_SHOW");
			addAction("com.meldetec.action.MESSAGES_ALERT_HIDE");
			addAction("com.meldetec.action.BLOCK_USER");
			addAction("com.meldetec.action.PUSH_RECEIVED");
			addAction("com.meldetec.action.END_NEWS_DATA");
		}
	};
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	secuence.add(keyCode);
	            break;
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	secuence.add(keyCode);
	            break;

	        default:
	            ret = super.onKeyUp(keyCode, event);
	    }
		
		return ret;
	}

}
