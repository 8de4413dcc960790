/*
 * Stand-in for Google Play services (maps: camera moves), written for this project. There is no
 * map renderer here; a camera update only carries the target that GoogleMap keeps. The app calls
 * the factory method under its internal name, kept here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Centres the camera on the position; the placeholder has no zoom to change. */
	public static CameraUpdate newLatLngZoom$6c32fdd3(LatLng position) {
		return new CameraUpdate(position);
	}

	public static final class CameraUpdate {

		final LatLng target;

		CameraUpdate(LatLng target) {
			this.target = target;
		}
	}
}
