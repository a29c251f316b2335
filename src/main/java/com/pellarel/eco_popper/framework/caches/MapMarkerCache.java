package com.pellarel.eco_popper.framework.caches;

import android.util.Log;

import com.mapbox.mapboxsdk.annotations.Icon;

import java.util.HashMap;

/**
 * Marker icons by the text drawn on them, so markers that show the same text share one icon.
 */
public class MapMarkerCache {

    private static final String TAG = "MapMarkerCache";

    private static MapMarkerCache instance;

    /**
     * Keyed by the exact text, so "12" and "12 " get two separate icons.
     */
    private final HashMap<String, Icon> icons = new HashMap<>();

    public static synchronized MapMarkerCache getInstance() {
        if (instance == null) {
            instance = new MapMarkerCache();
        }
        return instance;
    }

    /**
     * Null when no icon has been saved for this text.
     */
    public synchronized Icon retrieveBitmapFromCache(String text) {
        return icons.get(text);
    }

    /**
     * A null icon (the bitmap could not be drawn) is not kept, so the next call draws it again.
     */
    public synchronized void saveBitmapToCache(String text, Icon icon) {
        if (icon == null) {
            Log.d(TAG, "saveBitmapToCache: no icon for " + text);
            return;
        }
        // A second save for the same text replaces the first icon.
        icons.put(text, icon);
    }

    public synchronized int getCacheCount() {
        return icons.size();
    }
}
