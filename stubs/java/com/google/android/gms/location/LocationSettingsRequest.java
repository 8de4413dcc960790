/*
 * Stand-in for Google Play services (location: a location settings check request), written for
 * this project. Carries the location requests whose needs LocationServices.SettingsApi checks
 * against Android's LocationManager. The app fills the Builder's fields directly.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

	final List<LocationRequest> mRequests;

	/**
	 * @param requests the requests to check
	 * @param alwaysShow whether the resolution is offered every time
	 * @param needBle whether Bluetooth scanning is needed too; the stand-in has no such setting
	 */
	public LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow, boolean needBle, byte unused) {
		mRequests = requests;
	}

	public static final class Builder {

		/** The requests to check. */
		public final List<LocationRequest> mLocationRequests = new ArrayList<LocationRequest>();

		/** Always show the resolution. */
		public boolean mAlwaysShow;

		/** Bluetooth scanning needed. */
		public boolean mNeedBle;
	}
}
