package com.pellarel.model.events;

import java.io.Serializable;

/**
 * App settings, This data will be attached to all events from the mobile app
 */
@SuppressWarnings("UnusedDeclaration")
public class AppSettings implements Serializable
{

    /**
     * All fields are primitive ints, so a field left out of the JSON reads back as 0, not null.
     */
    private int recTimeMinutes;
    private int gopSize;
    private int bitrate;
    private int quant;
    private int idrInterval;
    private int maxDatagramBytes;

    /**
     * No args constructor for use in serialization
     *
     */
    public AppSettings() {
    }

    /**
     * Takes the values in the order they are declared; swapping two int arguments compiles but
     * stores wrong settings.
     */
    public AppSettings(int recTimeMinutes, int gopSize, int bitrate, int quant, int idrInterval, int maxDatagramBytes) {
        this.recTimeMinutes = recTimeMinutes;
        this.gopSize = gopSize;
        this.bitrate = bitrate;
        this.quant = quant;
        this.idrInterval = idrInterval;
        this.maxDatagramBytes = maxDatagramBytes;
    }

    /**
     *
     * @return
     *     The recTimeMinutes
     */
    public int getRecTimeMinutes() {
        return recTimeMinutes;
    }

    /**
     *
     * @param recTimeMinutes
     *     The recTimeMinutes
     */
    public void setRecTimeMinutes(int recTimeMinutes) {
        this.recTimeMinutes = recTimeMinutes;
    }

    /**
     *
     * @return
     *     The gopSize
     */
    public int getGopSize() {
        return gopSize;
    }

    /**
     *
     * @param gopSize
     *     The gopSize
     */
    public void setGopSize(int gopSize) {
        this.gopSize = gopSize;
    }

    /**
     *
     * @return
     *     The bitrate
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     *
     * @param bitrate
     *     The bitrate
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     *
     * @return
     *     The quant
     */
    public int getQuant() {
        return quant;
    }

    /**
     *
     * @param quant
     *     The quant
     */
    public void setQuant(int quant) {
        this.quant = quant;
    }

    /**
     *
     * @return
     *     The idrInterval
     */
    public int getIdrInterval() {
        return idrInterval;
    }

    /**
     *
     * @param idrInterval
     *     The idrInterval
     */
    public void setIdrInterval(int idrInterval) {
        this.idrInterval = idrInterval;
    }

    /**
     *
     * @return
     *     The maxDatagramBytes
     */
    public int getMaxDatagramBytes() {
        return maxDatagramBytes;
    }

    /**
     *
     * @param maxDatagramBytes
     *     The maxDatagramBytes
     */
    public void setMaxDatagramBytes(int maxDatagramBytes) {
        this.maxDatagramBytes = maxDatagramBytes;
    }

    /**
     * Lists every field in declaration order; a new field must be added here by hand to show in
     * logs.
     */
    @Override
    public String toString() {
        return "AppSettings{" +
                "recTimeMinutes=" + recTimeMinutes +
                ", gopSize=" + gopSize +
                ", bitrate=" + bitrate +
                ", quant=" + quant +
                ", idrInterval=" + idrInterval +
                ", maxDatagramBytes=" + maxDatagramBytes +
                '}';
    }
}
