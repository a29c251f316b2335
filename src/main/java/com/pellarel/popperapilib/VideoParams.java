/*
 * Mutable set of video encoding options: a format flag that defaults to MJPEG, and GOP size,
 * bitrate, quantisation parameter and IDR interval, all zero until set.
 */
package com.pellarel.popperapilib;

public class VideoParams {

    private boolean formatIsMJPEG = true;       // By default, get buffer of mjpeg video format

    /**
     * The byte fields hold only -128 to 127, so a caller passing a larger int must cast it, and
     * the value wraps.
     */
    private byte GOPSize = 0;
    private int bitrate = 0;
    private byte quantParam = 0;
    private byte IDRInterval = 0;

    /**
     * Passing false clears the MJPEG flag; no other format is named here.
     */
    public void setVideoFormat(boolean isMJPEG) {
        formatIsMJPEG = isMJPEG;
    }

    public void setGOPSize(byte gopSize) {
        this.GOPSize = gopSize;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setQuantParam(byte quantParam) {
        this.quantParam = quantParam;
    }

    public void setIDRInterval(byte IDRInterval) {
        this.IDRInterval = IDRInterval;
    }

    public boolean isFormatIsMJPEG() {
        return formatIsMJPEG;
    }

    public byte getGOPSize() {
        return GOPSize;
    }

    public int getBitrate() {
        return bitrate;
    }

    public byte getQuantParam() {
        return quantParam;
    }

    public byte getIDRInterval() {
        return IDRInterval;
    }
}
