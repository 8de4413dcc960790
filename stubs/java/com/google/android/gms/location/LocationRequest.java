/*
 * Stand-in for Google Play services (location: a location request), written for this project.
 * Holds the priority and intervals the app sets; the settings check in LocationServices reads the
 * priority. The app sets the fields directly after calling the checks.
 */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public int mPriority;

	/** Update interval, ms. */
	public long mInterval;

	/** Fastest update interval, ms. */
	public long mFastestInterval;

	/** True once the fastest interval was set explicitly. */
	public boolean mExplicitFastestInterval;

	/** Number of updates wanted; nothing in the stand-ins reads it. */
	public int mNumUpdates;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Priority check, run before the app assigns mPriority. It receives no value, so there is
	 * nothing to check.
	 */
	public static void checkPriority() {
	}

	/** Interval check, run before the app assigns an interval: intervals can't be negative. */
	public static void checkInterval(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("invalid interval: " + millis);
		}
	}
}
