/*
 * Stand-in for Google Play services (maps: camera moves), written for this project. There is no
 * map renderer here; a camera update only carries the target that GoogleMap keeps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Centres the camera on the position. */
	public static CameraUpdate newLatLng(LatLng position) {
		return new CameraUpdate(position);
	}

	public static final class CameraUpdate {

		final LatLng target;

		CameraUpdate(LatLng target) {
			this.target = target;
		}
	}
}
