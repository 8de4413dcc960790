package com.meldetec.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meldetec.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Bus;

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
			 new GcmManager$2( this ).execute();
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
}
