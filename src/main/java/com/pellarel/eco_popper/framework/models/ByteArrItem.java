/*
 * Pairs an index with its own copy of an int buffer, so later changes to the caller's array do not
 * reach the stored one.
 */
package com.pellarel.eco_popper.framework.models;

public class ByteArrItem {
    private int itemIndex;
    private int[] frameBuffer;

    public ByteArrItem(int index, int[] frameBuffer)
    {
        this.itemIndex = index;
        this.frameBuffer = new int[frameBuffer.length];
        System.arraycopy(frameBuffer, 0, this.frameBuffer, 0, frameBuffer.length);
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public int[] getFrameBuffer() {
        return frameBuffer;
    }
}
