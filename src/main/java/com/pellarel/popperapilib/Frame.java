/*
 * Reusable JPEG slot holding a fixed byte array, the count of valid bytes in it, a frame number,
 * its pool index and a volatile in-use flag that threads use to pass the slot back and forth.
 */
package com.pellarel.popperapilib;

public class Frame
{
    /**
     * Only this many leading bytes of buffer are the current image; the array keeps its allocated
     * size.
     */
    private int bufferActualBytes;
    private int frameNumber;
    private int bufferIndex;
    private volatile boolean bufferInUse;
    private byte[] buffer;

    public Frame(int index, int size)
    {
        buffer = new byte[size];

        bufferIndex = index;
        bufferActualBytes = 0;
        frameNumber = 0;
        bufferInUse = false;
    }

    public boolean isBufferInUse() {
        return bufferInUse;
    }

    public int getBufferIndex() {
        return bufferIndex;
    }

    public int getBufferActualBytes() {
        return bufferActualBytes;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBufferActualBytes(int bufferActualBytes) {
        this.bufferActualBytes = bufferActualBytes;
    }

    public void setBufferInUse(boolean bufferInUse) {
        this.bufferInUse = bufferInUse;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }
}
