// Stand-in for the Mapbox SDK's Marker (com.mapbox.mapboxsdk.annotations): a position and an icon;
// markers are equal when their ids are, the id being the one the map gave it (or setId).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    private long id = -1;
    private final LatLng position;
    private final Icon icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Null when the options had none: the map then draws a plain dot. */
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Marker && ((Marker) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
