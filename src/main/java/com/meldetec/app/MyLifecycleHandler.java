/*
 * Detects when the app leaves the foreground by counting activity starts and stops; once stops
 * catch up with starts, no activity is visible. At that point it marks the shared Session as in
 * the background, releases the ORMLite helper and removes stored push data. If the session is
 * connected and the camera flag is not set, it also clears session and chat state, stops location
 * updates, disconnects XMPP, and schedules FinishApp after about one second. Otherwise FinishApp
 * is scheduled 12 minutes out. The next onActivityStarted cancels that timer, and FinishApp checks
 * the counters again before ending the process.
 */
package com.meldetec.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.meldetec.basic.Session;
import com.meldetec.orm.DBManager;
import com.meldetec.ui.common.ExitActivity;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.xmpp.XMPPChat;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Timer;
import java.util.TimerTask;

import library.utils.security.securedata.SecureData;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks
{
	/**
	 * These counters only grow for the life of the process; started and stopped are compared to
	 * tell whether any activity is visible.
	 */
	private int resumed;
	private int paused; 
    private int started;
    private int stopped;
    /**
     * Holds the pending FinishApp schedule, replaced on each move to the background.
     */
    private Timer mTimer;
	private static final String TAG_CLASS = MyLifecycleHandler.class.getSimpleName();
	/**
	 * The last created activity, later used by the countdown and by FinishApp.
	 */
	private Context context;
	/**
	 * Runs for 180000 ms (3 minutes); the tick interval is longer than that, so only onFinish does
	 * any work.
	 */
	private CountDownTimer mCounterTime = new CountDownTimer(180000, Long.MAX_VALUE)
	{
		@Override
		public final void onTick(long millisUntilFinished)
		{
		}
		@Override
		public final void onFinish()
		{
			Session.getInstance(context).endCounter = true;
		}
	};
 
	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState ) 
	{
		Logger.print(TAG_CLASS, "onActivityCreated");
		context = activity;
		// Each new activity restarts the countdown and clears endCounter.
		mCounterTime.cancel();
		mCounterTime.start();
		Session.getInstance(context).endCounter = false;
		Session.getInstance(context).setAppInBackground(false);
	}
 
	@Override
	public void onActivityDestroyed( Activity activity ) 
	{   
		Logger.print(TAG_CLASS, "onActivityDestroyed");
	}
 
	@Override
	public void onActivityResumed( Activity activity ) 
	{    
		Logger.print(TAG_CLASS, "onActivityResumed");
		resumed++;
	}
 
	@Override
	public void onActivityPaused( Activity activity ) 
	{
		Logger.print(TAG_CLASS, "onActivityPaused");
		paused++;
	}
 
	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState )
	{
		Logger.print(TAG_CLASS, "onActivitySaveInstanceState");
	}

	@Override
	public void onActivityStarted( Activity activity )
	{
		Logger.print(TAG_CLASS, "onActivityStarted");
		// Returning to the foreground cancels any scheduled FinishApp, since Timer.cancel discards
		// tasks not yet run.
		if(mTimer != null){mTimer.cancel();}
		started++;
		Session.getInstance(activity).setAppInBackground(false);
	}
  
	@Override
	public void onActivityStopped( Activity activity ) 
	{	         
		Logger.print(TAG_CLASS, "onActivityStopped");
		stopped++;
  		Logger.print(TAG_CLASS,"application is visible: " + (started > stopped) );
  		// Stops equal to or above starts means every started activity has stopped, so the app is
  		// in the background.
  		if ( started <= stopped )
		{
  			Session.getInstance(activity).setAppInBackground(true);
  			
  			// Release the database helper and drop pending push data when the app goes to background
  			try {
  				DBManager.get();
  				if (DBManager.dBHelper != null) {
  					OpenHelperManager.releaseHelper();
  					DBManager.dBHelper = null;
  				}
  				SecureData.remove("com.meldetec.intent.extra.PUSH_DATA");
			}
  			catch (NullPointerException ex) {}
  		}
  		if ( started <= stopped )
  		{
  			Session session = Session.getInstance(activity);
  			Logger.print(Session.TAG_CLASS, "Session isConnect");
  			if ( session.mConnect )
  			{
  				Session cameraSession = Session.getInstance(activity);
  				Logger.print(Session.TAG_CLASS, "Session isCameraPress");
  				// When mCameraPress is set, the teardown is skipped and the 12-minute schedule
  				// below is used instead.
  				if ( !cameraSession.mCameraPress )
  				{
  					Session.getInstance(activity).setConnect(false);
        			Session.getInstance(activity).setResetApp(true);
        			Session.getInstance(activity).clearData();
        			Session.getInstance(activity).clearChats();
        			LocationUtils.getInstance(activity).removeUpdates();
        			XMPPChat.getInstance(activity).disconnect();
        			mTimer = new Timer();
        			// First run is after 1000 ms.
        			mTimer.scheduleAtFixedRate(new FinishApp(), 1000, 1 );
        			// Returning here keeps the 12-minute schedule below from replacing this timer.
        			return;
  				}
  			}	
  		}
  		if ( started <= stopped )
  		{
  			mTimer = new Timer();
  			// 12*60*1000 = 720000 ms, which is 12 minutes. This is scheduled only when no activity
  			// is visible, so the next start cancels it.
  			mTimer.scheduleAtFixedRate(new FinishApp(), (12*60*1000), 1 );
  		}
	}
	
	private final class FinishApp extends TimerTask
	{
		@Override
		public final void run() 
		{
			// Visibility is checked again when the task runs, so a task that fires while an
			// activity is visible does nothing.
			if ( started <= stopped )
				{
					LocationUtils.getInstance(context).removeUpdates();
					ExitActivity.exitApplication(context);
					// Ends the whole process after ExitActivity has run.
					System.exit(0);
				}
		}
	}
}
