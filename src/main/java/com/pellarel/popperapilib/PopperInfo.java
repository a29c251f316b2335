/*
 * Holds a device's identity: a six-byte MAC address, firmware and MCU version bytes, and whether
 * and when they were last set. setPopperInfo fills every field in one call and records the current
 * time. The static helpers convert MAC addresses between bytes and text.
 */
package com.pellarel.popperapilib;

public class  PopperInfo {

    private byte[] macAddress = new byte[6];
    private byte firmwareVerMajor = 0;
    private byte firmwareVerMinor = 0;
    private byte MCUVerMajor = 0;
    private byte MCUVerMinor = 0;
    private boolean infoIsSet = false;
    private long infoLastSet = 0;


    public void setPopperInfo(byte[] macAddress, byte firmwareVerMajor, byte firmwareVerMinor, byte MCUVerMajor, byte MCUVerMinor) {
        // Copies the caller's bytes into the object's own six-byte array; a longer array throws
        // IndexOutOfBoundsException, and a shorter one leaves the remaining bytes as they were.
        System.arraycopy(macAddress, 0, this.macAddress, 0, macAddress.length);
        this.firmwareVerMajor = firmwareVerMajor;
        this.firmwareVerMinor = firmwareVerMinor;
        this.MCUVerMajor = MCUVerMajor;
        this.MCUVerMinor = MCUVerMinor;
        infoIsSet = true;
        infoLastSet = System.currentTimeMillis();
    }


    /**
     * Expects at least six dash-separated hex pairs, so "0A-1B-2C-3D-4E-5F" gives 0x0A through
     * 0x5F; "FF" narrows to the byte -1, fewer parts throw ArrayIndexOutOfBoundsException and
     * non-hex text throws NumberFormatException.
     */
    public static byte[] convertMacToBytes(String hexString) {
        String[] aryElement = hexString.split("-");
        byte[] byte_array = new byte[6];
        for (int ii = 0; ii < 6; ii++) {
            byte_array[ii] = Integer.valueOf(Integer.parseInt(aryElement[ii], 16)).byteValue();
        }
        return byte_array;
    }



    public static String convertMacToString(byte[] mac) {
        StringBuilder sb = new StringBuilder(18);
        for (byte b : mac) {
            if (sb.length() > 0)
                sb.append(':');
            // For a Byte, %02x prints the unsigned value, so -1 becomes "ff" and the example bytes
            // give "0a:1b:2c:3d:4e:5f".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    public boolean isInfoSet() {
        return infoIsSet;
    }

    public long getInfoLastSet() {
        return infoLastSet;
    }

    /**
     * Returns the stored array itself, so a caller who changes it changes this object's MAC.
     */
    public byte[] getMacAddress() {
        return macAddress;
    }

    public byte getFirmwareVerMajor() {
        return firmwareVerMajor;
    }

    public byte getFirmwareVerMinor() {
        return firmwareVerMinor;
    }

    public byte getMCUVerMajor() {
        return MCUVerMajor;
    }

    public byte getMCUVerMinor() {
        return MCUVerMinor;
    }
}
