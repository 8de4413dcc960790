/*
 * Stand-in for Google Play services (maps: renderer initialisation), written for this project.
 * The map renderer lives in the services host app and can't be had here; the placeholder map
 * needs nothing loaded, so initialising does nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
