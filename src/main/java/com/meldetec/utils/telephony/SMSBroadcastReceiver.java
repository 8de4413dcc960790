/*
 * Handles incoming SMS broadcasts by reading the body of the first PDU. If that body carries a
 * code or password keyword, it rebroadcasts the text after the first colon to receivers in this
 * app's package only. Spaces are stripped before the split, so "code: 1234" becomes "code:1234"
 * and parts[1] is "1234".
 */
package com.meldetec.utils.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.meldetec.utils.Logger;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG_CLASS = SMSBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        SmsMessage[] msgs;
        Logger.print(TAG_CLASS, "Message recieved: " + intent.getAction());

        // Both spellings of the action are accepted; they differ only in the case of "telephony".
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")
                || intent.getAction().equals("android.provider.telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // leer mensaje del SMS
                Object[] pdus = (Object[]) bundle.get("pdus");
                // One SmsMessage is built per PDU, so a long message spread over several PDUs
                // gives several entries, but only the first body is read below.
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                try {
                    if (msgs.length >= 0) {

                        Logger.print(TAG_CLASS, "Message body recieved");
                        String message = msgs[0].getMessageBody();
                        String[] parts = message.replace(" ", "").split(":");

                        // The code keywords are tested first, so a body containing both "code" and
                        // "password" is sent as a code.
                        if (message.contains("codigo") || message.contains("code")) {
                            Intent intentData = new Intent("com.meldetec.action.CODE_RECEIVED");
                            // If the body has no colon, the split gives a single part and parts[1]
                            // throws ArrayIndexOutOfBoundsException; an empty PDU array fails the
                            // same way at msgs[0]. Both are caught below, and nothing is
                            // broadcast.
                            intentData.putExtra("com.meldetec.intent.extra.SMS_CODE", parts[1]);
                            Logger.print(TAG_CLASS, "Code received");

                            // Setting the package limits delivery to this app's own receivers, so
                            // the code never goes to other apps.
                            intentData.setPackage(context.getPackageName());
                            context.sendBroadcast(intentData);

                        } else if (message.contains("clave") || message.contains("password")) {
                            Intent intentData = new Intent("com.meldetec.action.PASSWORD_RECEIVED");
                            intentData.putExtra("com.meldetec.intent.extra.SMS_CODE", parts[1]);
                            Logger.print(TAG_CLASS, "Password received");

                            intentData.setPackage(context.getPackageName());
                            context.sendBroadcast(intentData);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                }
            }
        }
    }
}
