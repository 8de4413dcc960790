/*
 * Keeps app-wide state in one lazily created instance: the connection, background, reset and
 * camera flags, the user's alerts, a chat message list per alert, and news. Alerts are matched by
 * their decrypted idAlert. setMyAlertList merges incoming alerts and then registers a chat list
 * and a database MessageDate row for every alert. addMessage, getListMessages and the unread
 * checks rely on that registration. Unread state comes from comparing the last chat message date
 * with the date stored in the database. canSendRequest throttles repeated calls to the same web
 * service.
 */
package com.meldetec.basic;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meldetec.basic.pojo._AlertMessage;
import com.meldetec.basic.pojo._Tree;
import com.meldetec.orm.DBManager;
import com.meldetec.orm.dao.MessageDate;
import com.meldetec.orm.dao.News;
import com.meldetec.ui.SplashScreen;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Preferences;
import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.WebServices;
import com.meldetec.web_service.response.basic_response.RestAlertsBean;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session
{
	public static final String TAG_CLASS = Session.class.getSimpleName();
	private static Session mInstance;
	public Context mContext;
    private boolean mResetApp; 
	public List<RestAlertsBean> mMyAlertList;
    private Map<String, List<_AlertMessage>> mMessagesChat;
    public boolean mConnect;
    private boolean mAppInBackground;
    public boolean mCameraPress, mXMPPJoinedFinished = false, mModeAlert = false;
	/**
	 * Minimum gap in milliseconds, measured with elapsedRealtime, between two allowed calls to the
	 * same service.
	 */
	private static int SECOND_REQUEST_TIME = 450;
	private long mLastCallTime = 0;
	public long mLastBroadcastTime = 0;
	/**
	 * -1 means no service call has been recorded yet.
	 */
	private int mLastCall = -1;
	private String mIdDocument;
	/**
	 * Seconds added to the stored read date before unread comparison; at 0 the date is used as is.
	 */
	public static int SECONDS_FOR_COMPARE = 0;
	public boolean endCounter = false;
    public List<_Tree> mListTreeLevelZero;
    public List<News> mNewsList;
    public String mIdAlertNotification;
	
	private Session(Context context)
    {
        Logger.print(TAG_CLASS,"Session constructor");
		this.mContext = context;
        this.mConnect = false;
        // A new session counts as in the background until the lifecycle handler reports an
        // activity.
        this.mAppInBackground = true;
		this.mResetApp = false;
		this.mMyAlertList = new ArrayList<RestAlertsBean>();
        this.mMessagesChat = new HashMap<String, List<_AlertMessage>>();
    }
	
	public static Session getInstance(Context context)
    {
        // Only the first call creates the instance, keeping that context's application context;
        // later calls ignore their argument.
        if(mInstance == null)
        {   
        	mInstance = new Session(context.getApplicationContext());     
        }
        return mInstance;
    }
	
	/**
	 * A call to a service other than the last one always passes and records its id, without
	 * touching mLastCallTime. A repeat of the same service passes only if 450 ms have passed since
	 * mLastCallTime. Example: with mLastCallTime at 1000, a repeat at 1300 is refused (300 < 450),
	 * while one at 1500 passes and sets the time to 1500.
	 */
	public final boolean canSendRequest(WebServices.Service service){
		if(mLastCall != service.id){
			mLastCall = service.id;
			return true;
		} else {
			if(SystemClock.elapsedRealtime() - mLastCallTime < SECOND_REQUEST_TIME){
				return false;
			} else {
				mLastCallTime = SystemClock.elapsedRealtime();
				return true;
			}
		}
	}
	
	public final void clearData()
    {
        Logger.print(TAG_CLASS,"Session clearData");
        if (this.mMyAlertList != null)
		{
        	this.mMyAlertList.clear();
		}
    }
	
	/**
	 * Only empties each list and keeps the keys, so registered alerts still get empty lists from
	 * getListMessages and addMessage keeps working.
	 */
	public final void clearChats()
    {
        Logger.print(TAG_CLASS,"Session clearChats");	
    	if (this.mMessagesChat != null)
		{
        	Collection<List<_AlertMessage>> list = this.mMessagesChat.values();        	
        	for (List<_AlertMessage> items : list)
        	{
        		items.clear();
        	}
		}
    }

    public final void restartApplication()
    {
        Logger.print(TAG_CLASS, "Session restartApplication");
		Intent i = new Intent(this.mContext, SplashScreen.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.mContext.startActivity(i);
    }
	
	public final void addAlertOfMessages(String pIdAlert){
		Logger.print(TAG_CLASS, "Session addAlertOfMessages : " + pIdAlert);
		// An existing list is kept, so calling this again does not lose messages.
		if(this.mMessagesChat.get(pIdAlert) == null){
			this.mMessagesChat.put(pIdAlert, new ArrayList<_AlertMessage>());
		}
	}
	
	/**
	 * Precondition: pIdAlert must already be registered through addAlertOfMessages, because its
	 * list is read without a null check. A message with an id counts as a duplicate if any stored
	 * message has the same id. Without an id, a duplicate has an equal parsed date and the same
	 * type, and stored dates that fail to parse are skipped.
	 */
	public final void addMessage(String pIdAlert, _AlertMessage pMessage){
		Logger.print(TAG_CLASS, "Session addMessage : " + pIdAlert);
		boolean enc = false; 
		
		if(pMessage.id != null){
			for(int i=0; i<this.mMessagesChat.get(pIdAlert).size(); i++){
				_AlertMessage me = this.mMessagesChat.get(pIdAlert).get(i);
				if(pMessage.id.equals(me.id)){
					enc = true;
					break;
				}
			}
		}
		else{
			// Milliseconds are part of the format, so two messages within the same second are not
			// treated as duplicates.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
			Date dateInside = new Date();

			for(int i=0; i<this.mMessagesChat.get(pIdAlert).size(); i++){
				_AlertMessage me = this.mMessagesChat.get(pIdAlert).get(i);
				try{
						dateInside = format.parse(me.date);
						Date dateExternal = format.parse(pMessage.date);
						if(dateInside.compareTo(dateExternal) == 0 && me.type == pMessage.type){
							enc = true;
							break;
						}
				}
				catch (ParseException ex){}
			}
		}
		
		if(!enc){
    		// Text made only of whitespace and line breaks is not stored; a copy of the message is
    		// stored, not the caller's object.
    		if(!pMessage.text.trim().replace("\n", "").replace("\r", "").equals(""))
    		{
    			this.mMessagesChat.get(pIdAlert).add(new _AlertMessage(pMessage));
			}
			// The broadcast goes out for every non-duplicate message, including blank ones that
			// were not stored.
			this.mContext.sendBroadcast(new Intent("com.meldetec.action.NEW_CHAT_MESSAGES"));
		}
	}
	
	/**
	 * Returns the live stored list, or null for an alert that was never registered.
	 */
	public final List<_AlertMessage> getListMessages(String pIdAlert){
		Logger.print(TAG_CLASS, "Session getListMessages : " + pIdAlert);
		return this.mMessagesChat.get(pIdAlert);
	}
	
	public final boolean isAppInBackground(){
		Logger.print(TAG_CLASS, "Session isAppInBackground");
		return mAppInBackground;
	}
	
	public final void setAppInBackground(boolean pInBackground){
		Logger.print(TAG_CLASS, "Session setAppInBackground");
		this.mAppInBackground = pInBackground;
	}
	
	public final void setXMPPJoinedFinished(boolean pJoinedFinished){
		Logger.print(TAG_CLASS, "Session setXMPPJoinedFinished");
		this.mXMPPJoinedFinished = pJoinedFinished;
	}
	
	public final boolean isResetApp()
	{
        Logger.print(TAG_CLASS, "Session isResetApp");
		return this.mResetApp;
	}
	
	public final void setResetApp(boolean pResetApp)
	{
        Logger.print(TAG_CLASS, "Session setResetApp");
		this.mResetApp = pResetApp;
	}
	
	public final void setConnect(boolean pConnect){
		Logger.print(TAG_CLASS, "Session setConnect");
		this.mConnect = pConnect;
	}
	
	public final void setCameraPress(boolean pCameraPress){
		Logger.print(TAG_CLASS, "Session setCameraPress");
		this.mCameraPress = pCameraPress;
	}
	
	public final List<RestAlertsBean> getMyAlertList(){
		Logger.print(TAG_CLASS, "Session getMyAlertList");
		return mMyAlertList;
	}
	
	public final boolean thereIsMyAlert(RestAlertsBean alert){
		for(RestAlertsBean alert1 : mMyAlertList){
			if(Encrypt.decryptAES(alert1.idAlert).equals(Encrypt.decryptAES(alert.idAlert))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stops at the first alert with unread messages.
	 */
	public final boolean thereAreMessagesNoRead(){
		Logger.print(TAG_CLASS, "Session thereAreMessagesNoRead");
		for(int i=0; i<mMyAlertList.size(); i++){
			if(thereAreMessagesNoReadInAlert(Encrypt.decryptAES(mMyAlertList.get(i).idAlert))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Compares the date of the last message in the alert's chat with lastDate from its MessageDate
	 * row. A missing row yields "", which reaches the length check and counts as unread.
	 */
	public final boolean thereAreMessagesNoReadInAlert(String pIdAlert){
		Logger.print(TAG_CLASS, "Session thereAreMessagesNoReadInAlert : " + pIdAlert);
		if(this.mMessagesChat.get(pIdAlert) != null && this.mMessagesChat.get(pIdAlert).size() != 0){
			String dateChat = this.mMessagesChat.get(pIdAlert).get(this.mMessagesChat.get(pIdAlert).size()-1).date;
			MessageDate messageDate = DBManager.get().getMessageDateById(pIdAlert);
			String dateDB = messageDate == null ? "" : messageDate.lastDate;
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date dateChatDate = new Date();
			Date dateDBDate = new Date();
			
			try {
				dateChatDate = df.parse(dateChat);
				
				if(dateDB == null) {
					return true;
				}
				else if(dateDB.length() <= 15) {
					return true;
				}
				
				dateDBDate = df.parse(dateDB);
				// setSeconds rolls over into minutes, so 58 seconds plus 5 gives 03 seconds of the
				// next minute.
				int seconds = dateDBDate.getSeconds() + Session.SECONDS_FOR_COMPARE;
				dateDBDate.setSeconds(seconds);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Unread only if the last message is strictly later; for example, a message at
			// 10:00:05 with a stored 10:00:05 and a shift of 0 gives false.
			return dateChatDate.compareTo(dateDBDate) > 0;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Merges rather than replaces: alerts whose decrypted id is already present are skipped, and
	 * none are removed. A null argument skips the merge but still runs the registration loop.
	 */
	public final void setMyAlertList(List<RestAlertsBean> pMyAlertList)
    {
        // Guards only the log line, since the argument may be null.
        try{Logger.print(TAG_CLASS, "Session setMyAlertList - size : " + pMyAlertList.size());}
        catch (NullPointerException ex){}
		if (pMyAlertList != null)
		{
			for(int i=0; i<pMyAlertList.size(); i++)
			{
				if(!thereIsAlert(pMyAlertList.get(i))){
					Logger.print(TAG_CLASS, "add AlertList : " + Encrypt.decryptAES(pMyAlertList.get(i).idAlert));
					this.mMyAlertList.add(pMyAlertList.get(i));
				}
			}
		}
		// Runs over the whole list, so alerts already known are passed to insertMessageDate again
		// on each call.
		for(int i=0; i<this.mMyAlertList.size(); i++){
			addAlertOfMessages(Encrypt.decryptAES(this.mMyAlertList.get(i).idAlert));
			DBManager.get().insertMessageDate(Encrypt.decryptAES(this.mMyAlertList.get(i).idAlert));
		}
	}

	private boolean thereIsAlert(RestAlertsBean pAlert){
		for(int i=0; i<this.mMyAlertList.size(); i++){
			if(TextUtils.equals(Encrypt.decryptAES(this.mMyAlertList.get(i).idAlert), Encrypt.decryptAES(pAlert.idAlert))){
				return true;
			}
		}
		return false;
	}
	
	public final RestAlertsBean getMyAlertById(String pIdAlert){
        Logger.print(TAG_CLASS, "Session getMyAlertById: " + pIdAlert);
		for(RestAlertsBean alert : this.mMyAlertList){
			if(pIdAlert.equals(Encrypt.decryptAES(alert.idAlert))){
				return alert;
			}
		}
		return null;
	}
	
	/**
	 * Updates only the first alert with a matching decrypted id, and null arguments leave their
	 * field as is. When pIdSeneca is given, the state is overwritten outright. Otherwise it
	 * changes only if the decrypted number grows, or if either value is not a number. Example:
	 * stored 2 and new 3 updates, while new 1 is ignored.
	 */
	public final void updateAlertState(String pIdAlert, String pState, String pChatId, String pIdSeneca){
        Logger.print(TAG_CLASS, "Session updateAlertState: " + pIdAlert);
		for(RestAlertsBean alert : this.mMyAlertList){
			if(pIdAlert.equals(Encrypt.decryptAES(alert.idAlert))){
				if(pState != null){
					if(pIdSeneca != null){
						alert.state = pState;
					}
					else{
						try{
							if(Integer.parseInt(Encrypt.decryptAES(alert.state)) < Integer.parseInt(Encrypt.decryptAES(pState))){
								alert.state = pState;
							}
						}
						catch(NumberFormatException ex){
							alert.state = pState;
						}
					}
				}
				if(pChatId != null){
					alert.chat = pChatId;
				}
				if(pIdSeneca != null){
					alert.IdSeneca = pIdSeneca;
				}
				break;
			}
		}
	}

	public final String getIdDocument() {
        Logger.print(TAG_CLASS, "Session getIdDocument");
		return mIdDocument;
	}

	public final void setIdDocument(String pIdDocument) {
        Logger.print(TAG_CLASS, "Session setIdDocument: " + pIdDocument);
		this.mIdDocument = pIdDocument;
	}

	public final void setNewsList(List<News> NewsList)
	{
		// The previous list is emptied before it is replaced, so any other holder of that list
		// sees it cleared.
		if ( mNewsList != null ) mNewsList.clear();

		mNewsList = NewsList;
	}

	/**
	 * Takes the id of the first news item after sorting with News.COMPARE_NEWS as the latest. With
	 * no saved id it saves that value, even null. Otherwise it replaces the saved id only when the
	 * new id is larger as an integer. Example: saved "40" and latest "42" saves 42, while latest
	 * "38" keeps 40.
	 */
	public final void setLastIdNewsPreference()
	{
		List<News> NewsList = DBManager.get().getAllNewsDB();

		if ( NewsList != null )
			Collections.sort( NewsList, News.COMPARE_NEWS );

		String LastIdNews = null;
		if ( NewsList != null && !NewsList.isEmpty() )
			LastIdNews = NewsList.get( 0 ).getId();

		if ( Preferences.getInstance( mContext ).getLastNewsId() == null )
		{
			Preferences.getInstance( mContext ).setLastNewsId( LastIdNews );
			Preferences.getInstance( mContext ).saveSettings();
		}
		else
		{
			if ( LastIdNews != null && Preferences.getInstance( mContext ).getLastNewsId() != null ) {
				if (Integer.parseInt(LastIdNews) > Integer.parseInt(Preferences.getInstance(mContext).getLastNewsId())) {
					Preferences.getInstance(mContext).setLastNewsId(LastIdNews);
					Preferences.getInstance(mContext).saveSettings();
				}
			}
		}
	}
	
}
