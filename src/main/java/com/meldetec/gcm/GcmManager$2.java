package com.meldetec.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.utils.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers with GCM off the main thread and returns a status text.
 */
public final class GcmManager$2 extends AsyncTask
{
	final GcmManager manager;
	
	public GcmManager$2(GcmManager manager)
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
