/*
 * Stand-in for Google Play services (common: availability check), written for this project.
 * There is no Google Play services host app here; the other stand-ins in this package tree do its
 * work in-process, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** The stand-ins are part of the app itself, so they are always available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
