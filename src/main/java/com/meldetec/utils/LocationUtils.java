/*
 * Keeps one process-wide tracker for the device position on top of the platform LocationManager,
 * plus static helpers for location settings. getInstance creates the instance once. requestUpdates
 * registers the shared listener on each enabled provider. The listener broadcasts every new fix
 * and stores it in mNewLocation, but promotes it to mCurrentLocation only when it is accurate
 * enough, preferred by isBetterLocation and not mocked. Once a valid fix is kept and mStopLocation
 * is set, the listener unregisters itself through removeUpdates. getAdress turns the kept fix or
 * given coordinates into an address line through Geocoder, and locationRequest asks Play services
 * to check the device settings.
 */
package com.meldetec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

	private static final String TAG_CLASS = LocationUtils.class.getSimpleName();

	private LocationManager		mLocationManager;
	private LocationListener	mLocationListener;
	/**
	 * Providers tried in order by requestUpdates; the static block fills it once, with network
	 * first and then GPS.
	 */
	private static List<String>	mProviderList = new ArrayList<String>();

	private Context				mContext;

	/**
	 * Last fix accepted by the listener's filters; read by isCurrentLocationValid and getAdress().
	 * It stays null until the first fix is accepted.
	 */
	public Location				mCurrentLocation;
    /**
     * Latest raw fix from any provider, stored before any filtering, so it can be inaccurate or
     * mocked.
     */
    public Location				mNewLocation;

	private static LocationUtils mInstance = null;

	/**
	 * When true, the listener removes all updates as soon as a valid fix is kept; each
	 * requestUpdates call overwrites it.
	 */
	private boolean				mStopLocation = true;

	static {
		mProviderList.add(LocationManager.NETWORK_PROVIDER);
		mProviderList.add(LocationManager.GPS_PROVIDER);
	}

	private LocationUtils(Context context) {
		this.mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				mNewLocation = location;
				// Alertamos de de que hay una nueva localización
				Intent intent = new Intent("com.meldetec.action.NEW_LOCATION");
				mContext.sendBroadcast(intent);

				// A fix replaces mCurrentLocation only if its accuracy radius is under 750 m and
				// isBetterLocation prefers it. On API 18 and up it must also not be flagged as
				// mock; below API 18 that check is skipped here and only the global mock setting,
				// tested in isCurrentLocationValid, applies.
				if (location.getAccuracy() < 750 && isBetterLocation(location, mCurrentLocation) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !location.isFromMockProvider())) {
					mCurrentLocation = location ;
					// This can still be false when the mock-location setting is on; in that case
					// updates keep running even with mStopLocation set.
					if (isCurrentLocationValid(mContext))
						if (mStopLocation)
							removeUpdates();
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {
				// Only GPS being switched off is broadcast; disabling the network provider is
				// silent.
				if(provider.equals("gps")){
					final Intent intent = new Intent("com.meldetec.action.GPS_DISABLE");
					mContext.sendBroadcast(intent);
				}
			}
		} ;
		// The application context is kept so the long-lived singleton does not hold on to an
		// Activity.
		this.mContext = context.getApplicationContext();
		this.mCurrentLocation = null;
		this.mLocationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationUtils getInstance(Context context) {
		// Only the first call's context is used; contexts passed to later calls are ignored.
		if(mInstance == null) {
			mInstance = new LocationUtils(context);
		}
		return mInstance;
	}

	/**
	 * Static methods
	 */

	public static boolean isMockLocationSet(Context context) {
		// Reads the global developer setting, so a true result makes isCurrentLocationValid reject
		// every fix, whatever the fix's own provider.
		return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
	}

	/**
	 * Methods
	 */

	public final boolean isCurrentLocationValid(Context context) {
		// Valid means a fix has been kept, its accuracy radius is under 750 m (the same bound the
		// listener uses) and mock locations are not allowed in settings.
		return (this.mCurrentLocation != null && this.mCurrentLocation.getAccuracy() < 750 && !isMockLocationSet(context));
	}

	/**
	 * Solicitamos actualizaciones de localización
	 */
    public final void requestUpdates(boolean stopLocation) {
		Logger.print(TAG_CLASS, "requestUpdates");
		this.mStopLocation = stopLocation;
		for(String provider: this.mProviderList) {
			// Disabled providers are skipped and not watched afterwards, so with both off nothing
			// is registered until requestUpdates runs again. Registered providers deliver at most
			// every 4000 ms, with no minimum distance.
			if (this.mLocationManager.isProviderEnabled(provider))
				this.mLocationManager.requestLocationUpdates(provider, 4000L, 0, this.mLocationListener);
		}
	}

	public final void removeUpdates() {
		Logger.print(TAG_CLASS, "removeUpdates");
		// Unregisters the shared listener from every provider at once.
		this.mLocationManager.removeUpdates(this.mLocationListener);
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	private static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location != null) {
			if (currentBestLocation == null) {
				// A new location is always better than no location
				return true;
			}

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Location times are epoch milliseconds, so 600000 ms is ten minutes. A fix more than
			// that newer wins outright and one more than that older loses outright, before
			// accuracy is compared.
			boolean isSignificantlyNewer = timeDelta > 600000L;
			boolean isSignificantlyOlder = timeDelta < -600000L;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				return true;
			} else if (isSignificantlyOlder) {
				return false;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			// The float difference is truncated to int, so a gap under 1 m counts as equal.
			// Example: a new fix of 150 m against a current one of 100 m gives 50, which is less
			// accurate but not significantly (over 200).
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			String provider1 = location.getProvider();
			String provider2 = currentBestLocation.getProvider();
			// Null-safe comparison; two fixes that both have a null provider count as the same
			// provider.
			boolean isFromSameProvider = provider1 == null ? provider2 == null : provider1.equals(provider2);

			// Determine location quality using a combination of timeliness and accuracy
			if (isMoreAccurate) {
				// Continuing the example, a fix 30 s newer but 50 m worse passes only the third
				// branch, so it wins when both fixes came from the same provider and loses
				// otherwise.
				return true;
			} else if (isNewer && !isLessAccurate) {
				return true;
			} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				return true;
			}
		}
		// Also reached when location is null, so a null candidate never beats anything.
		return false;
	}

	/**
	 * Devuelve la ubicación conocida o nula
	 */
	public final Location getLastKnownLocation() {
		Location locationMostAccurate 	= null;
		Location locationGPS 			= null;
		Location locationNewtwork 		= null;

		try {
			// A SecurityException or other failure here is caught below and leaves both candidates
			// null, so the method then returns null.
			boolean isGPSEnabled 		= this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled 	= this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if(isGPSEnabled || isNetworkEnabled) {
				// Miramos si el provider es activado
				if(isNetworkEnabled && this.mLocationManager != null) {
					locationNewtwork = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				// Miramos si el provider es activado
				if(isGPSEnabled && this.mLocationManager != null) {
					locationGPS = this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}
		} catch(Exception e)	{
			e.printStackTrace();
		}

		if(locationGPS != null || locationNewtwork != null) {
			// Given how isBetterLocation handles null, a null GPS fix returns false and the
			// network fix is chosen, while a null network fix returns true and GPS is chosen. With
			// both present, the GPS fix is judged against the network one.
			locationMostAccurate = isBetterLocation(locationGPS, locationNewtwork) ? locationGPS : locationNewtwork;
		}
		return locationMostAccurate;
	}

	public static boolean isLocationEnabled(Context context) {
		boolean isEnabled = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
		{
			//KitKat mode
			try {
				int locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_MODE);

				isEnabled = locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;

				String debugString = "Location Mode: " + locationMode + "   |   Location Mode Off: " + android.provider.Settings.Secure.LOCATION_MODE_OFF;

			} catch (android.provider.Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		else
		{
			//Old Method
			String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			isEnabled = !TextUtils.isEmpty(locationProviders);
		}

		return isEnabled;
	}

	public final String getAdress() {
		Logger.print(TAG_CLASS, "getAdress");
        String adress = "";
        List<Address> addresses = null;
		Geocoder geocoder = new Geocoder(this.mContext, Locale.getDefault());

		try
        {
            // If no fix has been kept yet, mCurrentLocation is null, and the resulting exception
            // lands in the catch and yields "Address unknown".
            addresses = geocoder.getFromLocation(this.mCurrentLocation.getLatitude(), this.mCurrentLocation.getLongitude(), 1);
        }
        catch (Exception e)
        {
			adress = "Address unknown";
        }

        if (addresses != null)
        {
			adress = "Address unknown";
            try
            {
                // Joins the first two lines of the single requested result with ", ", dropping the
                // second when it is null. An empty result list throws here and leaves "Address
                // unknown".
                adress = addresses.get(0).getAddressLine(0) + (addresses.get(0).getAddressLine(1) == null ? "" : ", " + addresses.get(0).getAddressLine(1));
            }
            catch (IndexOutOfBoundsException ex)
            {

            }
        }

		// Catches an empty first address line, so this overload never returns an empty string.
		if(adress == null || "".equals(adress)) {
			adress = "Address unknown";
		}

		return adress;
	}

	public final String getAdress(double latitude, double longitude) {
		Logger.print(TAG_CLASS, "getAdress");
		String adress = "";
		List<Address> addresses = null;
		Geocoder geocoder = new Geocoder(this.mContext, Locale.getDefault());

		try {
			// Unlike the no-argument overload, only IOException is caught here; any other
			// exception from Geocoder reaches the caller.
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(addresses != null) {
			adress = "Address unknown";
			try {
				adress = addresses.get(0).getAddressLine(0) + (addresses.get(0).getAddressLine(1) == null ? "" : ", " + addresses.get(0).getAddressLine(1));
			} catch (IndexOutOfBoundsException ex) {}
		}

		// Returns "" when the geocoder threw or returned null, and "Address unknown" when it
		// returned an empty list.
		return adress;
	}


	/**
	 * Asks Play services whether the device settings satisfy a high-accuracy request, and shows
	 * the system resolution dialog over mActivity when the user can change them.
	 */
	public static void locationRequest(GoogleApiClient mGoogleApiClient, final Activity mActivity) {

		LocationRequest mLocationRequest = LocationRequest.create();
		// High accuracy priority
		LocationRequest.checkPriority();
		mLocationRequest.mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
		// Interval of 30 s; the fastest interval follows it unless it was set explicitly
		LocationRequest.checkInterval(30 * 1000L);
		mLocationRequest.mInterval = 30 * 1000L;
		if (!mLocationRequest.mExplicitFastestInterval) {
			// The default fastest interval is interval / 6, here 30000 / 6.0 = 5000 ms; the
			// explicit 5000 ms set below overwrites it in any case.
			mLocationRequest.mFastestInterval = (long) (mLocationRequest.mInterval / 6.0);
		}
		// The request ends after three updates.
		mLocationRequest.mNumUpdates = 3;
		// Explicit fastest interval of 5 s
		LocationRequest.checkInterval(5 * 1000L);
		mLocationRequest.mExplicitFastestInterval = true;
		mLocationRequest.mFastestInterval = 5 * 1000L;


		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.mLocationRequests.add(mLocationRequest);
		builder.mAlwaysShow = true;

		LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
				new LocationSettingsRequest(builder.mLocationRequests, builder.mAlwaysShow, builder.mNeedBle, (byte) 0))
				.setResultCallback(new ResultCallback() {
			@Override
			public void onResult(Result _result) {
				LocationSettingsResult result = (LocationSettingsResult) _result;
				final Status status = result.mStatus;
				final LocationSettingsStates state = result.mLocationSettingsStates;
				switch (status.mStatusCode) {
					case 6:
						// Location settings are not satisfied, but the user can fix them
						// through the resolution dialog.
						try {
							if (status.mPendingIntent != null) {
								// The outcome of the dialog reaches mActivity's onActivityResult
								// with request code 5, so the activity has to check for that same
								// code.
								mActivity.startIntentSenderForResult(status.mPendingIntent.getIntentSender(), 5, null, 0, 0, 0);
							}
						} catch (IntentSender.SendIntentException e) {
							// Ignore the error.
						}
						break;
					// Every other status code, including success, is ignored.
					default:
						break;
				}
			}
		});
	}
}
