/*
 * One popper reading inside a validation event: a smaller, all-int set of the readings held by
 * PopperData. ValidationDataEvent keeps a list of these, and toJson and buildFromJson give the
 * same Jackson round trip for a single item.
 */
package com.pellarel.model.events.validation;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Validation data event popper data part
 */
@SuppressWarnings("UnusedDeclaration")
public class ValidationData implements Serializable{

    private int cpuTemp;
    private int numFrames;
    private int rssi;
    private int salinity;
    private int sensorTemp;
    private int voltage;

    /**
     * Jackson uses this constructor when parsing; every field stays 0 until a setter runs.
     */
    public ValidationData() {
    }

    public ValidationData(int cpuTemp, int numFrames, int rssi, int salinity, int sensorTemp, int voltage) {
        this.cpuTemp = cpuTemp;
        this.numFrames = numFrames;
        this.rssi = rssi;
        this.salinity = salinity;
        this.sensorTemp = sensorTemp;
        this.voltage = voltage;
    }

    public int getCpuTemp() {
        return cpuTemp;
    }

    public void setCpuTemp(int cpuTemp) {
        this.cpuTemp = cpuTemp;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public void setNumFrames(int numFrames) {
        this.numFrames = numFrames;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getSalinity() {
        return salinity;
    }

    public void setSalinity(int salinity) {
        this.salinity = salinity;
    }

    public int getSensorTemp() {
        return sensorTemp;
    }

    public void setSensorTemp(int sensorTemp) {
        this.sensorTemp = sensorTemp;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    @Override
    public String toString() {
        return "ValidationData{" +
                "cpuTemp=" + cpuTemp +
                ", numFrames=" + numFrames +
                ", rssi=" + rssi +
                ", salinity=" + salinity +
                ", sensorTemp=" + sensorTemp +
                ", voltage=" + voltage +
                '}';
    }

    /**
     * Keys follow the getters, so all six keys always appear, since an int is never null; a value
     * that was never set comes out as 0.
     */
    public String toJson() throws IOException {
        return new ObjectMapper().writeValueAsString(this);
    }

    /**
     * Returns a new object and leaves this one untouched. A missing key yields 0 for that field,
     * and malformed input raises IOException.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ValidationData buildFromJson(String json) throws IOException {
        return new ObjectMapper().readValue(json, ValidationData.class);
    }
}
