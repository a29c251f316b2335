/*
 * Identifies the device under validation by firmware and MCU versions, MAC address and two serial
 * numbers, in place of the single id that PopperDevice holds. ValidationDataEvent holds it as
 * popperDevice, and Jackson reads and writes it through the getters and setters, with keys
 * matching the field names.
 */
package com.pellarel.model.events.validation;

import java.io.Serializable;

/**
 * Popper device in  validation process contain additional details:
 * mac address and external and pcb serial numbers
 */
@SuppressWarnings("UnusedDeclaration")
public class ValidationPopperDevice implements Serializable {

    String firmwareVer;

    String macAddress;

    String mcuVer;

    /**
     * Both serial numbers are plain strings with no format check; either may be null when the
     * no-args constructor was used.
     */
    String snExternal;

    String snPcb;

    public ValidationPopperDevice() {
    }

    public ValidationPopperDevice(String firmwareVer, String macAddress, String mcuVer, String snExternal, String snPcb) {
        this.firmwareVer = firmwareVer;
        this.macAddress = macAddress;
        this.mcuVer = mcuVer;
        this.snExternal = snExternal;
        this.snPcb = snPcb;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMcuVer() {
        return mcuVer;
    }

    public void setMcuVer(String mcuVer) {
        this.mcuVer = mcuVer;
    }

    public String getSnExternal() {
        return snExternal;
    }

    public void setSnExternal(String snExternal) {
        this.snExternal = snExternal;
    }

    public String getSnPcb() {
        return snPcb;
    }

    public void setSnPcb(String snPcb) {
        this.snPcb = snPcb;
    }

    @Override
    public String toString() {
        // Each string is wrapped in quotes, so a null field shows as 'null' and cannot be told
        // apart from the text null.
        return "PopperDevice{" +
                "firmwareVer='" + firmwareVer + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", mcuVer='" + mcuVer + '\'' +
                ", snExternal='" + snExternal + '\'' +
                ", snPcb='" + snPcb + '\'' +
                '}';
    }
}
