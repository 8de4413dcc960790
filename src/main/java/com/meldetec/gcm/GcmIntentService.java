package com.meldetec.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldetec.basic.Session;
import com.meldetec.utils.Logger;
import com.meldetec.web_service.response.basic_response.RestPushNotification;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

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
            	
            	// The JSON payload is under "message". A missing key or unparsable JSON leaves
            	// notification null, and nothing is shown.
            	String msg = extras.getString( "message" );
            	
            	mNotificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            	
            	ObjectMapper mapper = new ObjectMapper(); 
            	// Unknown JSON keys are ignored, so extra fields sent by the server do not make
            	// parsing fail.
            	mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
            	
            	RestPushNotification notification = null;
				try {
					notification = (RestPushNotification) mapper.readValue( msg, RestPushNotification.class );
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
            	
            	if( notification != null )
            	{
            		// Type "0" is shown only while the app is in the background; any other type is
            		// always shown.
            		if( !"0".equals( notification.type ) || Session.getInstance(this).isAppInBackground() )
            		{ 
	            		// For example, alert "A1" with content "Fire" gives message "A1: Fire".
	            		notification.message = notification.alert + ": " + notification.content;
	            		
	            		// The stored merge, the notification, the sound and the broadcast all run
	            		// in GcmIntentService$1.onSuccess.
	            		SecureData.init( this, "SECURE_DATA_KEY_PLACEHOLDER", new GcmIntentService$1( this, notification ) );
            		}
            	}
            	
                Logger.print( TAG_CLASS, "Received: " + extras.getString( "message" ) );
            }
        }
        
        // Runs on every path, including empty extras, so the wakeful intent started by the
        // receiver is always completed.
        GcmBroadcastReceiver.completeWakefulIntent( intent );
    }
    
    public static void removeNotification( Context context )
    {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
    	// Id 1 is the only notification id this app posts, so this clears it.
    	notificationManager.cancel( 1 );
    }
}
