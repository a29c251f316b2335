/*
 * Lazily created singleton whose event calls only write one debug log line per event, with a
 * single name/value pair added in parentheses when one is given.
 */
package com.pellarel.eco_popper.framework.managers;

import android.util.Log;

/**
 * Records what the user does in the app. Events go to the log.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    private static AnalyticsManager instance;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void logEvent(String event) {
        Log.d(TAG, "event: " + event);
    }

    public void logEventWithParam(String event, String paramName, String paramValue) {
        // For example, ("open", "screen", "map") logs "event: open (screen = map)".
        Log.d(TAG, "event: " + event + " (" + paramName + " = " + paramValue + ")");
    }
}
