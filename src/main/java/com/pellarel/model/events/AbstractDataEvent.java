package com.pellarel.model.events;

import java.io.IOException;
import java.io.Serializable;

/**
 * Abstract class which should be inherit by any event that has common properties as:
 * - meta data
 * - popper device, mobile device and app settings
 * - build from json
 */
@SuppressWarnings("UnusedDeclaration")
abstract class AbstractDataEvent<T> implements Serializable {

    /**
     * A null meta, device or settings is allowed; toString prints it as an empty value rather than
     * failing.
     */
    private EventMetaData meta;

    private PopperDevice popperDevice;
    private MobileDevice mobileDevice;
    private AppSettings appSettings;

    /**
     * @Constructor
     */
    public AbstractDataEvent() {
    }

    /**
     * @param meta         meta data
     * @param popperDevice popper device info
     * @param mobileDevice mobile device info
     * @param appSettings  app settings
     * @Constructor
     */
    public AbstractDataEvent(EventMetaData meta,
                             PopperDevice popperDevice,
                             MobileDevice mobileDevice,
                             AppSettings appSettings) {
        // Stores the references as given, so later changes to these objects show through this
        // event.
        this.meta = meta;
        this.popperDevice = popperDevice;
        this.mobileDevice = mobileDevice;
        this.appSettings = appSettings;
    }

    /**
     * Build from json string
     *
     * @param json as string
     * @return obj of type T
     * @throws java.io.IOException
     */
    public abstract T buildFromJson(String json) throws IOException;

    /**
     * Build json for given event implementation
     *
     * @return json string
     * @exception java.io.IOException if serialization fails
     */
    public abstract String toJson() throws IOException;


    /**
     * Empty text stands for a null part, so a null part and a part whose toString is empty print
     * alike.
     */
    @Override
    public String toString() {
        return "AbstractDataEvent{" +
                "meta=" + ((meta != null) ? meta.toString() : "") +
                ", popper_device=" + ((popperDevice != null) ? popperDevice.toString() : "") +
                ", mobile_device=" + ((mobileDevice != null) ? mobileDevice.toString() : "") +
                ", app_setting=" + ((appSettings != null) ? appSettings.toString() : "") +
                '}';
    }

    public EventMetaData getMeta() {
        return meta;
    }

    public void setMeta(EventMetaData meta) {
        this.meta = meta;
    }

    public PopperDevice getPopperDevice() {
        return popperDevice;
    }

    public void setPopperDevice(PopperDevice popperDevice) {
        this.popperDevice = popperDevice;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public void setAppSettings(AppSettings appSettings) {
        this.appSettings = appSettings;
    }
}
