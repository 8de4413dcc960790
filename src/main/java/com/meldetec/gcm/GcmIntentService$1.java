package com.meldetec.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.meldetec.ui.SplashScreen;
import com.meldetec.web_service.response.basic_response.RestPushNotification;

import java.io.Serializable;
import java.util.List;

import library.customview.R;
import library.utils.security.securedata.SecureData;

/**
 * Runs once SecureData is ready. It merges with any stored pending push, stores the result, posts
 * a notification if the app is not on top, plays a sound and broadcasts.
 */
final class GcmIntentService$1 implements SecureData.Callback {
	private static final String PUSH_DATA = "com.meldetec.intent.extra.PUSH_DATA";

	final GcmIntentService service;
	final RestPushNotification auxNotification;
	
	GcmIntentService$1(GcmIntentService service, RestPushNotification notification) {
		this.service = service;
		this.auxNotification = notification;
	}

	@Override
	public final void onSuccess()
	{
    	 RestPushNotification _notification = (RestPushNotification)SecureData.get( PUSH_DATA );
    	 
    	 if( _notification != null )
    	 {
    		 //Concateno los avisos
    		 auxNotification.content = auxNotification.content + "\n" + _notification.content;
    		 
    		 // A stored push with a different id or type marks the merge as several alerts. A
    		 // different type also sets type to "-1".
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
    		 // The bytes become Base64 text when encryption is off and are encrypted otherwise. A
    		 // null result stores nothing.
    		 byte[] encoded = SecureData.encoder.encode( auxNotification );
    		 String encrypted;
    		 if( SecureData.noEncryption ) {
    			 encrypted = Base64.encodeToString( encoded, Base64.DEFAULT );
    		 }
    		 else {
    			 encrypted = SecureData.encryption.encrypt( encoded );
    		 }
    		 if( encrypted != null )
    		 {
    			 Class<?> valueClass = auxNotification.getClass();
    			 // For example, a Serializable class named a.B with data XYZ is stored as
    			 // "a.B01@XYZ".
    			 String stored = valueClass.getCanonicalName() + "0"
    					 + ( Serializable.class.isAssignableFrom( valueClass ) ? '1' : '0' ) + "@" + encrypted;
    			 SecureData.storage.put( PUSH_DATA, stored );
    		 }
    	 }
    	            	        	    	 
        ActivityManager am = (ActivityManager) service.getSystemService( Context.ACTIVITY_SERVICE );
        // Only the top task is checked. The notification is posted only when that task's package
        // is not the app itself.
        List<RunningTaskInfo> task = am.getRunningTasks( 1 );
 								 
        String activityName = task.get( 0 ).topActivity.getPackageName();
        if( !activityName.equals("com.meldetec.app") ) 
        {	            	        	
            String message = auxNotification.content;
            String alertID = auxNotification.id;
	        
            //Notification User
            Intent intent = new Intent(service, SplashScreen.class );
            // The alert id reaches SplashScreen as an extra when the notification is tapped.
            intent.putExtra("com.meldetec.intent.extra.ALERT_ID", alertID );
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
            // mNotificationManager was set by the service before SecureData.init. Id 1 replaces
            // any earlier notification.
            service.mNotificationManager.notify( 1, mBuilder.build() );
        }
        
        //Tono de notificación
        try
        {
            // The sound plays even when no notification was posted. Failures are only logged.
            Uri notificationSound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
            Ringtone r = RingtoneManager.getRingtone( service.getApplicationContext(), notificationSound );
            r.play();
        } 
        catch( Exception e ) {
            e.printStackTrace();
        }
    	
        //Notifico la recepción del push
        service.sendBroadcast( new Intent( "com.meldetec.action.PUSH_RECEIVED" ) );
	}
}
