/*
 * Runs one device session by wiring several worker runnables together: a manager, a video handler,
 * a sensors handler, an optional reporter and, for MJPEG video, a decoder. Callbacks and video
 * parameters should be set before start(), which launches only the reporter and the manager
 * thread. It creates the video, sensors and decoder threads without starting them;
 * onPopperConnected starts those. stop signals every runnable except the reporter and interrupts
 * the threads, and destroy ends the reporter. A disconnect runs stop and passes the event to the
 * app's connection callback on the main looper.
 */
package com.pellarel.popperapilib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PopperManager implements PopperConnectionCallbacks {
    private static final String    COMPONENT       = "PopperManager";
    private static final boolean   SIMULATOR_MODE_ENABLED = false;
    /**
     * 25 seconds, passed to the video handler.
     */
    private static final int       POPPER_CONNECTION_TIMEOUT       = (25*1000);
    private static final String    SDK_VERSION     = "2.52";   // SDK VERSION


    private Context  mainContext;
    private PopperConnectionCallbacks  mConnCallback   = null;
    private PopperDataCallbacks        mDataCallback   = null;

    private Thread             tReporter    = null;
    private Thread             tManager     = null;
    private Thread             tVideo       = null;
    private Thread             tSensors     = null;
    private Thread             tDecoder     = null;

    private Queue<Frame>        jpegsQueue;
    /**
     * One queue instance shared by the sensors handler and the reporter.
     */
    private Queue<SensorsData>  sensorsDataQueue = new ConcurrentLinkedQueue<>();

    private PopperVideoHandlerThread videoThread;
    private PopperSensorsHandlerThread sensorsThread;
    private PopperManagerThread managerThread;
    private MjpegDecoderThread  decoder;
    private PopperReporterThread   reporterThread;

    private PopperInfo mPopperInfo = new PopperInfo();

    /**
     * volatile so a value written by a callback on one thread is seen by isPopperConnected on
     * another.
     */
    private volatile boolean isConnected;


    public PopperManager(Context context, InetAddress address, int userToken, boolean enableReporter) {

        this.mainContext = context;
        isConnected = false;

        // When the reporter is disabled, the manager and video handlers receive null in its place.
        if (enableReporter) {
            // reporter needs to be instantiated prior to manager
            reporterThread = new PopperReporterThread ( mainContext, SDK_VERSION, sensorsDataQueue );
            reporterThread.setReportInterval(1000);
        } else {
            reporterThread = null;
        }



        // The manager gets this object and the shared PopperInfo instance, which getPopperInfo
        // later returns.
        managerThread = new PopperManagerThread(mainContext, this, address, userToken, this, mPopperInfo, reporterThread);
        videoThread   = new PopperVideoHandlerThread(4001, POPPER_CONNECTION_TIMEOUT, this, reporterThread);
        sensorsThread = new PopperSensorsHandlerThread(4002, 20000, sensorsDataQueue);
    }



    public PopperInfo getPopperInfo() {
        return mPopperInfo;
    }

    public boolean isPopperConnected() {
        return isConnected;
    }

    public void triggerManualStrike() {
        if (reporterThread != null) reporterThread.setStrike();
    }

    public void setReportInterval(long val) {
        if (reporterThread != null) reporterThread.setReportInterval(val);
    }

    public void sendAppInfo(PopperAppInfo appInfo) {
        if (reporterThread != null) reporterThread.setAppInfo(appInfo);
    }

    /**
     * Applies the same limit to both the manager and the reporter.
     */
    public void setMaxDatagramBytes(int maxDatagramBytes) {
        if (managerThread != null) managerThread.setMaxDatagramBytes(maxDatagramBytes);
        if (reporterThread != null) reporterThread.setMaxDatagramSize(maxDatagramBytes);
    }

    public void setVideoParams(VideoParams videoParams) {
        // A null argument, or a missing manager, leaves every setting unchanged.
        if ((videoParams == null) || (managerThread == null)) return;
        managerThread.setVideoParams(videoParams);
        if (reporterThread != null) {
            reporterThread.setVideoParams(videoParams);
        }

        // A decoder exists only for MJPEG, and start() makes its thread only if it exists then, so
        // this call must come before start() for decoding to run.
        if (videoParams.isFormatIsMJPEG()) {
            // if MJPEG we create a decoder and pass in the Frame queue
            jpegsQueue = new ConcurrentLinkedQueue<>();
            // The new decoder takes the data callback set so far; setDataCallback passes on later ones.
            decoder = new MjpegDecoderThread(jpegsQueue);
            decoder.setCallback(mDataCallback);
            if (videoThread != null)
                videoThread.setMJPEGObjects(jpegsQueue, decoder);
        } else {
            // no decoder thread for non-MJPEG formats
            decoder = null;
            jpegsQueue = null;
        }

        if (videoThread != null) {
            // pass the mjpeg flag to the video receiver so it can handle formats accordingly
            videoThread.setVideoFormatIsMJPEG( videoParams.isFormatIsMJPEG());
        }
    }


    /**
     * The stored copy is what onPopperDisconnected calls later.
     */
    public void setConnectionCallback(PopperConnectionCallbacks callback) {
        this.mConnCallback = callback;
        if (managerThread != null) managerThread.setCallback(callback);
    }


    /**
     * A decoder made later by setVideoParams picks up this stored callback.
     */
    public void setDataCallback(PopperDataCallbacks callback) {
        this.mDataCallback = callback;
        if (decoder != null)        decoder.setCallback(callback);
        if (videoThread != null)    videoThread.setCallback(callback);
        if (sensorsThread != null)  sensorsThread.setCallback(callback);
    }


    /**
     * Has no effect while there is no decoder, whether because the format is not MJPEG or because
     * setVideoParams was not called.
     */
    public void setPerformDecode(boolean val) {
        if (decoder != null) decoder.setDoDecode(val);
    }


    public void setDebugEnabled(boolean value) {
        if (decoder != null)        decoder.setDebugEnabled(value);
        if (videoThread != null)    videoThread.setDebugEnabled(value);
        if (sensorsThread != null)  sensorsThread.setDebugEnabled(value);
        if (reporterThread != null) reporterThread.setDebugEnabled(value);
    }


    /**
     * Missing callbacks only produce a log warning; startup goes ahead.
     */
    public void start() {

        Log.d(COMPONENT, "Popper Engine starting, version " + SDK_VERSION);

        if ((mConnCallback == null) || (mDataCallback == null)) {
            Log.d(COMPONENT, "*** WARNING *** one or more callbacks not set!");
        }

        // The reporter thread is started only on the first call, while tReporter is still null.
        if ((reporterThread != null) && (tReporter == null)) {
            Log.d(COMPONENT, "Starting Reporter thread");
            tReporter = new Thread(reporterThread);
            tReporter.start();
        }

        // Fresh Thread objects are made on each start because a Java Thread can be started only
        // once; only the manager is started here.
        if (decoder != null)        tDecoder   = new Thread(decoder);
        tVideo   = new Thread(videoThread);
        tSensors = new Thread(sensorsThread);
        tManager = new Thread(managerThread);
        tManager.start();
    }

    /**
     * stopMe signals each runnable, and the interrupts wake threads that are blocked; the reporter
     * keeps running.
     */
    public void stop() {

        if (videoThread != null)    videoThread.stopMe();
        if (decoder != null)        decoder.stopMe();
        if (sensorsThread != null)  sensorsThread.stopMe();
        if (managerThread != null)  managerThread.stopMe();

        if (tManager != null)       tManager.interrupt();
        if (tVideo != null)         tVideo.interrupt();
        if (tSensors != null)       tSensors.interrupt();
        if (tDecoder != null)       tDecoder.interrupt();
        isConnected = false;
    }

    /**
     * Nulling the reporter turns triggerManualStrike, setReportInterval, sendAppInfo and the other
     * reporter-guarded calls into no-ops.
     */
    public void destroy() {

        if (reporterThread != null) reporterThread.stopMe();
        if (tReporter != null) tReporter.interrupt();
        reporterThread = null;
    }




    @Override
    public void onPopperConnected() {
        isConnected = true;
        // start() must run first, or tVideo is null; a second connect with no start() between
        // makes Thread.start throw IllegalThreadStateException.
        if ((decoder != null) && (tDecoder != null)) tDecoder.start();
        tVideo.start();
        tSensors.start();
    }

    @Override
    public void onPopperDisconnected() {
        stop();
        isConnected = false;

        if (reporterThread != null) reporterThread.setPopperDisconnected();

        if (mConnCallback != null) {
            // Posts to the main looper, so the app's callback runs on the UI thread and not on the
            // thread that reported the disconnect.
            Handler uiHandler = new Handler(mainContext.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    mConnCallback.onPopperDisconnected();
                }
            });
        }
    }
}
