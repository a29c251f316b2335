/*
 * Pairs one H.264 frame's bytes with a size and a millisecond timestamp. The three-argument
 * constructor takes the time from the caller. The other constructors go through setH264Frame,
 * which stamps System.currentTimeMillis(), so replacing the frame also refreshes the time. getDate
 * and getDateInMillis return the same field.
 */
package com.pellarel.eco_popper.framework.models;

public class TimeStampedBitmap {

    private long dateInMillis;
    private byte [] h264frame;
    /**
     * Stored as given; not compared with the array's length.
     */
    private int size;

    public long getDateInMillis() {
        return dateInMillis;
    }

    public void setDateInMillis(long dateInMillis) {
        this.dateInMillis = dateInMillis;
    }

    public TimeStampedBitmap(byte [] h264frame, long dateInMillis, int size) {
        this.h264frame = h264frame;
        this.dateInMillis = dateInMillis;
        this.size = size;
    }

    private TimeStampedBitmap(byte [] h264Frame) {
        setH264Frame(h264Frame);
    }

    public TimeStampedBitmap(byte [] h264Frame, int size) {
        setH264Frame(h264Frame);
        setSize(size);
    }

    public byte[] getH264Frame() {
        return h264frame;
    }

    public void setH264Frame(byte[] h264frame) {
        this.h264frame = h264frame;
        dateInMillis = System.currentTimeMillis();
    }

    public long getDate() {
        return dateInMillis;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
