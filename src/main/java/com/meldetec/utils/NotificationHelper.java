/*
 * Posts and clears the app's single new-data alert. triggerNotification records the alert id on
 * the XMPPChat instance and shows a custom-layout notification that opens SplashScreen unless the
 * session is being reset. It then broadcasts MESSAGES_ALERT_SHOW and plays the default
 * notification sound at most once per NOTIFICATION_TIME window. removeNotification broadcasts
 * MESSAGES_ALERT_HIDE and cancels the same notification id.
 */
package com.meldetec.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.meldetec.basic.Session;
import com.meldetec.ui.SplashScreen;
import com.meldetec.xmpp.XMPPChat;

import library.customview.R;

public class NotificationHelper {

    private static final String TAG_CLASS 			= NotificationHelper.class.getSimpleName();
    /**
     * Minimum gap in milliseconds between two sounds; it is public and non-final, so callers can
     * change it at runtime.
     */
    public static int 			NOTIFICATION_TIME 	= 3500;
    /**
     * elapsedRealtime of the last sound played; because it starts at 0, the first call plays once
     * the device has been up for 3500 ms.
     */
    private static long			mLastNotificationTime 	= 0;

	/**
	 * Notification
	 */

	/**
	 * Lanzamos una notificación
	 *
	 * @param context El context
	 * @param idAlert El alert id
	 */
	public static void triggerNotification(Context context, String idAlert) {
		// Recorded before anything else, even when the notification itself is suppressed below.
		XMPPChat.getInstance(context).mIdAlertNoRead = idAlert;

		NotificationManager 		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification 				notification = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.notification_new_data), System.currentTimeMillis());
		Intent 						notificationIntent;
		RemoteViews 				contentView = new RemoteViews(context.getPackageName(), R.layout.helper_custom_notification);

		contentView.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.notification_title, context.getResources().getString(R.string.notification_app_name));
		contentView.setTextViewText(R.id.notification_text, context.getResources().getString(R.string.notification_new_data));
		notification.contentView = contentView;

		// During a reset nothing is posted, but the broadcast and the sound below still happen.
		if(!Session.getInstance(context).isResetApp()){
			//Intent to launch an Activity if the user selects this notification
			notificationIntent = new Intent(context, SplashScreen.class);

			notification.contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			Logger.print(TAG_CLASS, "send notification");
			// Id 1010 is reused on every call, so a new alert replaces the previous one instead of
			// stacking; removeNotification cancels this same id.
			notificationManager.notify(1010, notification);
		}
		
		Intent intent =  new Intent("com.meldetec.action.MESSAGES_ALERT_SHOW");
		context.sendBroadcast(intent);
		
		// Example: alerts at elapsedRealtime 10000 and 12000 ms play one sound, since 12000 -
		// 10000 = 2000 is under 3500; the next alert at or after 13500 plays again.
		if(SystemClock.elapsedRealtime() - mLastNotificationTime >= NOTIFICATION_TIME){
			mLastNotificationTime = SystemClock.elapsedRealtime();

			//Reproducimos sonido
			try {
				Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification_sound);
				r.play();
				Logger.print(TAG_CLASS, "play notification sound");
			} catch (Exception e) {
				Logger.print(Logger.Type.ERROR, TAG_CLASS, "Error: " + e.toString());
			}
		}
	}

	/**
	 * Quitamos la notificación
	 *
	 * @param context El context
	 */
	public static void removeNotification(Context context) {
		Intent intent =  new Intent("com.meldetec.action.MESSAGES_ALERT_HIDE");
		context.sendBroadcast(intent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1010);
	}
}
