package com.meldetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.app.R;
import com.meldetec.ui.common.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The person using the phone: types, taps, reads dialogs, gets SMS, turns the network off. */
public final class User {

    private User() {
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a view once the click guard (Constant.CLICK_TIME) has passed. */
    public static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    public static void tap(View view) {
        Device.run(1000);
        view.performClick();
        Device.run(100);
    }

    /** Taps the button {@code id} of the dialog shown last. */
    public static void press(int id) {
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** The message of the dialog shown last, null when it does not show. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Turns the phone's network on or off. */
    public static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps a button of the dialog on the screen. */
    public static void tapDialog(BaseActivity screen, int id) {
        Device.run(1000);
        screen.mAlertDialog.mDialog.findViewById(id).performClick();
        Device.run(100);
    }

    /** Picks an item of the spinner menu on the screen. */
    public static void pick(BaseActivity screen, int position) {
        ListView list = (ListView) screen.mAlertDialog.mDialog.findViewById(R.id.listView);
        Device.run(1000);
        list.getAdapter().getView(position, null, list).performClick();
        Device.run(100);
    }

    /** The message of the dialog shown on the screen, once one that is not the loading one shows. */
    public static String message(BaseActivity screen, long millis) {
        Device.runUntil(() -> screen.mAlertDialog.mDialog != null && screen.mAlertDialog.mDialog.isShowing()
                && screen.mAlertDialog.mDialog.findViewById(R.id.message) != null, millis);
        return ((TextView) screen.mAlertDialog.mDialog.findViewById(R.id.message)).getText().toString();
    }

    /** An SMS arrives as the platform delivers it: SMS_RECEIVED with a 3GPP SMS-DELIVER PDU, text in UCS-2. */
    public static void sms(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC, SMS-DELIVER, sender "1234" (international), PID 0, UCS-2, time stamp, length
        pdu.writeBytes(new byte[] {0x00, 0x04, 0x04, (byte) 0x91, 0x21, 0x43, 0x00, 0x08,
                0x42, 0x21, 0x71, 0x20, 0x00, 0x00, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Device.run(100);
    }
}
