/*
 * Plain mutable holder for four integer device readings (sensor temperature, CPU temperature,
 * salinity, battery voltage) that are set together in the constructor or one at a time through the
 * setters.
 */
package com.pellarel.popperapilib;

public class SensorsData {
    private int sensorTemperature;
    private int cpuTemperature;
    private int salinity;
    private int batteryVoltage;

    /**
     * Stores the values exactly as given; neither the constructor nor the setters check ranges, so
     * any int, including negatives, is kept.
     */
    public SensorsData(int sensorTemperature, int cpuTemperature, int salinity, int batteryVoltage) {
        this.sensorTemperature = sensorTemperature;
        this.cpuTemperature = cpuTemperature;
        this.salinity = salinity;
        this.batteryVoltage = batteryVoltage;
    }

    public int getSensorTemperature() {
        return sensorTemperature;
    }

    public void setSensorTemperature(int sensorTemperature) {
        this.sensorTemperature = sensorTemperature;
    }

    public int getCpuTemperature() {
        return cpuTemperature;
    }

    public void setCpuTemperature(int cpuTemperature) {
        this.cpuTemperature = cpuTemperature;
    }

    public int getSalinity() {
        return salinity;
    }

    public void setSalinity(int salinity) {
        this.salinity = salinity;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }
}
