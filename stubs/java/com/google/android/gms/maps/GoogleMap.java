/*
 * Stand-in for Google Play services (maps: the map), written for this project. The map renderer
 * lives in the services host app and can't be had here: this map draws nothing, keeps the camera
 * target and the my-location flag, and answers its own location from Android's LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private boolean mMyLocationEnabled;
	private LatLng mCameraTarget;

	GoogleMap(Context context) {
		mContext = context;
	}

	/** Removes the markers and shapes added; the placeholder has none. */
	public void clear() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/**
	 * With the my-location layer on, the newer of the GPS and network providers' last fixes;
	 * null when it is off or no fix is known.
	 */
	public Location getMyLocation() {
		if (!mMyLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
			if (fix != null && (best == null || fix.getTime() > best.getTime())) {
				best = fix;
			}
		}
		return best;
	}

	public void animateCamera(CameraUpdateFactory.CameraUpdate update) {
		mCameraTarget = update.target;
	}
}
