package com.meldetec.ui.main.tabs.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.R;
import com.meldetec.basic.Session;
import com.meldetec.ui.common.BaseFragment;
import com.meldetec.ui.main.TabsScreen;
import com.meldetec.ui.main.tabs.alert.NewAlertScreen;
import com.meldetec.utils.Constant;
import com.meldetec.utils.LocationUtils;
import com.meldetec.utils.Logger;
import com.meldetec.utils.Utils;
import com.meldetec.widgets.Header;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map screen.
 *
 */
public class MapScreen extends BaseFragment {

    /** The Constant TAG_CLASS. */
    private static final String TAG_CLASS = MapScreen.class.getSimpleName();

    /** The Activity. */
    private Activity mActivity;

    /** The TextView for latitude */
    private TextView mLat;

    /** The TextView for longitude */
    private TextView mLon;

    /** The TextView for accuracy */
    private TextView mAcc;

    /** The TextView for address */
    private TextView mAddress;

    /** The map. */
    private GoogleMap mMap;

    /**
     * The view inflated in onCreateView. The timers and the receiver read it from here.
     */
    private View mView;
    private long mLastClickTime = 0;
    private MapView mMapView;
    private Bundle mBundle;

    /**
     * Used only as a one-shot 500 ms delay. The tick interval exceeds the duration and onTick does
     * nothing.
     */
    private CountDownTimer mInitMapCounter = new CountDownTimer(500, Long.MAX_VALUE) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing
        }

        @Override
        public void onFinish() {
            Logger.print(TAG_CLASS, "mInitMapCounter"); //$NON-NLS-1$
            // MapView lifecycle order: onCreate with the saved state (once per view: getMap is null
            // until then), then getMap through setUpMapIfNeeded, then onResume. mBundle is null on a
            // fresh creation.
            if (mMapView.getMap() == null) {
                mMapView.onCreate(mBundle);
            }
            setUpMapIfNeeded(mView, true);
            mMapView.onResume();
            mMapView.setVisibility(View.VISIBLE);
            // Hides the loading shown in onCreateView 450 ms after the map is set up, about 950 ms
            // after onResume.
            mShowMap.start();
        }
    };

    private CountDownTimer mShowMap = new CountDownTimer(450, Long.MAX_VALUE) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Nothing
        }

        @Override
        public void onFinish() {
            Logger.print(TAG_CLASS, "mShowMap"); //$NON-NLS-1$
            ((TabsScreen) mActivity).hideLoading();
        }
    };


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_map, container, false);

        Logger.print(TAG_CLASS, "onCreateView"); //$NON-NLS-1$
        // Initialises the Maps SDK so CameraUpdateFactory can be used in setUpMap. mActivity must
        // be a TabsScreen: the casts here, in the timers and in the receiver depend on it.
        MapsInitializer.initialize(getActivity());
        ((TabsScreen) mActivity).showLoading();


        mMapView = (MapView) mView.findViewById(R.id.map);


        mLat = (TextView) mView.findViewById(R.id.lat);
        mLon = (TextView) mView.findViewById(R.id.lon);
        mAcc = (TextView) mView.findViewById(R.id.acc);
        mAddress = (TextView) mView.findViewById(R.id.address);

        setFontFamily(mView);

        final Header header = ((TabsScreen) mActivity).mHeader;
        header.setTitle(getResources().getString(R.string.title_alert_info));
        header.setVisibility(View.VISIBLE);
        header.showBack();

        return mView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the delayed mMapView.onCreate call in mInitMapCounter.
        mBundle = savedInstanceState;
    }

    /**
     * Obtains the map if it is not yet available and sets it up.
     */
    private void setUpMapIfNeeded(View inflatedView, boolean firstTime) {
        Logger.print(TAG_CLASS, "setUpMapIfNeeded"); //$NON-NLS-1$
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // getMap can return null. In that case setUpMap is skipped and the labels keep their
            // old values until a later call succeeds.
            mMap =
                    ((MapView) inflatedView.findViewById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (mMap == null) {
                return;
            }
        }
        setUpMap(firstTime);
    }

    /**
     * Sets up the map and shows the current location data. The first time, the camera is moved to the location.
     */
    private void setUpMap(boolean firstTime) {
        // LocationUtils' last location is only the fallback. The map's own location replaces it
        // when known.
        Location location = LocationUtils.getInstance(mActivity).mNewLocation;
        Logger.print(TAG_CLASS, "setUpMap"); //$NON-NLS-1$

        // Erase any annotations drawn.
        mMap.clear();

        final UiSettings uiSettings = mMap.getUiSettings();

        // Enable the map toolbar.
        uiSettings.setMapToolbarEnabled(true);

        // Adds zoom controls to the map.
        uiSettings.setZoomControlsEnabled(true);

        mMap.setMyLocationEnabled(true);
        if (mMap.getMyLocation() != null) {
            location = mMap.getMyLocation();
        }

        if (location != null) {
            mLat.setText(Utils.round(location.getLatitude()) + ""); //$NON-NLS-1$
            mLon.setText(Utils.round(location.getLongitude()) + ""); //$NON-NLS-1$
            mAcc.setText(Utils.enterPart(location.getAccuracy()) + " m"); //$NON-NLS-1$

            Logger.print(TAG_CLASS, "setUpMap - set data"); //$NON-NLS-1$
            mAddress.setText(LocationUtils.getInstance(mActivity).getAdress(location.getLatitude(),
                    location.getLongitude()));

            final LatLng position =
                new LatLng(location.getLatitude(), location.getLongitude());

            // Only the first setup moves the camera. NEW_LOCATION refreshes the labels and address
            // but leaves the camera alone.
            if (firstTime) {
                mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
            }
        }
    }

    @Override
    public void onResume() {
        Logger.print(TAG_CLASS, "onResume"); //$NON-NLS-1$
        super.onResume();
        LocationUtils.getInstance(mActivity).requestUpdates(false);
        Session.getInstance(mActivity).mModeAlert = false;

        mInitMapCounter.start();

        // Registered here and unregistered in onPause, so the two must stay paired. Unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        mActivity.registerReceiver(mListener, mFilter, Constant.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onPause() {
        Logger.print(TAG_CLASS, "onPause"); //$NON-NLS-1$
        super.onPause();
        // Started again by onResume.
        mInitMapCounter.cancel();
        mShowMap.cancel();

        try {
            if (mMapView != null) {
                mMapView.setVisibility(View.INVISIBLE);
                mMapView.onPause();
            }
        } catch (NullPointerException npe) {
            // No se hace nada
        }

        mActivity.unregisterReceiver(mListener);

        // Cleared so the next resume obtains the map again through setUpMapIfNeeded.
        mMap = null;

        // Location updates stop only when the current location is valid. Otherwise they keep
        // running after the pause.
        if (LocationUtils.getInstance(mActivity).isCurrentLocationValid(mActivity)) {
            LocationUtils.getInstance(mActivity).removeUpdates();
        }
    }


    /**
     * Keeps a reference to the activity this fragment is attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        Logger.print(TAG_CLASS, "onAttach"); //$NON-NLS-1$
        super.onAttach(activity);
        // Runs before onCreate and onCreateView, which both rely on mActivity.
        mActivity = activity;
    }

    /**
     * Called when the fragment is detached from its activity.
     */
    @Override
    public void onDetach() {
        Logger.print(TAG_CLASS, "onDetach"); //$NON-NLS-1$
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            // mMapView is null if onCreateView never ran. The NullPointerException is ignored.
            mMapView.onDestroy();
        } catch (NullPointerException npe) {
            //Nothing
        }

        super.onDestroy();
    }

    private final BroadcastReceiver mListener = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Get the remote Intent Action
            String action = intent.getAction();
            Logger.print(TAG_CLASS, "handleBroadcast - action : " + action); //$NON-NLS-1$

            // On BACK_PRESSED, hide the map and go back to the new alert tab.
            if (action.equals("com.meldetec.action.BACK_PRESSED")) {
                // On back, the map is hidden and the new-alert tab is shown with a fresh
                // NewAlertScreen.
                mMapView.setVisibility(View.INVISIBLE);

                ((TabsScreen) mActivity).enableTabs();
                ((TabsScreen) mActivity).setTab(TabsScreen.LabelTabs.NEW_ALERT);
                ((TabsScreen) mActivity).changeViewTabSelected(TabsScreen.LabelTabs.NEW_ALERT.label, true);
                ((TabsScreen) mActivity).setFragmentInTabInfo(TabsScreen.LabelTabs.NEW_ALERT.label, NewAlertScreen.newInstance(), true);

            } else if (action.equals("com.meldetec.action.NEW_LOCATION")) {
                // false keeps the camera still, so only the labels and address refresh.
                setUpMapIfNeeded(mView, false);
            }
        }
    };

    private final IntentFilter mFilter = new IntentFilter() {
        {
            // Receivers with higher priority get ordered broadcasts first. These two actions are
            // the only ones onReceive handles.
            setPriority(1);
            addAction("com.meldetec.action.BACK_PRESSED");
            addAction("com.meldetec.action.NEW_LOCATION");
        }
    };

}
