/*
 * Sends an SMS to a fixed number and places phone calls. Before each call it registers a
 * PhoneStateCallListener so the app is brought back when the call ends.
 */
package com.meldetec.utils.telephony;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.meldetec.utils.Logger;

public class TelephonyUtils {

    private final static String TAG_CLASS = TelephonyUtils.class.getSimpleName();

    public static void sendSMS(String message) {
        Logger.print(TAG_CLASS, "sendSMS");
        SmsManager smsManager = SmsManager.getDefault();
        // No sent or delivery PendingIntents are passed, so the caller gets no report of whether
        // the text went out.
        smsManager.sendTextMessage("+34000000000", null, message, null, null);
    }

    public static void callPhone(Context context, String phone) {
        Logger.print(TAG_CLASS, "callPhone : " + phone);

        // restarts the app once the call ends
        PhoneStateCallListener phoneListener = new PhoneStateCallListener(context);

        TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registering before startActivity lets the listener see this call's off-hook transition;
        // ACTION_CALL dials at once, without a dialer confirmation step.
        mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        context.startActivity(callIntent);
    }
}
