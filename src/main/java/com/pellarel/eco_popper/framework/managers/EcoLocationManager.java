/*
 * Keeps its own listener on the GPS and network providers, registered through LocManager's helper,
 * and remembers the latest fix it receives. init must run before removeLocationUpdate can remove
 * anything, since the LocationManager is only obtained there. getLocation works without init by
 * falling back to the providers' last known fixes.
 */
package com.pellarel.eco_popper.framework.managers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the position while the main screen lives, so the map has a location when LocManager has
 * none yet.
 */
public class EcoLocationManager {

    private static final String TAG = "EcoLocationManager";
    /**
     * The interval and distance passed to requestLocationUpdates; they are looser than
     * LocManager's 10 s and 10 m.
     */
    private static final long MIN_TIME_MS = 30000;
    private static final float MIN_DISTANCE_M = 50;

    private static EcoLocationManager instance;

    private LocationManager locationManager;
    private Location location;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            Log.d(TAG, "onLocationChanged: " + newLocation.getProvider());
            // Runs on the main looper, where requestUpdates registers the listener; the new fix
            // replaces the old one whichever provider sent it.
            location = newLocation;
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

    public static EcoLocationManager getInstance() {
        if (instance == null) {
            instance = new EcoLocationManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        // The application context is used, so the manager does not keep the activity alive after
        // it is gone.
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        LocManager.requestUpdates(locationManager, listener, MIN_TIME_MS, MIN_DISTANCE_M);
    }

    public void removeLocationUpdate() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * The last position followed, else the newest one a provider knows; null when there is none.
     */
    public Location getLocation(Activity activity) {
        if (location != null) {
            return location;
        }
        return LocManager.getLastKnownLocation((LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
    }
}
