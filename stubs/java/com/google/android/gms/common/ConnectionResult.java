/*
 * Stand-in for Google Play services (common: connection result codes), written for this project.
 * Google Play services is a host app on a device and can't be had here; this holds only the
 * result code the app compares against.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	/** The services are present and usable. */
	public static final int SUCCESS = 0;
}
