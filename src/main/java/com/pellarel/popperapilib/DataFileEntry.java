/*
 * Plain data holder for one row of upload state: the local file name, an upload status code, a
 * retry count, and the file name and URL that the backend returned for that file.
 */
package com.pellarel.popperapilib;

/**
 * Companion object for database access
 */
public class DataFileEntry
{
    private String filename;
    /**
     * DataUploaderThread reads this as 0 for new, 1 for URL obtained but not uploaded, and 2 for
     * uploaded but not processed.
     */
    private int uploadStatus;
    private int retries;
    private String beFilename;
    private String beURL;

    /**
     * Leaves the strings null and the counts zero until the setters fill them.
     */
    public DataFileEntry()
    {
        //Default constructor
    }

    public DataFileEntry(String filename, int uploadStatus, int retries, String beFilename, String beURL)
    {
        this.filename = filename;
        this.uploadStatus = uploadStatus;
        this.retries = retries;
        this.beFilename = beFilename;
        this.beURL = beURL;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public String getBeFilename() {
        return beFilename;
    }

    public void setBeFilename(String beFilename) {
        this.beFilename = beFilename;
    }

    public String getBeURL() {
        return beURL;
    }

    public void setBeURL(String beURL) {
        this.beURL = beURL;
    }
}
