// Stand-in for the Mapbox SDK's CameraUpdateFactory (com.mapbox.mapboxsdk.camera).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** A position without a target keeps the map's current target. */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                if (position.target != null) {
                    return position;
                }
                return new CameraPosition(mapboxMap.getCameraPosition().target, position.zoom, position.tilt, position.bearing);
            }
        };
    }
}
