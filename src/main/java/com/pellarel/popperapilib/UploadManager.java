/*
 * Wraps a DataUploaderThread runnable and runs it on its own Thread, passing the auth token, data
 * callback and debug flag through to it. The constructor creates the runnable, the setters
 * configure it, start() launches it and stop() signals and interrupts it.
 */
package com.pellarel.popperapilib;

import android.content.Context;
import android.util.Log;

public class UploadManager {
    private static final String COMPONENT = "UploadManager";

    private Context mainContext;
    private PopperDataCallbacks mDataCallback = null;

    private DataUploaderThread uploaderThread;
    private Thread tUploader = null;


    public UploadManager(Context context)
    {
        mainContext = context;
        uploaderThread = new DataUploaderThread(mainContext);
    }

    public void setAuthToken(String token)
    {
        if(uploaderThread != null)
            uploaderThread.setAuthToken(token);
    }


    /**
     * The callback is kept here as well as forwarded, so start() can check whether one was set.
     */
    public void setDataCallback(PopperDataCallbacks callback)
    {
        mDataCallback = callback;
        if(uploaderThread != null)
            uploaderThread.setCallback(mDataCallback);
    }

    public void setDebugEnabled(boolean enabled)
    {
        if(uploaderThread != null)
            uploaderThread.setDebugEnabled(enabled);
    }


    public void start()
    {
        // A missing callback only logs a warning; the thread is still started.
        if(mDataCallback == null) {
            Log.d(COMPONENT, "*** WARNING *** callback not set!");
        }

        // Each call to start() creates and starts a new Thread around the same runnable.
        tUploader = new Thread(uploaderThread);
        tUploader.start();
    }


    public void stop()
    {
        if(uploaderThread != null) {
            uploaderThread.stopMe();
        }
        if(tUploader != null) {
            tUploader.interrupt();
        }
        // Once this is null, setAuthToken, setDataCallback and setDebugEnabled no longer forward
        // anything.
        uploaderThread = null;
    }
}
