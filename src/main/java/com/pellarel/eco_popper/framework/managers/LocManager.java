/*
 * Wraps Android's LocationManager for the GPS and network providers. A long-lived listener started
 * by initUpdates keeps the latest position in myCurrentPosition. getMyLastPosition and
 * getCurrentLatLng read that position, or fall back to a last known fix or a one-shot request. Two
 * package-level helpers, also used by EcoLocationManager, query and register both providers and
 * log permission and provider errors instead of throwing. Most methods reach the system service
 * through EcoApplication's static context, so they need the Application to have been created
 * first.
 */
package com.pellarel.eco_popper.framework.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.interfaces.TAction;

/**
 * The phone's position for the map and the sessions, from Android's GPS and network providers.
 */
public class LocManager {

    private static final String TAG = "LocManager";
    /**
     * The order in which providers are queried. getLastKnownLocation keeps a later fix only when
     * it is strictly newer, so on equal times the GPS fix wins.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private static LocManager instance;

    /**
     * Shared by the updates listener and the one-shot listener of getCurrentLatLng; each new fix
     * replaces it.
     */
    private LatLng myCurrentPosition;

    private final LocationListener updatesListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged: " + location.getLatitude() + ", " + location.getLongitude());
            myCurrentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static LocManager getInstance() {
        if (instance == null) {
            instance = new LocManager();
        }
        return instance;
    }

    private LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationEnabled() {
        LocationManager locationManager = getLocationManager(EcoApplication.getContext());
        // True if either provider is switched on; this says nothing about whether a fix is
        // available yet.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void initUpdates() {
        // Only providers enabled at this moment are registered; one switched on later is not
        // picked up until initUpdates runs again.
        requestUpdates(getLocationManager(EcoApplication.getContext()), updatesListener, MIN_TIME_MS, MIN_DISTANCE_M);
    }

    public void removeUpdates() {
        getLocationManager(EcoApplication.getContext()).removeUpdates(updatesListener);
    }

    /**
     * The position of the last update, null until the first one arrives.
     */
    public LatLng getMyCurrentPosition() {
        return myCurrentPosition;
    }

    /**
     * The current position, else the last one a provider knows, else 0,0.
     */
    public LatLng getMyLastPosition() {
        if (myCurrentPosition != null) {
            return myCurrentPosition;
        }
        Location best = getLastKnownLocation(getLocationManager(EcoApplication.getContext()));
        // For example, with no update yet, a GPS fix at t=100 and a network fix at t=200, the
        // network fix is returned.
        return best != null ? new LatLng(best.getLatitude(), best.getLongitude()) : new LatLng(0, 0);
    }

    /**
     * Calls back once, on the main thread: at once with the current position when it is known,
     * else with the first fix of any provider.
     */
    public void getCurrentLatLng(Context context, final TAction<LatLng> onLocation) {
        if (myCurrentPosition != null) {
            // Copied into a final local so the posted Runnable delivers the value seen now, even
            // if an update replaces the field before it runs.
            final LatLng position = myCurrentPosition;
            // Posting keeps the callback on the main thread and after this method returns,
            // matching the fresh-fix path, whose listener is registered on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onLocation.execute(position);
                }
            });
            return;
        }
        final LocationManager locationManager = getLocationManager(context);
        // A minimum time and distance of 0 ask for the first fix as soon as possible. If neither
        // provider is enabled, nothing is registered and onLocation is never called.
        requestUpdates(locationManager, new LocationListener() {
            private boolean isDone = false;

            @Override
            public void onLocationChanged(Location location) {
                // Both providers share this listener, so removing it here stops GPS and network
                // together after the first fix.
                locationManager.removeUpdates(this);
                // A second provider's fix may already be queued on the looper when the first one
                // arrives; isDone lets only one fix reach the callback.
                if (isDone) {
                    return;
                }
                isDone = true;
                // The one-shot fix also becomes the current position, which later calls return at
                // once.
                myCurrentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                onLocation.execute(myCurrentPosition);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, 0, 0);
    }

    /**
     * The newest position any provider knows; null when there is none.
     */
    static Location getLastKnownLocation(LocationManager locationManager) {
        Location best = null;
        for (String provider : PROVIDERS) {
            // A missing permission or an unknown provider skips only that provider, so the other
            // one can still supply a fix.
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the more recent fix; for example, GPS at t=1000 ms and network at t=5000
                // ms gives the network fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "getLastKnownLocation: " + provider + " - " + e.getMessage());
            }
        }
        return best;
    }

    static void requestUpdates(LocationManager locationManager, LocationListener listener, long minTime, float minDistance) {
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Callbacks are delivered on the main looper whatever thread calls this, so
                    // listeners can update the shared fields without a handler of their own.
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.d(TAG, "requestUpdates: " + provider + " - " + e.getMessage());
            }
        }
    }
}
