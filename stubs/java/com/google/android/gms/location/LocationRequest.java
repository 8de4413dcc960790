/*
 * Stand-in for Google Play services (location: a location request), written for this project.
 * Holds the priority and intervals the app sets; the settings check in LocationServices reads the
 * priority. The app sets the fields directly and calls the checks under their internal names, so
 * those names are kept here as the app calls them.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public int mPriority;

	/** Update interval, ms. */
	public long zzaNY;

	/** Fastest update interval, ms. */
	public long zzaNZ;

	/** True once the fastest interval was set explicitly. */
	public boolean zzaBr;

	/** Set by the app (3); nothing in the stand-ins reads it. */
	public int zzaOa;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Priority check, run before the app assigns mPriority. It receives no value, so there is
	 * nothing to check.
	 */
	public static void zzhs$13462e() {
	}

	/** Interval check, run before the app assigns an interval: intervals can't be negative. */
	public static void zzL(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
	}
}
