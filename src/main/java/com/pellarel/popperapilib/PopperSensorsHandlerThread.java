/*
 * Runs a UDP receive loop that decodes datagrams by the type byte at offset 0. It passes
 * accelerometer samples and sensor readings to a registered callback, and raw sensor values to an
 * optional queue. run() opens the socket and then blocks in receive() over and over. Each packet
 * overwrites the shared udpMsg buffer and bytesRead, which the handler methods read, so a handler
 * must finish before the next receive. stopMe() sets a volatile flag and closes the socket so a
 * blocked receive ends and the loop exits. Battery percentage comes from a voltage table and is
 * only published once two consecutive readings agree.
 */
package com.pellarel.popperapilib;

import android.util.Log;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Queue;

public class PopperSensorsHandlerThread implements Runnable {
    private static final String COMPONENT = "SensorHandlerThread";
    private int mPort;
    /**
     * Read timeout in milliseconds passed to setSoTimeout; zero would make receive block with no
     * timeout.
     */
    private int mTimeout;
    /**
     * May be null, in which case sensor readings only go to the callback; nothing here
     * synchronizes access to it.
     */
    private Queue<SensorsData> sensorsDataQueue;

    private DatagramSocket sensorSoc = null;
    /**
     * Wraps udpMsg, so every receive writes into the same array the handlers parse.
     */
    private DatagramPacket sensorPacket = null;

    private boolean debug_enabled;
    /**
     * Volatile so a stopMe() call from another thread is seen by the receive loop.
     */
    private volatile boolean stopMe;
    private byte udpMsg[];
    /**
     * Length of the latest datagram; bytes in udpMsg past this are left over from earlier packets,
     * so handlers check sizes against it.
     */
    private int bytesRead;
    private PopperDataCallbacks caller = null;

    /**
     * Compared against udpMsg[0]; ids 1 and 4 are accepted but carry no handling.
     */
    private static final int RESPONSE_ID_ACCELEROMETER = 0;
    private static final int RESPONSE_ID_GENERAL_ACK = 1;
    private static final int RESPONSE_ID_SENSORS_DATA = 2;
    private static final int RESPONSE_ID_INFO = 4;

    /**
     * Ascending thresholds; a voltage in (arr[i], arr[i+1]] maps to i*10 percent, e.g. 3600 lies
     * in (3548, 3612] at index 3 and gives 30.
     */
    private static final int[] batteryCalcArray = {0, 3320, 3458, 3548, 3612, 3646, 3681, 3727, 3774, 3864, 3952};
    /**
     * Inside the lowest band, voltages below this report 1 percent and the rest report 5, e.g.
     * 3000 gives 1 and 3300 gives 5.
     */
    private static final int FIVE_PERCENT_VOLTAGE = 3218;

    private SensorsData sensorsDataToSend;
    /**
     * Both start at -1 for no value yet, so the callback receives -1 until two equal percentages
     * arrive in a row.
     */
    private int lastReceivedBatteryPercent = -1;
    private int batteryPercentToSend = -1;

    public PopperSensorsHandlerThread(int port, int timeout, Queue<SensorsData> sensorsDataQueue) {
        bytesRead = 0;
        stopMe = false;
        mPort = port;
        mTimeout = timeout;
        this.sensorsDataQueue = sensorsDataQueue;

        debug_enabled = false;
        // 65536 bytes holds any UDP datagram, so packets are never truncated.
        udpMsg = new byte[65536];
    }

    public void setCallback(PopperDataCallbacks call) {
        caller = call;
    }

    @Override
    public void run() {
        // Cleared here so the same instance can be run again after an earlier stopMe().
        stopMe = false;
        try {
            // stopMe() closes the socket, so each run() binds the port afresh. If creation fails,
            // sensorSoc is null and the loop exits on its first pass.
            if (sensorSoc == null || sensorSoc.isClosed()) {
                sensorSoc = new DatagramSocket(mPort);
                sensorSoc.setReuseAddress(true);
                // The timeout makes receive return periodically even with no traffic, so the loop
                // can recheck the interrupt flag and stopMe.
                sensorSoc.setSoTimeout(mTimeout);
                sensorPacket = new DatagramPacket(udpMsg, udpMsg.length);
            }
        } catch (SocketException e) {
            sensorSoc = null;
            e.getStackTrace();
            Log.d(COMPONENT, "*ERROR* Exception while initializing video UDP socket", e);
        }

        // Run until the thread is interrupted or stopped
        while (!Thread.interrupted() && !stopMe) {
            try {
                if (sensorSoc != null) {

                    sensorSoc.receive(sensorPacket);
                    bytesRead = sensorPacket.getLength();

                    if (debug_enabled) {
                        Log.d(COMPONENT, "Got datagram, length(" + bytesRead +")");
                    }

                    // udpMsg[0] is a signed byte; type values of 128 and above read as negative
                    // and fall to the default case.
                    switch (udpMsg[0]) {
                        case RESPONSE_ID_ACCELEROMETER: {
                            if (debug_enabled) {
                                Log.d(COMPONENT, "Got Accelerometer data message");
                            }
                            handleAccelerometerData();
                            break;
                        }

                        case RESPONSE_ID_GENERAL_ACK: {
                            break;
                        }

                        case RESPONSE_ID_SENSORS_DATA: {
                            if (debug_enabled) {
                                Log.d(COMPONENT, "Got Sensors data message");
                            }
                            handleSensorsData();
                            break;
                        }

                        case RESPONSE_ID_INFO: {
                            break;
                        }

                        default: {
                            // Unknown message id
                            Log.d(COMPONENT, "*ERROR* Invalid message ID. Ignore message");
                            break;
                        }
                    }
                } else {
                    Log.d(COMPONENT, "*ERROR* UDP socket not initialized properly. Aborting");
                    break;
                }
            }catch(SocketTimeoutException ex) {
                Log.d(COMPONENT, "*ERROR* UDP timeout occurred. Retrying");
            }catch(IOException e) {
                e.getStackTrace();
                Log.d(COMPONENT, "*ERROR* IO Exception while reading UDP packet", e);
            }
        }
    }

    /**
     * Expects a 4-byte header with the payload length as little-endian bytes 2-3, then 6-byte
     * samples of unsigned 16-bit little-endian x, y, z. The do/while(false) lets any failed check
     * break out.
     */
    private void handleAccelerometerData() {
        AccelerometerData accelerometerDataToSend[];
        int msgLen;
        int x, y, z;

        do {
            if (bytesRead < 8) {
                Log.d(COMPONENT, "*ERROR* Invalid msg size. Ignoring");
                break;
            }

            // Little-endian, e.g. bytes 0x12 0x00 give 18, which is three samples.
            msgLen = ((udpMsg[2] & 0xFF) | ((udpMsg[3] & 0xFF) << 8));

            if (debug_enabled) {
                Log.d(COMPONENT, "*ACCELEROMETER* Payload size(" + msgLen + ")");
            }
            // Together with the divide-by-6 check, the smallest payload accepted is 12 bytes, two
            // samples; shorter ones are dropped without a log line.
            if (msgLen < 10) {
                break;
            }

            if ((msgLen % 6) != 0) {
                Log.d(COMPONENT, "*ERROR* Payload size does not divide by 6. Ignoring");
                break;
            }

            // Keeps the last index read, i+9, inside the received bytes, so no stale buffer data
            // is parsed.
            if (msgLen > (bytesRead - 4)) {
                Log.d(COMPONENT, "*ERROR* Payload size exceeds received data. Ignoring");
                break;
            }
            accelerometerDataToSend = new AccelerometerData[(msgLen / 6)];

            for (int i = 0, counter = 1; i < msgLen; i = i + 6, counter++) {
                // Masking with 0xFF stops sign extension, so each axis value lies in 0..65535.
                x = ((udpMsg[i + 4] & 0xFF) | ((udpMsg[i + 5] & 0xFF) << 8));
                y = ((udpMsg[i + 6] & 0xFF) | ((udpMsg[i + 7] & 0xFF) << 8));
                z = ((udpMsg[i + 8] & 0xFF) | ((udpMsg[i + 9] & 0xFF) << 8));
                accelerometerDataToSend[counter - 1] = new AccelerometerData(x, y, z);
            }

            if (caller != null) {
                caller.onReceiveAccelerometerData(accelerometerDataToSend, accelerometerDataToSend.length);
            }
        } while (false);
    }

    /**
     * Expects a 14-byte message with a payload length of exactly 10: temperature at bytes 4-5, CPU
     * value at 6-7, salinity at 8-9 and battery voltage at 12-13, all unsigned little-endian;
     * bytes 10-11 are not read.
     */
    private void handleSensorsData() {
        int msgLen;
        int recvTemp;
        int recvCpu;
        int recvSalinity;
        int recvBatteryVoltage;

        int voltageOffsetIndex = 0;
        int batteryPercent = 0;

        double sensorTemp;
        double cpuTemp;

        do {
            if (bytesRead < 14) {
                Log.d(COMPONENT, "*ERROR* Invalid msg size. Ignoring");
                break;
            }

            // Parsing payload size
            msgLen = ((udpMsg[2] & 0xFF) | ((udpMsg[3] & 0xFF) << 8));
            if (msgLen != 10) {
                Log.d(COMPONENT, "*ERROR* Invalid payload size. Ignoring");
                break;
            }

            // Parsing temperature data
            recvTemp = ((udpMsg[4] & 0xFF) | ((udpMsg[5] & 0xFF) << 8));
            // Scaled down by 1000, e.g. 23500 becomes 23.5.
            sensorTemp = recvTemp / 1000.0;

            recvCpu = ((udpMsg[6] & 0xFF) | ((udpMsg[7] & 0xFF) << 8));
            // E.g. 45678 becomes 45.678 and rounds to 45.7.
            cpuTemp = round((recvCpu / 1000.0),1);

            if (debug_enabled) {
                Log.d(COMPONENT, "Sensor Temp(" + recvTemp + ") CPU Temp(" + recvCpu + ")");
                Log.d(COMPONENT, "Sensor Calc(" + sensorTemp + ") CPU Calc(" + cpuTemp + ")");
            }

            // Parsing salinity data
            recvSalinity = ((udpMsg[8] & 0xFF) | ((udpMsg[9] & 0xFF) << 8));

            if (debug_enabled) {
                Log.d(COMPONENT, "Salinity(" + recvSalinity + ")");
            }

            // Parsing battery Voltage data
            recvBatteryVoltage = ((udpMsg[12] & 0xFF) | ((udpMsg[13] & 0xFF) << 8));

            if (debug_enabled) {
                Log.d(COMPONENT, "Battery Voltage(" + recvBatteryVoltage + ")");
            }

            // Calculating battery percentage
            for (voltageOffsetIndex = 0; voltageOffsetIndex < batteryCalcArray.length; voltageOffsetIndex++) {
                if (voltageOffsetIndex >= (batteryCalcArray.length-1)) {
                    batteryPercent = 100;
                    break;
                }

                if ((recvBatteryVoltage > batteryCalcArray[voltageOffsetIndex]) && (recvBatteryVoltage <= batteryCalcArray[voltageOffsetIndex+1])) {
                    batteryPercent = voltageOffsetIndex * 10;
                    if (batteryPercent == 0) {
                        if (recvBatteryVoltage < FIVE_PERCENT_VOLTAGE) {
                            batteryPercent = 1;
                        } else {
                            batteryPercent = 5;
                        }
                    }
                    break;
                }
            }

            if (debug_enabled) {
                Log.d(COMPONENT, "Calculated battery percent(" + batteryPercent + ")");
            }

            // Battery percentage is only taken over once the same value was received twice in a row
            if (lastReceivedBatteryPercent < 0) {
                lastReceivedBatteryPercent = batteryPercent;
            } else if (batteryPercent != lastReceivedBatteryPercent) {
                lastReceivedBatteryPercent = batteryPercent;
            } else {
                batteryPercentToSend = batteryPercent;
            }
            if (debug_enabled) {
                Log.d(COMPONENT, "Sending: battery percent(" + batteryPercentToSend + ")");
            }
            if (sensorsDataQueue != null) {
                // The queue gets the unscaled integers, while the callback below gets the scaled
                // temperatures and the filtered percentage.
                sensorsDataToSend = new SensorsData(recvTemp, recvCpu, recvSalinity, recvBatteryVoltage);
                sensorsDataQueue.add(sensorsDataToSend);
            }

            if (caller != null) {
                // While consecutive readings differ, batteryPercentToSend keeps its previous
                // value, or -1 if none has been accepted yet.
                caller.onReceiveSensorsData(batteryPercentToSend, sensorTemp, cpuTemp, recvSalinity, recvBatteryVoltage);
            }
        } while (false);
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so a value stored slightly below a half
     * step rounds down even with HALF_UP.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public void setDebugEnabled(boolean debug_en) {
        debug_enabled = debug_en;
    }

    /**
     * Meant to be called from another thread; closing the socket ends a receive that is blocked
     * waiting, instead of leaving the loop to wait for the timeout.
     */
    public void stopMe() {
        stopMe = true;
        if (sensorSoc != null) sensorSoc.close();
    }
}
