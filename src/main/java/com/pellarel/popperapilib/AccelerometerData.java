package com.pellarel.popperapilib;

/**
 * One accelerometer sample (x, y, z) as the Popper device sends it.
 */
public class AccelerometerData {
    /**
     * Values are fixed at construction; there are no setters.
     */
    private int x;
    private int y;
    private int z;

    public AccelerometerData(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
