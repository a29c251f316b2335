/*
 * Writes a report header as JSON text to a writer supplied at construction, built from four model
 * objects: app settings, event metadata, mobile device and device info. toJson writes an opening
 * brace and then one nested object per part, each under a fixed key and in a fixed order. The
 * outer object stays open, so the writer's owner must append any further members and the closing
 * brace, and must flush it. The getters and setters swap parts between writes.
 */
package com.pellarel.popperapilib;

import com.pellarel.model.events.AppSettings;
import com.pellarel.model.events.EventMetaData;
import com.pellarel.model.events.MobileDevice;
import com.pellarel.model.events.PopperDevice;

import java.io.BufferedWriter;
import java.io.IOException;

public class ReportHeaderData {
    private EventMetaData meta;
    private PopperDevice popperDevice;
    private MobileDevice mobileDevice;
    private AppSettings appSettings;
    /**
     * Shared writer: toJson only appends to it and neither flushes nor closes it, so its owner
     * handles both.
     */
    private BufferedWriter bw;


    public ReportHeaderData(EventMetaData meta, PopperDevice popperDevice, MobileDevice mobileDevice, AppSettings appSettings, BufferedWriter bw) {
        this.meta = meta;
        this.popperDevice = popperDevice;
        this.mobileDevice = mobileDevice;
        this.appSettings = appSettings;
        this.bw = bw;
    }

    /**
     * Writes this object as json to the writer; the outer json object is left open
     * @throws IOException if a problem occurs
     * Note: This json serializer does not flush the buffer
     */
    public void toJson() throws IOException {

        // The outer brace is never closed here, because the last write closes only the
        // popperDevice object; the caller must continue with a comma-led member or a closing
        // brace.
        bw.write("{");
        bw.write("\"appSettings\":{");
        {
            bw.write("\"bitrate\"");
            // Number getters are concatenated without quotes, so they appear as JSON numbers, e.g.
            // a bitrate of 2000 gives "bitrate":2000.
            bw.write(":" + appSettings.getBitrate());
            bw.write(",\"gopSize\"");
            bw.write(":" + appSettings.getGopSize());
            bw.write(",\"idrInterval\"");
            bw.write(":" + appSettings.getIdrInterval());
            bw.write(",\"quant\"");
            bw.write(":" + appSettings.getQuant());
            bw.write(",\"recTimeMinutes\"");
            bw.write(":" + appSettings.getRecTimeMinutes());
            bw.write(",\"maxDatagramBytes\"");
            bw.write(":" + appSettings.getMaxDatagramBytes());
        }
        // Each section ends with "}," so the next key follows directly; only the final section
        // omits the comma.
        bw.write("},");
        bw.write("\"meta\":{");
        {
            bw.write("\"created\"");
            bw.write(":" + meta.getCreated());
            bw.write(",\"type\":");
            // String values are placed between quotes exactly as their text stands, so a value of
            // "live" is written as "type":"live".
            bw.write("\"" + meta.getType() + "\"");
            bw.write(",\"ver\"");
            bw.write(":" + meta.getVer());
        }
        bw.write("},");
        bw.write("\"mobileDevice\":{");
        {
            bw.write("\"appVer\":");
            bw.write("\"" + mobileDevice.getAppVer() + "\"");
            bw.write(",\"deviceModel\":");
            bw.write("\"" + mobileDevice.getDeviceModel() + "\"");
            bw.write(",\"deviceType\":");
            bw.write("\"" + mobileDevice.getDeviceType() + "\"");
            bw.write(",\"os\":");
            bw.write("\"" + mobileDevice.getOs() + "\"");
            bw.write(",\"osVer\":");
            bw.write("\"" + mobileDevice.getOsVer() + "\"");
            bw.write(",\"sdkVer\":");
            bw.write("\"" + mobileDevice.getSdkVer() + "\"");
        }
        bw.write("},");
        bw.write("\"popperDevice\":{");
        {
            bw.write("\"firmwareVer\":");
            bw.write("\"" + popperDevice.getFirmwareVer() + "\"");
            bw.write(",\"id\":");
            bw.write("\"" + popperDevice.getId() + "\"");
            bw.write(",\"mcuVer\":");
            bw.write("\"" + popperDevice.getMcuVer() + "\"");
        }
        bw.write("}");
    }

    @Override
    public String toString() {
        // Null parts print as empty text here, but toJson calls their getters directly and would
        // throw a NullPointerException for any null part.
        return "ReportHeaderData{" +
                "meta=" + ((null != meta) ? meta.toString() : "") +
                ", popper_device=" + ((null != popperDevice) ? popperDevice.toString() : "") +
                ", mobile_Device=" + ((null != mobileDevice) ? mobileDevice.toString() : "") +
                ", app_settings=" + ((null != appSettings) ? appSettings.toString() : "") +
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
