/*
 * Handles incoming push intents. Only regular messages are processed: their JSON payload is parsed
 * into a RestPushNotification and, if accepted, handed to a SecureData callback. PushCallback
 * merges it with any notification already stored under its key and stores the result. It then
 * shows a system notification when the front package is not the app's own, plays the default sound
 * and broadcasts PUSH_RECEIVED. onHandleIntent sets mNotificationManager before SecureData.init,
 * and the callback later uses it; notification id 1 is shared by the callback and
 * removeNotification.
 */
package com.meldetec.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.meldetec.basic.Session;
import com.meldetec.ui.SplashScreen;
import com.meldetec.utils.Logger;
import com.meldetec.web_service.response.basic_response.RestPushNotification;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.Serializable;
import java.util.List;

import library.customview.R;
import library.utils.security.securedata.SecureData;

public class GcmIntentService extends IntentService
{
    private static final String TAG_CLASS = GcmIntentService.class.getSimpleName();

    NotificationManager mNotificationManager;

    public GcmIntentService( )
    {
        super( "GcmIntentService" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
    	Bundle extras;
        GoogleCloudMessaging gcm;
        String messageType;

        extras = intent.getExtras();
        gcm = GoogleCloudMessaging.getInstance( this );
        messageType = gcm.getMessageType( intent );

        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        if ( !extras.isEmpty( ) )
        {
        	
            // Reached only when extras are non-empty; send errors and deleted notices are only
            // logged.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ) 
            {
            	Logger.print( TAG_CLASS, "MESSAGE_TYPE_SEND_ERROR" );
            } 
            else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) )
            {
            	Logger.print( TAG_CLASS, "MESSAGE_TYPE_DELETED" );
            } 
            else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) )
            {
                // Post notification of received message.
            	Logger.print( TAG_CLASS, "MESSAGE_TYPE_MESSAGE" );
            	
            	String msg = extras.getString( "message" );
            	
            	mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            	
            	ObjectMapper mapper = new ObjectMapper(); 
            	// Unknown JSON properties are ignored, so extra payload fields do not stop
            	// parsing.
            	mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
            	
            	RestPushNotification notification = null;
				try {
					// A parse failure leaves notification null, so nothing is stored or shown.
					notification = mapper.readValue( msg, RestPushNotification.class );
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
            	
            	if( notification != null )
            	{
            		// Type "0" pushes are handled only while the app is in the background; any
            		// other type is always handled.
            		if( !"0".equals( notification.type ) || Session.getInstance(this).isAppInBackground() )
            		{ 
	            		// For example, alert "Fire" and content "Exit" give the message "Fire:
	            		// Exit".
	            		notification.message = notification.alert + ": " + notification.content;
	            		
	            		// The stored merge, the notification, the sound and the broadcast all run
	            		// in PushCallback.onSuccess.
	            		SecureData.init( this, "SECURE_DATA_KEY_PLACEHOLDER", new PushCallback( this, notification ) );
            		}
            	}
            	
                Logger.print( TAG_CLASS, "Received: " + extras.getString( "message" ) );
            }
        }
        
        // Runs on every path, including empty extras, parse failures and message types other than
        // a regular message.
        GcmBroadcastReceiver.completeWakefulIntent( intent );
    }
    
    public static void removeNotification( Context context )
    {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    	// Cancels id 1, the same id under which PushCallback posts.
    	notificationManager.cancel( 1 );
    }

	/**
	 * Runs once SecureData is ready; holds the service for context and the new notification to
	 * merge.
	 */
	private static final class PushCallback implements SecureData.Callback {
		private static final String PUSH_DATA = "com.meldetec.intent.extra.PUSH_DATA";

		final GcmIntentService service;
		final RestPushNotification auxNotification;
	
		PushCallback(GcmIntentService service, RestPushNotification notification) {
			this.service = service;
			this.auxNotification = notification;
		}

		@Override
		public final void onSuccess()
		{
	    	 // Reads any push stored earlier under PUSH_DATA, so repeated pushes accumulate.
	    	 RestPushNotification _notification = (RestPushNotification)SecureData.get( PUSH_DATA );
    	 
	    	 // When a stored push exists, the new content goes first: stored A and new B give B, a
	    	 // line break, then A.
	    	 if( _notification != null )
	    	 {
	    		 //Concateno los avisos
	    		 auxNotification.content = auxNotification.content + "\n" + _notification.content;
    		 
	    		 // A different id or type marks the merge as several alerts; a type mismatch, such
	    		 // as stored "1" and new "2", also sets the type to "-1".
	    		 if( !_notification.id.equals( auxNotification.id ) || !_notification.type.equals( auxNotification.type ) )
	    		 {
	    			 auxNotification.severalAlert = true;
	    		 }
	    		 if( !_notification.type.equals( auxNotification.type ) )
	    		 {
	    			 auxNotification.type = "-1";
	    		 }
	    	 }
    	 
	    	 // Store the notification: "<class>0<serializable flag>@<encoded data>"
	    	 if( auxNotification == null )
	    	 {
	    		 SecureData.remove( PUSH_DATA );
	    	 }
	    	 else
	    	 {
	    		 // The encoded bytes become Base64 text when SecureData.noEncryption is set, and
	    		 // the encryption result otherwise.
	    		 byte[] encoded = SecureData.encoder.encode( auxNotification );
	    		 String encrypted;
	    		 if( SecureData.noEncryption ) {
	    			 encrypted = Base64.encodeToString( encoded, Base64.DEFAULT );
	    		 }
	    		 else {
	    			 encrypted = SecureData.encryption.encrypt( encoded );
	    		 }
	    		 // A null encryption result stores nothing, leaving any earlier PUSH_DATA value in
	    		 // place.
	    		 if( encrypted != null )
	    		 {
	    			 Class<?> valueClass = auxNotification.getClass();
	    			 // The prefix is the canonical class name, then "0", then '1' if the class is
	    			 // Serializable or '0' if not, then "@" before the data.
	    			 String stored = valueClass.getCanonicalName() + "0"
	    					 + ( Serializable.class.isAssignableFrom( valueClass ) ? '1' : '0' ) + "@" + encrypted;
	    			 SecureData.storage.put( PUSH_DATA, stored );
	    		 }
	    	 }
    	            	        	    	 
	        ActivityManager am = (ActivityManager) service.getSystemService( Context.ACTIVITY_SERVICE );
	        // Only the top task is fetched; the package of its top activity decides whether a
	        // notification is posted.
	        List<RunningTaskInfo> task = am.getRunningTasks( 1 );
 								 
	        String activityName = task.get( 0 ).topActivity.getPackageName();
	        // Inside the app's own package no system notification is posted, but the sound and
	        // broadcast below still run.
	        if( !activityName.equals("com.meldetec.app") ) 
	        {	            	        	
	            String message = auxNotification.content;
	            String alertID = auxNotification.id;
	        
	            //Notification User
	            Intent intent = new Intent(service, SplashScreen.class );
	            // The alert id rides on the intent, so SplashScreen receives it when the
	            // notification is tapped.
	            intent.putExtra("com.meldetec.intent.extra.ALERT_ID", alertID );
	            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
	            // its extras, so a tap carries the latest alert id.
	            PendingIntent contentIntent = PendingIntent.getActivity( service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	 			// prepare intent which is triggered if the
	 			// notification is selected
 			
	            //Icon de la notificación
	 			Bitmap notIco = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher);
        		            	
	            NotificationCompat.Builder mBuilder =
	                    new NotificationCompat.Builder(service)
	            			.setSmallIcon( R.drawable.ic_stat_alert )
	            			.setLargeIcon( notIco )
	                        .setContentTitle(service.getResources().getString(R.string.app_name))
	                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	                        .setContentText(message);
 
	            mBuilder.setContentIntent( contentIntent );
	            // Id 1 replaces any earlier notification instead of stacking new ones.
	            service.mNotificationManager.notify( 1, mBuilder.build() );
	        }
        
	        //Tono de notificación
	        try
	        {
	            Uri notificationSound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
	            Ringtone r = RingtoneManager.getRingtone( service.getApplicationContext(), notificationSound );
	            r.play();
	        } 
	        catch( Exception e ) {
	            // Sound failures are only logged, so the broadcast after this block still goes
	            // out.
	            e.printStackTrace();
	        }
    	
	        //Notifico la recepción del push
	        service.sendBroadcast( new Intent( "com.meldetec.action.PUSH_RECEIVED" ) );
		}
	}
}
