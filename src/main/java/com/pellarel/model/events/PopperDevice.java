/*
 * Identifies the popper device that sent an event. AbstractDataEvent holds one, and through its
 * getters Jackson writes it as a nested object with the keys firmwareVer, id and mcuVer.
 */
package com.pellarel.model.events;

import java.io.Serializable;

/**
 * Popper device information attached to popper events
 */
@SuppressWarnings("UnusedDeclaration")
public class PopperDevice implements Serializable {

    private String firmwareVer;

    private String id;

    private String mcuVer;

    /**
     * Default constructor
     */
    public PopperDevice() {
    }


    /**
     * @param firmwareVer
     * @param id
     * @param mcuVer
     * @Constructor
     */
    public PopperDevice(String firmwareVer, String id, String mcuVer) {
        this.firmwareVer = firmwareVer;
        this.id = id;
        this.mcuVer = mcuVer;
    }


    @Override
    public String toString() {
        // The snake_case labels here appear only in log text; JSON keys come from the getters and
        // stay camelCase.
        return "PopperDevice{" +
                "firmware_ver='" + firmwareVer + '\'' +
                ", id='" + id + '\'' +
                ", mcu_ver='" + mcuVer + '\'' +
                '}';
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMcuVer() {
        return mcuVer;
    }

    public void setMcuVer(String mcuVer) {
        this.mcuVer = mcuVer;
    }

}
