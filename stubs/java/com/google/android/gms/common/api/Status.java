/*
 * Stand-in for Google Play services (common.api: the status of a services call), written for this
 * project. Holds a status code (0 success, 6 resolution required) and, for the latter, the
 * PendingIntent that lets the user fix the problem. Field names are those the app's code uses.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {

	/** Status code. */
	public final int mStatusCode;

	/** Resolution to start when the code asks for one, else null. */
	public final PendingIntent mPendingIntent;

	public Status(int code, PendingIntent resolution) {
		mStatusCode = code;
		mPendingIntent = resolution;
	}
}
