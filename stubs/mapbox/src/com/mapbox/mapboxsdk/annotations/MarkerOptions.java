// Stand-in for the Mapbox SDK's MarkerOptions (com.mapbox.mapboxsdk.annotations): what a marker is
// made from.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {

    private LatLng position;
    private Icon icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    LatLng getPosition() {
        return position;
    }

    Icon getIcon() {
        return icon;
    }
}
