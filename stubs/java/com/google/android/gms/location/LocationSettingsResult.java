/*
 * Stand-in for Google Play services (location: the answer to a location settings check), written
 * for this project. LocationServices.SettingsApi hands it back at once; setResultCallback
 * delivers it on the main thread, as the services would once the check is done. Field names are
 * those the app's code uses.
 */
package com.google.android.gms.location;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

	public final Status mStatus;

	public final LocationSettingsStates mLocationSettingsStates;

	LocationSettingsResult(Status status, LocationSettingsStates states) {
		mStatus = status;
		mLocationSettingsStates = states;
	}

	public void setResultCallback(final ResultCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(LocationSettingsResult.this);
			}
		});
	}
}
