/*
 * Holds one telemetry snapshot: connection and strike flags, location text, frame counters, data
 * rate, signal strength, temperatures, salinity, voltage and a timestamp. Callers fill it through
 * setters and then either log it with toString or stream it as a single JSON object with toJson.
 * toJson writes into a writer the caller owns and neither flushes nor closes it, so the caller
 * decides when the output is complete.
 */
package com.pellarel.popperapilib;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;

public class PopperData implements Serializable {

    /**
     * The Boolean wrappers start out null, unlike the int and long fields, which start at 0.
     */
    private Boolean connected;
    private Boolean strike;
    private String geoLong;
    private String geoLat;
    private int numFrames;
    private int totalFrames;
    private int totalLostFrames;
    private int dataRateKbps;
    private int rssi;
    private int sensorTemp;
    private int cpuTemp;
    private int salinity;
    private long timestamp;
    private int voltage;


    @Override
    public String toString() {
        // Lists the fields for logging; its layout is not the JSON written by toJson.
        return "PopperData{" +
                ", timestamp=" + timestamp +
                ", connected=" + connected +
                ", strike=" + strike +
                ", geoLong=" + geoLong +
                ", geoLat=" + geoLat +
                ", numFrames=" + numFrames +
                ", totalFrames=" + totalFrames +
                ", totalLostFrames=" + totalLostFrames +
                ", dataRateKbps=" + dataRateKbps +
                ", rssi=" + rssi +
                ", sensorTemp=" + sensorTemp +
                ", cpuTemp=" + cpuTemp +
                ", salinity=" + salinity +
                ", voltage=" + voltage +
                "}";
    }


    /**
     * Writes the keys in a fixed order, booleans as bare literals, the two location values inside
     * quotes exactly as stored, and numbers unquoted; for example connected=true and timestamp=5
     * start the output as {"connected":true,"timestamp":5,"strike":...
     */
    public void toJson(BufferedWriter pWriter) throws IOException {
        pWriter.write("{");
        pWriter.write("\"connected\":");
        // connected and strike must be set before this call, because unboxing a null Boolean
        // throws NullPointerException.
        if(connected){
            pWriter.write("true");
        }else{
            pWriter.write("false");
        }
        pWriter.write(",\"timestamp\":"+timestamp);
        pWriter.write(",\"strike\":");
        if(strike){
            pWriter.write("true");
        }else{
            pWriter.write("false");
        }
        pWriter.write(",\"geoLong\":");
        // A null location is concatenated as the text null, so the output holds the quoted string
        // "null" rather than a JSON null.
        pWriter.write("\""+geoLong+"\"");
        pWriter.write(",\"geoLat\":");
        pWriter.write("\""+geoLat+"\"");
        // The key and its colon are written in separate calls, but the bytes match the other
        // fields' key:value form.
        pWriter.write(",\"numFrames\"");
        pWriter.write(":"+numFrames);
        pWriter.write(",\"totalFrames\"");
        pWriter.write(":"+totalFrames);
        pWriter.write(",\"totalLostFrames\"");
        pWriter.write(":"+totalLostFrames);
        pWriter.write(",\"dataRateKbps\"");
        pWriter.write(":"+dataRateKbps);
        pWriter.write(",\"rssi\"");
        pWriter.write(":"+rssi);
        pWriter.write(",\"sensorTemp\"");
        pWriter.write(":" + sensorTemp);
        pWriter.write(",\"cpuTemp\"");
        pWriter.write(":" + cpuTemp);
        pWriter.write(",\"salinity\"");
        pWriter.write(":" + salinity);
        pWriter.write(",\"voltage\"");
        pWriter.write(":" + voltage);
        pWriter.write("}");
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
}
