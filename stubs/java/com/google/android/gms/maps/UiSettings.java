/*
 * Stand-in for Google Play services (maps: map controls), written for this project. The
 * placeholder map draws no controls; this keeps the settings made.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mMapToolbarEnabled;
	private boolean mZoomControlsEnabled;

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mMapToolbarEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
