/*
 * Stand-in for Google Play services (common.api: callback for a services call), written for this
 * project. Receives a Result on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback {

	void onResult(Result result);
}
