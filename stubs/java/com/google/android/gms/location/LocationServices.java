/*
 * Stand-in for Google Play services (location: LocationServices), written for this project.
 * The fused location provider lives in the services host app, which can't be had here; the
 * settings check asks Android's LocationManager whether the providers the requests need are
 * enabled, and offers the system location settings screen as the resolution when they are not.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

	/** The API marker to add to a GoogleApiClient. */
	public static final Object API = new Object();

	private LocationServices() {
	}

	public static final class SettingsApi {

		private static final int SUCCESS = 0;
		private static final int RESOLUTION_REQUIRED = 6;

		private SettingsApi() {
		}

		/**
		 * A high accuracy request needs the GPS provider; any other needs GPS or network. When a
		 * request is not met the status asks for a resolution that opens the location settings.
		 */
		public static LocationSettingsResult checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
			Context context = client.getContext();
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			boolean satisfied = true;
			for (LocationRequest r : request.mRequests) {
				satisfied &= r.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
			}

			Status status;
			if (satisfied) {
				status = new Status(SUCCESS, null);
			} else {
				Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				status = new Status(RESOLUTION_REQUIRED,
						PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE));
			}
			return new LocationSettingsResult(status, new LocationSettingsStates());
		}
	}
}
