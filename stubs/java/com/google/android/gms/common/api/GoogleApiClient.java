/*
 * Stand-in for Google Play services (common.api: the client that connects to the services host
 * app), written for this project. There is no host app to bind to here: connecting only marks the
 * client connected, and the client hands its context to the location stand-ins, which ask
 * Android's LocationManager directly.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	private final Context mContext;
	private boolean mConnected;

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		mConnected = true;
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public static final class Builder {

		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * Takes an API marker such as LocationServices.API. Every API is served in-process by
		 * the stand-ins, so there is nothing to bind.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext);
		}
	}
}
