/*
 * Receives data events from the manager's worker threads: token expiry, video frames,
 * accelerometer batches and sensor readings.
 */
package com.pellarel.popperapilib;

public interface PopperDataCallbacks {
    void onAuthTokenExpired();
    void onFrameArrived(boolean decodeFrame, int[] frameInts, byte[] frameBytes, int framesize, int frameNumber);
    void onReceiveAccelerometerData(AccelerometerData data[], int size);
    void onReceiveSensorsData(int batteryPercent, double sensorTemp, double cpuTemp, int salinity, int batteryVoltage);
}
