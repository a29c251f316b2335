/*
 * Pairs a version string with a recording duration in whole minutes; both can be replaced after
 * construction, and neither value is checked here.
 */
package com.pellarel.popperapilib;

/**
 * Class to hold relevant data related to the app querying the API
 */
public class PopperAppInfo
{
    private String appVersion;
    /**
     * An int count of minutes, taken as given, so zero or negative values pass through unchanged.
     */
    private int recordingTimeMinutes;

    public PopperAppInfo(String theVersion, int theRecordingTimeMinutes)
    {
        appVersion = theVersion;
        recordingTimeMinutes = theRecordingTimeMinutes;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getRecordingTimeMinutes() {
        return recordingTimeMinutes;
    }

    public void setRecordingTimeMinutes(int recordingTimeMinutes) {
        this.recordingTimeMinutes = recordingTimeMinutes;
    }
}
