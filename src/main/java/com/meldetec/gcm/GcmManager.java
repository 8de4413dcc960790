package com.meldetec.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmManager
{
		 public static final String TAG_CLASS = GcmManager.class.getSimpleName();
		 
		 /**
		  * Keeps the Activity passed to the first getInstance call; later arguments are ignored.
		  */
		 private static GcmManager mInstance;
		
		 // Project number from the Google Developers Console
		 public String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER"; 
	
		 private AtomicInteger msgId = new AtomicInteger();
		 
		 public GoogleCloudMessaging mGCM;		 
		 public String mRegid;
		 public Activity mActivity;
		 
		 public Bus mBus;
		 
		 private GcmManager( Activity activity )
		 {
			 mActivity = activity;
		 }
		  	     
		 public static GcmManager getInstance( Activity activity )
		 { 
			 Logger.print( TAG_CLASS, "getInstance" );
		     if( mInstance == null ) 
		     { 
		    	 mInstance = new GcmManager( activity ); 
		     }
		        return mInstance; 
		 }
		 
		 /**
		  * Registers with GCM off the main thread.
		  */
		 public final void registerInBackground()
		 {
			 new RegisterTask( this ).execute();
		 }

		 /**
		  * Gets the current registration ID for application on GCM service, if there is one.
		  * <p>
		  * If result is empty, there is no valid registration.
		  *
		  * @return registration ID, or empty string if there is no existing
		  *         registration ID.
		  */
		 public final String getRegistrationId()
		 {
			 String registrationId = "";
			 final SharedPreferences prefs = mActivity.getSharedPreferences( "com.meldetec.app.preferences", Context.MODE_PRIVATE );
			 registrationId = prefs.getString( "registration_id", "" );
			 if ( registrationId.isEmpty() ) {
				 Logger.print( TAG_CLASS, "Registration not found." );
				 return "";
			 }
			 
			 // Check if app was updated; if so, it must clear the registration ID
			 // since the existing regID is not guaranteed to work with the new
			 // app version.
			 int registeredVersion = prefs.getInt( "appVersion", Integer.MIN_VALUE );
			 // The default Integer.MIN_VALUE never matches a real versionCode, so a missing
			 // version counts as changed.
			 int currentVersion = getAppVersion(mActivity);
			 if ( registeredVersion != currentVersion )
			 {
				 Logger.print( TAG_CLASS, "App version changed." );
				 return "";
			 }
			 
			 return registrationId;
			 
		 }
			 
		 /**
		  * @return Application's version code from the {@code PackageManager}.
		  */
		 static int getAppVersion( Context context )
		 {
		     try {
		         // The app's own package is always installed, so the checked exception is turned
		         // into an unchecked one.
		         PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0);
		         return packageInfo.versionCode;
		     } catch ( PackageManager.NameNotFoundException e ) {
		         // should never happen
		         throw new RuntimeException("Could not get package name: " + e);
		     }
		 }

		 /**
		  * Registers with GCM off the main thread and returns a status text.
		  */
		 private static final class RegisterTask extends AsyncTask
		 {
		 	final GcmManager manager;
	
		 	public RegisterTask(GcmManager manager)
		 	{
		 		super();
		 		this.manager = manager;
		 	}
	
		 	@Override
		 	protected final Object doInBackground(Object[] arg0)
		 	{
		 		return registerInBackground();
		 	}
	
		 	private String registerInBackground()
		 	{
		 		String msg = "";
		 		try
		 		{
		 		    if ( manager.mGCM == null ) {
		 		    	manager.mGCM = GoogleCloudMessaging.getInstance( manager.mActivity );
		 		    }
		       
		 		    // register blocks on the network. An IOException yields "Error :" plus the message,
		 		    // and nothing is posted or saved.
		 		    manager.mRegid = manager.mGCM.register( manager.SENDER_ID );
		 		    msg = "Device registered, registration ID=" + manager.mRegid;
	
		 		    manager.getRegistrationId();
		    
		 		    Logger.print( GcmManager.TAG_CLASS, "sendRegistrationIdToBackend" );
		    
		 		    //Send Register using event bus
		 		    Handler handler = new Handler(Looper.getMainLooper());
		 		    // The bus is always posted to on the main thread, either directly or through a
		 		    // main-looper Handler. mBus must be set before this task runs.
		 		    if( Looper.myLooper() == Looper.getMainLooper() ) {
		 		    	manager.mBus.post( manager.mRegid );
		 		    }
		 		    else {
		 			    handler.post( new Runnable( )
		 			    {
		 					@Override
		 					public void run() {
		 						manager.mBus.post( manager.mRegid );
		 					}
		 			    });
		 		    }
			    
		 		    //Persist in pref
		 		    final SharedPreferences prefs = manager.mActivity.getSharedPreferences( "com.meldetec.app.preferences", Context.MODE_PRIVATE );
		 		    int appVersion = GcmManager.getAppVersion( manager.mActivity );
		 		    Logger.print( GcmManager.TAG_CLASS, "Saving regId on app version " + appVersion);
		 		    SharedPreferences.Editor editor = prefs.edit();
		 		    // The id is saved with the current version code, so getRegistrationId discards it
		 		    // after an upgrade. commit writes synchronously, which is fine on this background
		 		    // thread.
		 		    editor.putString( "registration_id", manager.mRegid );
		 		    editor.putInt( "appVersion", appVersion );
		 		    editor.commit();
		    
		 		    Logger.print( GcmManager.TAG_CLASS, "RegId: " + manager.mRegid );
		    
		 		} catch ( IOException ex ) {
		 			msg = "Error :" + ex.getMessage();
		 		}
		
		 		return msg;
		 	}
		 }
}
