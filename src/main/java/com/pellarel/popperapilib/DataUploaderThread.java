/*
 * Runs a polling loop on a worker thread that moves each locally recorded data file through a
 * three-step backend exchange tracked in PopperDB: obtain an upload URL, PUT the file there, then
 * ask the backend to process it, after which the row and the file are deleted. Each cycle reads
 * all rows, works on only the first, and then either goes straight on or sleeps 60 seconds.
 * Callers set the callback and auth token, then run the Runnable on a thread and end it with
 * stopMe() or an interrupt. A failed step leaves the row's status as it was, so the same step runs
 * again on a later cycle.
 */
package com.pellarel.popperapilib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUploaderThread implements Runnable
{
    private final static String COMPONENT = "DataUploaderThread";

    // The backend host; the system property popper.backend.url points runs and tests elsewhere.
    private static final String BACKEND_HOST = System.getProperty("popper.backend.url", "https://www.backend-service.example");
    private static final String GETUPLOADURL_REQ = BACKEND_HOST + "/_ah/api/users/v1/getuploadurl?filename=";
    private static final String PROCESSFILE_REQ = BACKEND_HOST + "/_ah/api/events/v1/process?filename=";
    private static final String SENDKEYVAL_REQ = BACKEND_HOST + "/_ah/api/internal/v1/userStats?name=numfiles&value=";

    /**
     * Each row's status; every successful step moves a row to the next value, and the step after
     * status 2 deletes the row.
     */
    private static final int FILE_STATUS_NEW = 0;
    private static final int FILE_STATUS_NOT_UPLOADED = 1;
    private static final int FILE_STATUS_UPLOADED_NOT_PROCESSED = 2;

    /**
     * Used separately for the connect, write and read timeouts; no overall call timeout is set.
     */
    private static final int HTTP_TIMEOUT_SECONDS = 40;

    /**
     * In milliseconds, so 60 seconds whenever a cycle ends with sleepNeeded set.
     */
    private static final int MAIN_LOOP_SLEEP_BETWEEN_ITERATIONS = 60000;

    private Context appContext;
    private WifiManager wifi;
    private WifiInfo wifiInfo;

    private boolean debug_enabled;
    private PopperDataCallbacks caller = null;

    // For HTTP handling
    private OkHttpClient client;
    /**
     * These are reused by each step of the loop, and each step builds a fresh request before it
     * sends anything.
     */
    private Request request;
    private RequestBody body;
    private RequestBody bodyFile;
    private Response response;

    /**
     * Added as a Bearer header to the three POST requests, not to the file PUT; it is read when
     * each request is built, so a new token applies from the next request on.
     */
    private String authToken;
    /**
     * Volatile, so a stop from another thread is seen at the next check; the sleep also ends on
     * interrupt.
     */
    private volatile boolean stopMe = false;

    /**
     * Only stores the context; the WiFi manager, database, HTTP client and form body are all
     * created in run(), so nothing touches the system until the thread starts.
     */
    public DataUploaderThread(Context theContext)
    {
        appContext = theContext;
        debug_enabled = false;
    }

    public void setCallback(PopperDataCallbacks callback)
    {
        this.caller = callback;
    }

    @Override
    public void run()
    {
        if(debug_enabled) Log.d(COMPONENT, "Uploader started");

        // Cleared at the start so the same instance can run again after an earlier stop; a
        // stopMe() made before run() begins is overwritten here.
        stopMe = false;

        // Initial checks
        if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED ) )
        {
            Log.d(COMPONENT, "*ERROR* external storage not available. Cannot read data files");
            return;
        }

        // Runtime permission checks apply only from Android 6.0 (M) on. A failed check ends run()
        // at once with no retry, so the thread has to be started again once the permission is
        // granted.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if( appContext.checkSelfPermission( "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
            {
                Log.d(COMPONENT, "*ERROR* NO PERMISSION to access external storage");
                return;
            }

            if( appContext.checkSelfPermission( "android.permission.ACCESS_WIFI_STATE" ) != PackageManager.PERMISSION_GRANTED )
            {
                Log.d(COMPONENT, "*ERROR* NO PERMISSION to get wifi state");
                return;
            }
        }

        wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        // The database stores only bare file names, and each one is joined to this folder.
        String pathToMonitor = Environment.getExternalStorageDirectory() + "/pellarel";

        File folder = new File(pathToMonitor);

        PopperDB db = new PopperDB(appContext);

        // Checked at the top of the next cycle, so the first cycle never sleeps.
        boolean sleepNeeded = false;

        client = new OkHttpClient.Builder()
                .connectTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        // One form body is shared by all three POST requests, which carry their parameters in the
        // URL query string.
        body = new FormBody.Builder()
                .add("bla", "bla")
                .build();

        // The file count is reported once per run. This stays true until a report gets a success
        // code, so a failed report is retried each time a later cycle reaches an entry.
        boolean firstTimeSend = true;

        while( !Thread.interrupted() && !stopMe )
        {
            if( sleepNeeded )
            {
                if(debug_enabled) Log.d(COMPONENT, "Sleep of loop cycle");
                try
                {
                    Thread.sleep(MAIN_LOOP_SLEEP_BETWEEN_ITERATIONS);
                    sleepNeeded = false;
                }
                catch (InterruptedException ee )
                {
                    // We get here upon termination of this thread
                    break;
                }
            }

            // A missing folder ends the cycle before the database is read, so rows wait until the
            // folder appears.
            if (!folder.exists())
            {
                if(debug_enabled) Log.d(COMPONENT, "Data folder does not exist. End current loop cycle");
                sleepNeeded = true;
                continue;
            }

            if(debug_enabled) Log.d(COMPONENT, "Performing database lookup...");

            // Query database
            List<DataFileEntry> files = db.getAllFileEntries();

            // Only the first entry is handled per cycle; the list is queried again on the next cycle
            boolean entryHandled = false;

            for (DataFileEntry file : files)
            {
                if (Thread.interrupted() || stopMe)
                {
                    break;
                }

                // If client connected to Eco-Popper WiFi, no point in wasting any more time here, end current cycle
                // We want to sleep right away!
                if( wifi.isWifiEnabled() )
                {
                    wifiInfo = wifi.getConnectionInfo();

                    // getSSID() wraps a text network name in double quotes, which is why the
                    // prefix starts with a quote. entryHandled stays false on this path, and that
                    // is what leads to the sleep after the loop.
                    if(wifiInfo.getSSID().startsWith("\"Eco-Popper"))
                    {
                        if(debug_enabled) Log.d(COMPONENT, "Connected to Eco-Popper WiFi. End current loop cycle");
                        sleepNeeded = true;
                        break;
                    }
                }

                if( firstTimeSend )
                {
                    // Sends the number of rows read this cycle, including the one about to be
                    // handled; for example, three pending rows send value=3.
                    String keyValRequest = SENDKEYVAL_REQ + files.size();
                    if(debug_enabled) Log.d(COMPONENT, "SEND KEY/VAL request(" + keyValRequest + ")");

                    request = new Request.Builder()
                            .url(keyValRequest)
                            .post(body)
                            .addHeader("content-type", "multipart/form-data")
                            .addHeader("cache-control", "no-cache")
                            .addHeader("Authorization", "Bearer " + authToken)
                            .build();

                    try
                    {
                        response = client.newCall(request).execute();

                        if( debug_enabled ) Log.d(COMPONENT, "Got response code(" + response.code() + ")");

                        // A non-success code keeps firstTimeSend set but does not stop the cycle;
                        // the entry below is still processed.
                        if( !response.isSuccessful() )
                        {
                            if( caller != null )
                            {
                                caller.onAuthTokenExpired();
                            }
                        }
                        else
                        {
                            firstTimeSend = false;
                        }
                        // Closed on both branches because the body is never read here.
                        response.close();
                    }
                    catch (IllegalArgumentException iae)
                    {
                        iae.printStackTrace();
                        Log.d(COMPONENT, "Exception while building SEND KEY/VAL url");
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        Log.d(COMPONENT, "Exception while SENDING KEY/VAL");
                    }
                }

                if( debug_enabled )
                {
                    Log.d(COMPONENT, "File (" + file.getFilename() + ")" +
                            " Upload status (" + file.getUploadStatus() + ")" +
                            " retries (" + file.getRetries() + ")");
                }


                File fileToUpload = new File(pathToMonitor + "/" + file.getFilename());

                // File.length() returns 0 for a missing file, so a missing file and an empty one
                // both drop the row without any request. The next cycle then starts at once with
                // the following row.
                if(fileToUpload.length() <= 0)
                {
                    if( debug_enabled )
                    {
                        Log.d(COMPONENT, "File does not exist. Deleting DB row");
                    }

                    db.deleteFile(file.getFilename());
                    entryHandled = true;
                    break;
                }

                // Each case runs one network step for this entry. A break inside a case's try
                // leaves only the switch, so the entry still counts as handled below. For example,
                // a new row for rec1.json takes three cycles with no sleep when all succeed:
                // status 0 gets a URL and becomes 1, the PUT makes it 2, and the process call
                // deletes both the row and the file.
                switch (file.getUploadStatus())
                {
                    case FILE_STATUS_NEW:
                    {
                        // Strips the extension, e.g. "data.json" becomes "data"; a name without a
                        // dot is used whole.
                        int dot = file.getFilename().lastIndexOf(".");
                        String fileName = dot < 0 ? file.getFilename() : file.getFilename().substring(0, dot);

                        String fullURL = GETUPLOADURL_REQ + fileName;

                        if(debug_enabled)
                        {
                            Log.d(COMPONENT, "STATUS: HANDLING NEW FILE");
                            Log.d(COMPONENT, "Full url request(" + fullURL + ")");
                        }

                        request = new Request.Builder()
                                .url(fullURL)
                                .post(body)
                                .addHeader("content-type", "multipart/form-data")
                                .addHeader("cache-control", "no-cache")
                                .addHeader("Authorization", "Bearer " + authToken)
                                .build();

                        if( debug_enabled ) Log.d(COMPONENT, "Sending upload request for file...");

                        try
                        {
                            response = client.newCall(request).execute();

                            // Any non-success code is reported as an expired token, and the row
                            // keeps status 0, so the same request is sent again after the sleep.
                            if( !response.isSuccessful() )
                            {
                                if( debug_enabled ) Log.d(COMPONENT, "Got response code(" + response.code() + ")");
                                if( caller != null )
                                {
                                    caller.onAuthTokenExpired();
                                }
                                response.close();
                                sleepNeeded = true;
                                break;
                            }

                            // ResponseBody.string() reads the whole body and closes it, so this
                            // path needs no separate close.
                            String responseStr = response.body().string();

                            if( debug_enabled ) Log.d(COMPONENT, "Got response(" + responseStr + ")");

                            JSONObject responseJson = new JSONObject(responseStr);

                            if( debug_enabled ) Log.d(COMPONENT, "Updating DB entry");

                            // Moves the row to status 1 with the backend's file name and upload
                            // URL and resets retries to 0; any '@' in the URL is stored as %40. A
                            // reply that lacks either key throws JSONException and leaves the row
                            // at status 0.
                            db.updateFile(file.getFilename(), FILE_STATUS_NOT_UPLOADED, 0,
                                    responseJson.getString("filename"),
                                    responseJson.getString("url").replaceAll("@", "%40"));
                        }
                        catch (IllegalArgumentException iae)
                        {
                            iae.printStackTrace();
                            Log.d(COMPONENT, "Exception while building request url");
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            Log.d(COMPONENT, "Exception while requesting upload url");
                            sleepNeeded = true;
                        }
                        catch (JSONException je)
                        {
                            // This could happen if the BE changes json format
                            je.printStackTrace();
                            Log.d(COMPONENT, "Exception while parsing upload url response");
                            sleepNeeded = true;
                        }

                        break;
                    }

                    case FILE_STATUS_NOT_UPLOADED:
                    {
                        if( debug_enabled ) Log.d(COMPONENT, "STATUS: UPLOADING FILE");

                        // A null media type sends the file with no Content-Type header; OkHttp
                        // reads the file when the call writes the body, not here.
                        bodyFile = RequestBody.create(null,fileToUpload);

                        if( debug_enabled ) Log.d(COMPONENT, "Uploading JSON file, size(" + fileToUpload.length() + ")");

                        // Built inside the try, so a stored URL that is not one is caught below.
                        try
                        {
                            // The PUT goes to the URL stored in step one and sets Content-Length
                            // from the file size.
                            request = new Request.Builder()
                                    .url(file.getBeURL())
                                    .put(bodyFile)
                                    .addHeader("Content-Length", Long.toString(fileToUpload.length()))
                                    .build();

                            response = client.newCall(request).execute();

                            if( !response.isSuccessful() )
                            {
                                // The error body is read first so the debug log can show it.
                                // Throwing sends control into the IOException catch, which sleeps
                                // and keeps the row at status 1.
                                String responseBody = response.body().string();
                                if( debug_enabled )  Log.d(COMPONENT, "Got response code(" + response + ") body(" + responseBody + ")");

                                throw new IOException("Bad code from file upload");
                            }

                            if( debug_enabled )
                            {
                                Log.d(COMPONENT, "Upload done!");
                                Log.d(COMPONENT, "Updating DB entry");
                            }

                            // Status 2 keeps the backend file name, which the next step sends to
                            // the process endpoint.
                            db.updateFile(file.getFilename(), FILE_STATUS_UPLOADED_NOT_PROCESSED, 0,
                                    file.getBeFilename(), file.getBeURL());
                        }
                        catch (IllegalArgumentException iae)
                        {
                            iae.printStackTrace();
                            Log.d(COMPONENT, "Exception while building upload url");
                            sleepNeeded = true;
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            Log.d(COMPONENT, "Exception while uploading file");
                            sleepNeeded = true;
                        }
                        break;
                    }
                    case FILE_STATUS_UPLOADED_NOT_PROCESSED:
                    {
                        if( debug_enabled ) Log.d(COMPONENT, "STATUS: SENDING FINAL NOTIFICATION");

                        // Uses the file name the backend returned in the first step, not the local
                        // name.
                        String fullURL = PROCESSFILE_REQ + file.getBeFilename();
                        if( debug_enabled )
                        {
                            Log.d(COMPONENT, "Notifying back-end url(" + fullURL + ")");
                        }

                        request = new Request.Builder()
                                .url(fullURL)
                                .post(body)
                                .addHeader("Authorization", "Bearer " + authToken)
                                .build();

                        try
                        {
                            response = client.newCall(request).execute();

                            // As in the first step, a failure keeps the row at status 2 and
                            // sleeps, so the process request is sent again 60 seconds later.
                            if( !response.isSuccessful() )
                            {
                                if( debug_enabled ) Log.d(COMPONENT, "Got response code(" + response.code() + ")");
                                if( caller != null )
                                {
                                    caller.onAuthTokenExpired();
                                }
                                response.close();
                                sleepNeeded = true;
                                break;
                            }

                            String responseStr;
                            responseStr = response.body().string();

                            if( debug_enabled ) Log.d(COMPONENT,"Got response(" + responseStr + ")");

                            // That's the end of the line, so delete both file/DB entry
                            if(debug_enabled)
                            {
                                Log.d(COMPONENT,"Deleting DB row for file("+file.getFilename()+")");
                            }
                            // The row and the local file are removed only after a success code;
                            // the file is reopened by its name inside the monitored folder.
                            db.deleteFile(file.getFilename());

                            if(debug_enabled )
                            {
                                Log.d(COMPONENT,"Deleting file from storage");
                            }

                            fileToUpload = new File(pathToMonitor + "/" + file.getFilename());
                            fileToUpload.delete();
                        }
                        catch (IllegalArgumentException iae)
                        {
                            iae.printStackTrace();
                            Log.d(COMPONENT, "Exception while building final step url");
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            Log.d(COMPONENT, "Exception while notifying server");
                            sleepNeeded = true;
                        }
                        break;
                    }
                }

                // Also reached when a status matches no case. That leaves the row untouched, and
                // the next cycle starts without a sleep.
                entryHandled = true;
                break;

            }   // for each file stored in db

            if( entryHandled )
            {
                // Go straight to the next cycle; sleep only if a request failed
                continue;
            }

            // Nothing handled in this cycle (no entries, Eco-Popper WiFi or stop request), so wait
            sleepNeeded = true;

        }

        if(debug_enabled) Log.d(COMPONENT, "Terminating...");
    }

    /**
     * Takes effect from the next request built. The thread never refreshes the token itself; it
     * only calls onAuthTokenExpired on non-success replies to its POSTs.
     */
    public void setAuthToken(String token)
    {
        authToken = token;
    }

    /**
     * Switches the verbose Log.d output; error messages are logged either way.
     */
    public void setDebugEnabled(boolean enable)
    {
        debug_enabled = enable;
    }

    /**
     * Only raises the flag, which the loop sees at its next check, so a running HTTP call or the
     * 60-second sleep finishes first.
     */
    public void stopMe()
    {
        stopMe = true;
    }

}   // end class
