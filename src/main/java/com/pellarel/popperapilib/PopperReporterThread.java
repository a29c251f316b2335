package com.pellarel.popperapilib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.pellarel.model.events.AppSettings;
import com.pellarel.model.events.DataEventType;
import com.pellarel.model.events.EventMetaData;
import com.pellarel.model.events.MobileDevice;
import com.pellarel.model.events.PopperDevice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;

/* PopperReporterThread is responsible for collecting data from the Popper device as well as
    general data about the Android device on which the PopperAPI runs. It saves the data,
    along with timestamp information, into JSON files in the 'pellarel' folder on external storage.
 */
public class PopperReporterThread implements Runnable {
    private static final String COMPONENT = "ReporterThread";

    // Magic number for invalid cpu/board temperature
    private static final int TEMP_NOT_AVAILABLE = 999999;
    private static final int VOLTAGE_SALINITY_NOT_AVAILABLE = -1;
    private static final String GPS_NOT_AVAILABLE = "NA";
    private static final String OS_TYPE_ANDROID = "android";
    private static final long MAX_DATAFILE_SIZE = 1024 * 1024; // 1MB

    private static final int BACKEND_DATA_VERSION = 1;

    private EventMetaData generalHeader;
    private PopperDevice popperDevice;
    private MobileDevice mobileDevice;
    private AppSettings appSettings;
    private SensorsData lastSensorsReading;
    private PopperData popperDataEntry;
    private Queue<SensorsData> sensorsDataQueue;

    private ReportHeaderData fullHeaderData;

    private WifiInfo wifiInfo;


    private PopperAppInfo appInfo;
    private VideoParams appVideoParams;

    private double latitude;
    private double longitude;

    private Context appContext;
    private boolean canGetLocation;

    private LocationManager locationManager;
    private WifiManager wifi;

    // Video statistics
    private int dataRate;
    private int numFrames;

    private int totalFrames;
    private int totalLostFrames;

    private int maxDatagramSize;

    // Report interval in millis
    private long reportIntervalMillis;

    // We keep track of when the video rate related data was last sampled
    // We also give a margin of 1000 milliseconds + 200 millis before considering it old data
    private long timeOfLastVideoRateSample;

    private File currDataFile;
    private File dataFilesDir;
    private FileWriter fw;
    private BufferedWriter bw;

    private boolean debug_enabled;
    private volatile boolean gotPopperDeviceData;

    private volatile boolean isPopperConnected;

    private volatile boolean strike;

    private boolean permissionGetWifiState;
    private boolean permissionGetLocation;

    private volatile boolean stopMe;

    private String currSDKVersion;

    private PopperDB myDB;

    public PopperReporterThread(Context appContext, String currSDKVersion,
                         Queue<SensorsData> sensorsDataQueue) {
        this.generalHeader = null;
        this.popperDevice = null;
        this.mobileDevice = null;
        this.appSettings = null;
        this.popperDataEntry = null;

        this.fullHeaderData = null;
        this.appInfo = null;
        this.appVideoParams = null;
        latitude = 0;
        longitude = 0;
        dataRate = 0;
        numFrames = 0;
        totalFrames = 0;
        totalLostFrames = 0;
        maxDatagramSize = 50000;
        timeOfLastVideoRateSample = 0;

        this.appContext = appContext;
        this.currSDKVersion = currSDKVersion;
        this.sensorsDataQueue = sensorsDataQueue;

        this.popperDataEntry = new PopperData();
        this.gotPopperDeviceData = false;
        this.isPopperConnected = false;
        this.strike = false;
        this.permissionGetWifiState = true;
        this.permissionGetLocation = true;
        this.stopMe = false;

        debug_enabled = false;
    }

    public void run() {
        Log.d(COMPONENT, "Reporter started");
        // Get Location from GPS
        String locationProvider = LocationManager.GPS_PROVIDER;
        stopMe = false;
        Location lastLocation = null;

        // Let's see if we need permission to access fine location or wifi
        // And whether it was granted
        if( Build.VERSION.SDK_INT >= 23) {
            Log.d(COMPONENT, "Checking for permissions...");

            // Check if we have permission to obtain location updates
            if (ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(COMPONENT, "We have permission to request location updates");
                permissionGetLocation = true;
            } else {  // We need to get explicit permission from user to get location updates
                Log.d(COMPONENT, "NO PERMISSION to request location updates");
                permissionGetLocation = false;
            }

            // Check if we have permission to access wifi info
            if (ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.ACCESS_WIFI_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(COMPONENT, "We have permission to get wifi state");
                permissionGetWifiState = true;
            } else {  // We need to get explicit permission from user to get wifi info
                Log.d(COMPONENT, "NO PERMISSION to get wifi state");
                permissionGetWifiState = false;
            }

            // Check if we have permission to access external storage (used by data folder)
            int hasWriteExternalStoragePermission = appContext.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Without storage write access, no data file can be written, so the thread ends before
            // touching location, wifi, or the DB.
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                Log.d(COMPONENT, "*ERROR* NO PERMISSION to access external storage");
                shutDown();
                return;
            }
        }

        canGetLocation = false;
        // canGetLocation is true only when permission is held, the manager exists, and GPS is
        // enabled. The loop calls locationManager only under this flag.
        if (permissionGetLocation) {
            locationManager =
                    (LocationManager) appContext
                            .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {

                if (locationManager.isProviderEnabled(locationProvider)) {
                    this.canGetLocation = true;

                    lastLocation = locationManager.getLastKnownLocation(locationProvider);

                    if (lastLocation != null) {
                        if (debug_enabled) {
                            Log.d(COMPONENT, "Retrieved last known location");
                        }
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                    } else {
                        if (debug_enabled) {
                            Log.d(COMPONENT, "last location is NULL");
                        }
                    }
                }
                else {
                    if (debug_enabled) {
                        Log.d(COMPONENT, "GPS NOT ENABLED!");
                    }
                }
            }
            else {
                if (debug_enabled) {
                    Log.d(COMPONENT, "Location Manager is NULL!");
                }
            }
        }

        if (permissionGetWifiState) {
            wifi =(WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        }

        // check that external storage is available. It should always be there
        // but we can't save the sensor data if it's not available
        String state = Environment.getExternalStorageState();
        // Storage is checked before the data folder is created, because creating it would fail on
        // unmounted storage.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d(COMPONENT, "*ERROR* external storage not available. Cannot write data files");
            shutDown();
            return;
        }

        // Create data folder if it doesn't exist
        String dataFilesDirName = Environment.getExternalStorageDirectory() + "/pellarel";
        dataFilesDir = new File(dataFilesDirName);
        if (!dataFilesDir.exists()) {
            if (!dataFilesDir.mkdirs()) {
                Log.d(COMPONENT, "*ERROR* Failed to create data folder");
                shutDown();
                return;
            }
        }

        // Try connecting with local db
        myDB = new PopperDB(appContext);

        // OK, we are connected to the DB.
        // If there is any file in the dir without an entry in the DB, let's add it.
        if (debug_enabled) {
            Log.d(COMPONENT, "Getting list of files in dir("+ dataFilesDir.getName()+")");
        }
        // listFiles returns null rather than an empty array on an I/O error, so the null and empty
        // cases are handled separately.
        File[] dataFiles = dataFilesDir.listFiles();
        if (dataFiles == null) {
            // This shouldn't happen as we already confirmed the directory exists
            // and we have confirmed that external storage is available.
            // But just in case.
            Log.d(COMPONENT, "*ERROR* listFiles returned NULL (this shouldn't happen)");
            shutDown();
            return;
        }

        if (dataFiles.length > 0) {
            for (File dataFile: dataFiles) {
                // isInterrupted() keeps the interrupt flag, so the check after the scan sees it too.
                if( Thread.currentThread().isInterrupted() || stopMe) {
                    break;
                }
                String strFname = dataFile.getName();
                if (debug_enabled) {
                    Log.d(COMPONENT, "Found file (" + strFname + ")");
                }
                // If there is no dot, lastIndexOf gives -1, so the whole name is treated as the
                // extension and will not match "json".
                String extension = strFname.substring(strFname.lastIndexOf('.') + 1);
                if (extension.equalsIgnoreCase("json")) {
                    if (strFname.startsWith("popper")) {
                        int fileEntryStatus = myDB.wasFileUploaded(dataFile.getName());
                        if (debug_enabled) {
                            Log.d(COMPONENT, "Upload status (" + fileEntryStatus + ")");
                        }

                        // A negative status means the file has no DB entry, for example a file
                        // written before its insert succeeded. Only such files are added, so
                        // existing entries are never duplicated.
                        if (fileEntryStatus < 0) {
                            if (debug_enabled) {
                                Log.d(COMPONENT, "Adding file to DB");
                            }
                            myDB.insertNewFile(dataFile.getName());
                        }
                    }
                }
            }
        }

        // The checks before the loop stop on a request made during the scan, before any header or
        // file is created.
        if( Thread.interrupted() || stopMe) {
            Log.d(COMPONENT, "Terminating upon request");
            shutDown();
            return;
        }

        // General and Mobile Devices Header settings

        // Check device type
        String deviceModel = Build.BRAND + " " + Build.MODEL;
        String deviceType = "phone";     // assume phone
        int screenLayout = appContext.getResources().getConfiguration().screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Screen size buckets are ordered. LARGE and XLARGE are classed as tablet, and everything
        // smaller stays "phone".
        if( screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) { // 3 and above
            // probably a tablet
            deviceType = "tablet";
        }

        String popperAppVersion;
        int recordingTimeMinutes;
        // appInfo is read once, before the loop. Calling setAppInfo after run has reached this
        // point does not change the app version or recording time in later files.
        if (appInfo != null) {
            popperAppVersion = appInfo.getAppVersion();
            recordingTimeMinutes = appInfo.getRecordingTimeMinutes();
        }
        else {
            // "NA" is reused as the unknown app version marker.
            popperAppVersion = GPS_NOT_AVAILABLE;
            recordingTimeMinutes = 0;
        }

        mobileDevice = new MobileDevice(OS_TYPE_ANDROID, Build.VERSION.RELEASE, deviceType,
                                        deviceModel, popperAppVersion, currSDKVersion);

        int wifi_dbm = 0;

        // Before entering the main data loop, let's make sure we got popper device data
        while (!Thread.interrupted() && !stopMe) {
            if (debug_enabled) {
                Log.d(COMPONENT, "Waiting for popperDevice data...");
            }
            // This polls every 200 ms for setPopperDevice, which is called from another thread.
            // The flags are volatile, so the thread sees updates at the next check.
            while (!gotPopperDeviceData) {
                if (Thread.interrupted() || stopMe) {
                    // interrupted() cleared the flag, so stopMe keeps the request
                    stopMe = true;
                    break;
                }
                try {
                    // Wait a bit before checking again if we got device info
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.d(COMPONENT, "Reporter interrupted!");
                    stopMe = true;
                    shutDown();
                    return;
                }
            }

            // A set stopMe means the wait ended through a stop or an interrupt; a null
            // popperDevice means no setPopperDevice yet. The header cannot be built without it.
            if (stopMe || popperDevice == null) {
                Log.d(COMPONENT, "Terminating upon request");
                shutDown();
                return;
            }

            if (debug_enabled) {
                Log.d(COMPONENT, "Got popperDevice data(" + popperDevice.toString() + ")");
            }

            // OK, we got popper device data, let's assemble the rest of the data
            generalHeader = new EventMetaData(DataEventType.POPPER_DATA, BACKEND_DATA_VERSION);

            // Application Settings
            if (appVideoParams != null) {
                appSettings = new AppSettings(recordingTimeMinutes, appVideoParams.getGOPSize(),
                        appVideoParams.getBitrate(), appVideoParams.getQuantParam(),
                        appVideoParams.getIDRInterval(), maxDatagramSize);
            }
            else {
                appSettings = new AppSettings(recordingTimeMinutes, 0, 0, 0, 0, maxDatagramSize);
            }

            // createTempFile gives each report a unique name starting with "popper" and ending in
            // ".json". That matches the pattern the startup directory scan looks for.
            try {
                // Create temp file in data dir
                currDataFile = File.createTempFile("popper", ".json", dataFilesDir);
                fw = new FileWriter(currDataFile);
                bw = new BufferedWriter(fw);

                fullHeaderData = new ReportHeaderData(generalHeader, popperDevice,
                                                      mobileDevice, appSettings, bw);
                fullHeaderData.toJson();
                // The header object is written first. The trailing comma lets the "data" array
                // follow it in the same JSON object, which is closed later by "]}".
                bw.write(",");
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(COMPONENT, "Exception occurred while writing JSON meta headers");
                try {
                    if (bw != null) bw.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
                shutDown();
                return;
            }

            long lastMillis = System.currentTimeMillis();
            long currentTimeMillis;
            boolean isFirstData = true;
            // isInterrupted() keeps the flag, so the outer loop ends as well
            while (!Thread.currentThread().isInterrupted() && !stopMe) {
                // Check if we have new SensorsReading data
                if (!sensorsDataQueue.isEmpty()) {
                    lastSensorsReading = sensorsDataQueue.poll();
                    if (debug_enabled) {
                        Log.d(COMPONENT, "Got new sensors reading");
                    }
                }

                // Check if we already reached the report interval
                if (System.currentTimeMillis() - lastMillis >= reportIntervalMillis) {
                    if (debug_enabled) {
                        Log.d(COMPONENT, "Report interval reached, writing new data entry");
                    }

                    // Let's get the current location
                    if (canGetLocation) {
                        lastLocation = locationManager.getLastKnownLocation(locationProvider);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }

                    // Let's get the rssi
                    if (permissionGetWifiState) {
                        wifiInfo = wifi.getConnectionInfo();
                        wifi_dbm = wifiInfo.getRssi();
                    }

                    // Populate data fields
                    currentTimeMillis = System.currentTimeMillis();
                    lastMillis = currentTimeMillis;
                    popperDataEntry.setTimestamp(currentTimeMillis);
                    popperDataEntry.setConnected(isPopperConnected);
                    // The reading is kept across entries. Without a new reading the previous
                    // values repeat, unless setPopperDisconnected has overwritten them with the
                    // not-available markers.
                    if (lastSensorsReading != null) {
                        popperDataEntry.setSensorTemp(lastSensorsReading.getSensorTemperature());
                        popperDataEntry.setCpuTemp(lastSensorsReading.getCpuTemperature());
                        popperDataEntry.setSalinity(lastSensorsReading.getSalinity());
                        popperDataEntry.setVoltage(lastSensorsReading.getBatteryVoltage());
                    }
                    else {
                        popperDataEntry.setSensorTemp(TEMP_NOT_AVAILABLE);
                        popperDataEntry.setCpuTemp(TEMP_NOT_AVAILABLE);
                        popperDataEntry.setSalinity(VOLTAGE_SALINITY_NOT_AVAILABLE);
                        popperDataEntry.setVoltage(VOLTAGE_SALINITY_NOT_AVAILABLE);
                    }

                    // lastLocation is checked as well as canGetLocation because
                    // getLastKnownLocation can return null. In that case latitude and longitude
                    // may still hold 0 or an older fix, and "NA" is written instead.
                    if (canGetLocation && lastLocation != null) {
                        popperDataEntry.setGeoLat(String.valueOf(latitude));
                        popperDataEntry.setGeoLong(String.valueOf(longitude));
                    } else {
                        popperDataEntry.setGeoLat(GPS_NOT_AVAILABLE);
                        popperDataEntry.setGeoLong(GPS_NOT_AVAILABLE);
                    }

                    popperDataEntry.setRssi(wifi_dbm);
                    // strike is a one-shot flag. It is read once and cleared only when this entry
                    // reports it, so a setStrike call after the read waits for the next entry.
                    boolean strikeNow = strike;
                    popperDataEntry.setStrike(strikeNow);
                    if (strikeNow) {
                        strike = false;
                    }

                    // Check if data rate related info is fresh
                    if (timeOfLastVideoRateSample != 0 &&
                            (System.currentTimeMillis() - timeOfLastVideoRateSample) <= 1200) {
                        // The data is fresh
                        popperDataEntry.setNumFrames(numFrames);
                        popperDataEntry.setDataRateKbps(dataRate);
                    } else {
                        // The data is no longer fresh, assume data drop to zero
                        popperDataEntry.setNumFrames(0);
                        popperDataEntry.setDataRateKbps(0);
                    }

                    // Frame drop statistics
                    popperDataEntry.setTotalFrames(totalFrames);
                    popperDataEntry.setTotalLostFrames(totalLostFrames);

                    try {
                        if (isFirstData) {
                            // Only the first entry of a file opens the "data" array. isFirstData
                            // is reset for each new file, so every file gets exactly one opening
                            // bracket.
                            bw.write("\"data\": [");
                        }
                        else {
                            bw.write(",");
                        }
                        isFirstData = false;
                        popperDataEntry.toJson(bw);
                        bw.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(COMPONENT, "Exception occurred while writing JSON data entry");
                    }

                    // If no more popper device connected, let's close the current JSON file,
                    // and open a new one when a new connection occurs.
                    if (!isPopperConnected) {
                        gotPopperDeviceData = false;
                    }

                    // If we are done writing to current data file, let's close it.
                    // (either we reached max size or popper disconnected)
                    if (!gotPopperDeviceData || currDataFile.length() >= MAX_DATAFILE_SIZE) {
                        try {
                            // This closes the "data" array and the outer object. Without it the
                            // file on disk stays truncated JSON, because the header and entries
                            // were flushed piecemeal.
                            bw.write("]}");
                            bw.flush();
                            bw.close();

                            bw = null;

                            if (debug_enabled) {
                                Log.d(COMPONENT, "Adding new file to DB");
                            }
                            myDB.insertNewFile(currDataFile.getName());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.d(COMPONENT, "Exception occurred while closing JSON file");
                            try {
                                bw.close();
                            } catch (IOException ce) {
                                ce.printStackTrace();
                            }
                            bw = null;
                        }

                        // Break from inner data writing-loop, so we go back to waiting for popper device data
                        break;
                    }

                    // Entry written, go straight back to checking the sensors queue
                    continue;
                }

                try {
                    // Sleep a bit before trying to check sensorsDataQueue again
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    stopMe = true;
                }
            }
        }

        // Thread has been Interrupted, for now we'll just quit. We'll quit cleanly
        Log.d(COMPONENT, "Reporter interrupted.");

        // Close any final file still in progress
        try {
            // bw is set to null whenever a file is finished and registered in the DB, so this only
            // closes a file that is still open. It also means the last partial file is never
            // passed to insertNewFile here. It is only picked up by the directory scan the next
            // time run starts.
            if (bw != null) {
                if (debug_enabled) {
                    Log.d(COMPONENT, "Closing file");
                }
                bw.write("]}");
                bw.flush();
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(COMPONENT, "Exception occurred while closing JSON file");
        }

        shutDown();
    }

    // **** Setters ****
    public void setPopperDevice(byte [] addr, byte hw_ver_major, byte hw_ver_minor,
                                 byte fw_ver_major, byte fw_ver_minor) {

        // Masking with 0xFF reads each version byte as unsigned. For example, byte -1 becomes
        // "255" instead of "-1".
        String hw_version_str = String.valueOf(hw_ver_major & 0xFF) + "." +
                String.valueOf(hw_ver_minor & 0xFF);

        String fw_version_str = String.valueOf(fw_ver_major & 0xFF) + "." +
                String.valueOf(fw_ver_minor & 0xFF);

        String addr_str = PopperInfo.convertMacToString(addr);

        // The device is set before the flags, so a waiting thread that sees gotPopperDeviceData
        // should find popperDevice filled in.
        this.popperDevice = new PopperDevice(hw_version_str, addr_str, fw_version_str);

        gotPopperDeviceData = true;
        isPopperConnected = true;
    }

    /**
     * Disconnecting resets the video counters and marks cached sensor values as not available.
     * Entries written until the file closes then report the markers and zero rates, not stale
     * values.
     */
    public void setPopperDisconnected() {
        isPopperConnected = false;

        // Reset data rate & frame drop info:
        numFrames = 0;
        totalFrames = 0;
        totalLostFrames = 0;
        dataRate = 0;

        // Clear all sensors values
        if (lastSensorsReading != null) {
            lastSensorsReading.setBatteryVoltage(VOLTAGE_SALINITY_NOT_AVAILABLE);
            lastSensorsReading.setCpuTemperature(TEMP_NOT_AVAILABLE);
            lastSensorsReading.setSensorTemperature(TEMP_NOT_AVAILABLE);
            lastSensorsReading.setSalinity(VOLTAGE_SALINITY_NOT_AVAILABLE);
        }
        if (debug_enabled) {
            Log.d(COMPONENT, "Got popper disconnect notification!");
        }
    }

    /**
     * This is called on every exit path of run, including early returns before myDB exists, hence
     * the null check.
     */
    private void shutDown() {
        try {
            if (myDB != null) {
                myDB.close();
            }
        }
        catch (SecurityException e) {
            // Ignore security exceptions while closing the DB
        }
    }


    /*
        PUBLIC METHODS
    */

    public void stopMe() {
        stopMe = true;
    }
    public void setDebugEnabled(boolean status) {
        this.debug_enabled = status;
    }
    public void setReportInterval(long reportInterval) {
        this.reportIntervalMillis = reportInterval;
    }

    public void setAppInfo(PopperAppInfo popperAppInfo) {
        this.appInfo = popperAppInfo;
    }
    public void setVideoParams(VideoParams videoParams) {
        this.appVideoParams = videoParams;
    }
    public void setStrike()
    {
        strike = true;
    }
    public void setMaxDatagramSize(int datagramSize) {
        this.maxDatagramSize = datagramSize;
    }

    /**
     * Each call restarts the 1200 ms freshness window that controls whether numFrames and dataRate
     * are reported.
     */
    public void setVideoRate(int videoRate, int frames, int total, int totalLost) {
        dataRate = videoRate;
        numFrames = frames;
        totalFrames = total;
        totalLostFrames = totalLost;
        timeOfLastVideoRateSample = System.currentTimeMillis();
    }
}
