// Stand-in for the Mapbox SDK's entry point (com.mapbox.mapboxsdk.Mapbox): the Application's onCreate
// hands it the access token; the stand-in map fetches nothing, so the token is only kept.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(accessToken);
        return instance;
    }
}
