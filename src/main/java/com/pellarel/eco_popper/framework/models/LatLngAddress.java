/*
 * Plain holder of a latitude, a longitude and optional address text; the address can only be set
 * through the three-argument constructor.
 */
package com.pellarel.eco_popper.framework.models;

/**
 * A session's place: coordinates and, when known, the address text.
 */
public class LatLngAddress {

    private double lat;
    private double lng;
    private String address;

    /**
     * Leaves both coordinates at 0 and the address null until the setters run.
     */
    public LatLngAddress() {
    }

    public LatLngAddress(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAddress() {
        return address;
    }
}
