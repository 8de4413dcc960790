/*
 * Stand-in for Google Play services (maps: a geographic position), written for this project.
 * A latitude/longitude pair in degrees, used as the camera target of the placeholder map.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
