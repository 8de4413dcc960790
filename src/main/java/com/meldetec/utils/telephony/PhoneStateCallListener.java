/*
 * Watches call-state changes and, once a call that went off-hook returns to idle, relaunches the
 * app's launch activity and stops listening. The off-hook flag links the two events, so an idle
 * state seen before any off-hook state is only logged.
 */
package com.meldetec.utils.telephony;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.meldetec.utils.Logger;

/**
 * Clase Listener para detectar el estado de las llamadas
 */
public class PhoneStateCallListener extends PhoneStateListener {

    private final static String TAG_CLASS = PhoneStateCallListener.class.getSimpleName();
    private Context mBaseContext;
    /**
     * Set when the call goes off-hook and cleared after the relaunch, so one call cycle triggers
     * at most one relaunch.
     */
    private boolean mIsPhoneCalling = false;

    public PhoneStateCallListener(Context baseContext) {
        mBaseContext = baseContext;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        if (TelephonyManager.CALL_STATE_RINGING == state) {
            Logger.print(TAG_CLASS, "phone ringing");
        }

        if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
            Logger.print(TAG_CLASS, "active");
            mIsPhoneCalling = true;
        }

        if (TelephonyManager.CALL_STATE_IDLE == state) {
            Logger.print(TAG_CLASS, "call finished");
            // only after a call started while this listener was registered
            if (mIsPhoneCalling) {

                Logger.print(TAG_CLASS, "restart app");

                // restart app
                Intent i = mBaseContext.getPackageManager()
                        .getLaunchIntentForPackage(mBaseContext.getPackageName());
                // CLEAR_TOP finishes any activities above an existing instance of the launch
                // activity, so the user lands on it rather than on a deeper screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mBaseContext.startActivity(i);

                ((TelephonyManager) mBaseContext.getSystemService(Context.TELEPHONY_SERVICE))
                        .listen(this, PhoneStateListener.LISTEN_NONE);

                // The listener is already unregistered with LISTEN_NONE at this point, so
                // resetting the flag only matters if the same instance is registered again.
                mIsPhoneCalling = false;
            }
        }
    }

}
