/*
 * Wraps the FirebaseRemoteConfig singleton. The constructor registers defaults for the session
 * limits, fetchData asks for fresh values and activates them when the fetch succeeds, and the
 * getters read whatever values are active. Until a fetch is activated the getters return the
 * defaults, 4 hours and 500 for distance. Colors have no default, so image URLs stay empty until
 * then.
 */
package com.pellarel.eco_popper.framework.managers;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the app takes from Firebase Remote Config, with in-app defaults until a fetch brings
 * others: how long and how far a session goes on, and the popper pictures by color.
 */
public class RemoteConfigManager {

    private static final String TAG = "RemoteConfigManager";

    private static final String MAX_HOURS_KEY = "max_session_hours";
    private static final String MAX_DISTANCE_KEY = "max_session_distance";
    private static final String IMG_URL_KEY_SUFFIX = "_img_url";
    /**
     * Values fetched within the last hour are reused instead of contacting the server again.
     */
    private static final long CACHE_EXPIRATION_SECONDS = 3600;

    private static final int DEFAULT_MAX_HOURS = 4;
    private static final int DEFAULT_MAX_DISTANCE = 500;

    private static RemoteConfigManager instance;

    private final FirebaseRemoteConfig remoteConfig;

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(MAX_HOURS_KEY, DEFAULT_MAX_HOURS);
        defaults.put(MAX_DISTANCE_KEY, DEFAULT_MAX_DISTANCE);
        remoteConfig.setDefaults(defaults);
    }

    public void fetchData(Activity activity) {
        // The listener is scoped to the activity, so it is dropped when that activity stops and a
        // late result does not call into it.
        remoteConfig.fetch(CACHE_EXPIRATION_SECONDS).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Fetched values stay inactive until this call, which returns false when there
                    // was nothing new to activate.
                    boolean isActivated = remoteConfig.activateFetched();
                    Log.d(TAG, "fetchData: done, new values: " + isActivated);
                } else {
                    Log.d(TAG, "fetchData: failed - " + task.getException());
                }
            }
        });
    }

    public int getMaxHoursInt() {
        // Read as a long and narrowed to int; a configured value beyond the int range would wrap.
        return (int) remoteConfig.getLong(MAX_HOURS_KEY);
    }

    public int getMaxDistanceInt() {
        return (int) remoteConfig.getLong(MAX_DISTANCE_KEY);
    }

    /**
     * The picture of a popper color; "" (no value for that color) means the offline picture.
     */
    public String getImgUrl(String color) {
        // The key is the color followed by _img_url; for example, "blue" reads blue_img_url.
        return remoteConfig.getString(color + IMG_URL_KEY_SUFFIX);
    }
}
