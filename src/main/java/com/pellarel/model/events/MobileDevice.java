/*
 * Holds six device strings, filled either through the all-field constructor or through the
 * no-argument constructor and setters, each with a plain getter. Being Serializable lets an
 * instance travel inside serialized objects, and toString labels the fields in snake_case, so
 * osVer prints as os_ver.
 */
package com.pellarel.model.events;

import java.io.Serializable;

/**
 * Mobile device information attached to popper events
 */
@SuppressWarnings("UnusedDeclaration")
public class MobileDevice implements Serializable {

    private String os;

    private String osVer;

    private String deviceType;

    private String deviceModel;

    private String appVer;

    private String sdkVer;

    /**
     * Default constructor
     */
    public MobileDevice() {
    }

    /**
     * Takes all six as strings in the order os, osVer, deviceType, deviceModel, appVer, sdkVer;
     * swapped arguments still compile, so callers must keep this order.
     */
    public MobileDevice(String os, String osVer, String deviceType, String deviceModel, String appVer, String sdkVer) {
        this.os = os;
        this.osVer = osVer;
        this.deviceType = deviceType;
        this.deviceModel = deviceModel;
        this.appVer = appVer;
        this.sdkVer = sdkVer;
    }

    @Override
    public String toString() {
        // An unset field prints as the word null, since string concatenation turns a null
        // reference into "null".
        return "MobileDevice{" +
                "os='" + os + '\'' +
                ", os_ver='" + osVer + '\'' +
                ", device_type='" + deviceType + '\'' +
                ", device_model='" + deviceModel + '\'' +
                ", app_ver='" + appVer + '\'' +
                ", sdk_ver='" + sdkVer + '\'' +
                '}';
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

}
