/*
 * Holds one reading from a popper upload as a Jackson bean. Each field has a getter and setter
 * pair, so ObjectMapper writes the object through the getters and fills it through the no-args
 * constructor and the setters. toJson and buildFromJson wrap that round trip, and PopperDataEvent
 * carries a list of these items as its data.
 */
package com.pellarel.model.events;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Represents a single data item of the array of data coming from popper upload fle
 */
@SuppressWarnings("UnusedDeclaration")
public class PopperData implements Serializable
{

    /**
     * Boxed Boolean, so a JSON null or a missing key leaves it null. The int fields below instead
     * fall back to 0 when their key is missing.
     */
    private Boolean connected;
    private Boolean strike;
    private String geoLong;
    private String geoLat;
    private int numFrames;
    private int dataRateKbps;
    private int rssi;
    private int sensorTemp;
    private int cpuTemp;
    private int salinity;
    /**
     * A long, unlike the other counters, so values beyond the int range fit without overflow.
     */
    private long timestamp;
    private int voltage;
    private int totalFrames;
    private int totalLostFrames;


    /**
     * Jackson needs this constructor: buildFromJson creates the object with it before calling the
     * setters.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PopperData() {
    }

    /**
     * Each call makes a fresh ObjectMapper. JSON keys come from the getter names, so getGeoLat
     * gives "geoLat", and a null Boolean is written as null.
     */
    public String toJson() throws IOException {
        return new ObjectMapper().writeValueAsString(this);
    }

    /**
     * Does not read or change this instance; it returns a new PopperData parsed from json, so use
     * the result. Malformed JSON raises IOException, and so does, under Jackson's default, a key
     * with no matching setter.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PopperData buildFromJson(String json) throws IOException {
        return new ObjectMapper().readValue(json, PopperData.class);
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Boolean getStrike() {
        return strike;
    }

    public void setStrike(Boolean strike) {
        this.strike = strike;
    }

    public String getGeoLong() {
        return geoLong;
    }

    public void setGeoLong(String geoLong) {
        this.geoLong = geoLong;
    }

    public String getGeoLat() {
        return geoLat;
    }

    public void setGeoLat(String geoLat) {
        this.geoLat = geoLat;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public void setNumFrames(int numFrames) {
        this.numFrames = numFrames;
    }

    public int getDataRateKbps() {
        return dataRateKbps;
    }

    public void setDataRateKbps(int dataRateKbps) {
        this.dataRateKbps = dataRateKbps;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getSensorTemp() {
        return sensorTemp;
    }

    public void setSensorTemp(int sensorTemp) {
        this.sensorTemp = sensorTemp;
    }

    public int getCpuTemp() {
        return cpuTemp;
    }

    public void setCpuTemp(int cpuTemp) {
        this.cpuTemp = cpuTemp;
    }

    public int getSalinity() {
        return salinity;
    }

    public void setSalinity(int salinity) {
        this.salinity = salinity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public void setTotalFrames(int totalFrames) {
        this.totalFrames = totalFrames;
    }

    public int getTotalLostFrames() {
        return totalLostFrames;
    }

    public void setTotalLostFrames(int totalLostFrames) {
        this.totalLostFrames = totalLostFrames;
    }

    /**
     * Puts timestamp first, ahead of the declaration order, and prints null for unset Boolean and
     * String fields.
     */
    @Override
    public String toString() {
        return "PopperData{" +
                "timestamp=" + timestamp +
                ", connected=" + connected +
                ", strike=" + strike +
                ", geoLong='" + geoLong + '\'' +
                ", geoLat='" + geoLat + '\'' +
                ", numFrames=" + numFrames +
                ", dataRateKbps=" + dataRateKbps +
                ", rssi=" + rssi +
                ", sensorTemp=" + sensorTemp +
                ", cpuTemp=" + cpuTemp +
                ", salinity=" + salinity +
                ", voltage=" + voltage +
                ", totalFrames=" + totalFrames +
                ", totalLostFrames=" + totalLostFrames +
                '}';
    }

}
