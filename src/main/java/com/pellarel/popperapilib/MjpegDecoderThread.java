/*
 * Decodes JPEG frames taken from a shared queue on a worker thread and passes each to a callback,
 * either as decoded pixels plus the JPEG bytes or as the JPEG bytes alone. Frames come from a
 * fixed pool: acquireFrame() marks a free slot busy for the code that fills and queues it, and
 * run() frees the slot once the callback returns. The decompressor is created when run() starts
 * and closed after the loop ends.
 */
package com.pellarel.popperapilib;

import android.util.Log;

import java.util.Queue;

import org.libjpegturbo.turbojpeg.TJDecompressor;

public class MjpegDecoderThread implements Runnable
{
    private final static String COMPONENT = "MjpegDecoderThread";

    private boolean debug_enabled;

    private Queue<Frame> jpegsQueue;
    private volatile boolean stopMe;
    private PopperDataCallbacks caller = null;
    private boolean do_decode;

    private TJDecompressor tjd;
    /**
     * One int per pixel of a 1280x720 image. Every callback receives this same array, and the next
     * decode overwrites it.
     */
    private int[] pixels;

    private Frame[] framesPool;

    public MjpegDecoderThread(Queue<Frame> theQueue)
    {
        stopMe = false;
        jpegsQueue = theQueue;

        do_decode = true;
        debug_enabled = false;

        pixels = new int[1280*720];

        // Pool of 10 reusable JPEG buffers, 400000 bytes each
        framesPool = new Frame[10];

        for( int i = 0; i < framesPool.length; i++ )
        {
            framesPool[i] = new Frame(i,400000);
        }
    }

    public void setCallback(PopperDataCallbacks callback)
    {
        this.caller = callback;
    }

    @Override
    public void run()
    {
        stopMe = false;
        do_decode = true;

        // Frees every slot at the start, so slots still marked busy when an earlier run stopped
        // can be acquired again.
        for (Frame frame : framesPool)
        {
            frame.setBufferInUse(false);
        }

        try
        {
            // If loading fails the loop still runs; decoding a frame then throws inside the
            // per-frame catch, which frees that slot.
            tjd = new TJDecompressor();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Log.d(COMPONENT, "*ERROR* Exception occurred while loading libjpeg-turbo");
        }

        while( !Thread.interrupted() && !stopMe )
        {
            Frame frame = null;
            try
            {
                // An empty queue loops straight back with no wait, so the thread keeps polling
                // until a frame or a stop arrives.
                if (jpegsQueue.isEmpty())
                {
                    continue;
                }

                if( jpegsQueue.size() > 5 && debug_enabled )
                {
                    Log.d(COMPONENT, "*WARNING* JPEG QUEUE SIZE(" + jpegsQueue.size() + ")");
                }

                // poll() returns null on an empty queue, which the check below covers.
                frame = jpegsQueue.poll();

                if( frame == null )
                {
                    Log.d(COMPONENT, "*ERROR* Got null frame from queue. Skip");
                    continue;
                }

                byte[] theJpegBuffer = frame.getBuffer();

                if( theJpegBuffer == null )
                {
                    Log.d(COMPONENT, "*ERROR* Got null JPEG. Skip");
                    continue;
                }

                int frameNumber = frame.getFrameNumber();

                // Checked for each frame, so setDoDecode() switches modes from the next frame on.
                if( do_decode )
                {
                    // Only the first getBufferActualBytes() bytes are the JPEG; the rest of the
                    // 400000-byte array may hold older data.
                    tjd.setJPEGImage(theJpegBuffer, frame.getBufferActualBytes());

                    long beforeMillis = System.currentTimeMillis();

                    tjd.decompress(pixels, 0, 0, 0, 0, 0, 8, 0);

                    long afterMillis = System.currentTimeMillis();

                    if( debug_enabled )
                    {
                        Log.d(COMPONENT, "DECODE(" + (afterMillis - beforeMillis) + " ms) JPEG(" + frame.getBufferActualBytes() + " bytes)");
                    }

                    long elapsed = afterMillis - beforeMillis;

                    if( elapsed > 25 && debug_enabled )
                    {
                        Log.d(COMPONENT, "*WARNING* decode took " + elapsed + " ms, jpeg size(" + frame.getBufferActualBytes() + ") frame(" + frameNumber + ")");
                    }

                    if( caller != null )
                    {
                        // Callback with array and JPG decoded
                        caller.onFrameArrived(false,pixels, theJpegBuffer, frame.getBufferActualBytes(), frameNumber);
                    }
                }
                else
                {
                    // Callback with JPG
                    if( caller != null )
                    {
                        caller.onFrameArrived(false,null, theJpegBuffer, frame.getBufferActualBytes(), frameNumber);
                    }
                }

                // Cleanup frame handled now
                frame.setBufferActualBytes(0);
                // Frees the slot only after the callback returns, so the JPEG buffer is valid
                // during the callback; on an exception the catch below frees it.
                frame.setBufferInUse(false);
            }
            catch (Exception e)
            {
                e.getStackTrace();

                Log.d(COMPONENT, "*ERROR* Exception while handling JPEG frame", e);
                // frame is assigned before the decode and the callback, so a slot taken from the
                // queue is freed here even when either of them throws.
                if (frame != null)
                {
                    frame.setBufferActualBytes(0);
                    frame.setBufferInUse(false);
                }
            }

        } // while loop

        try
        {
            tjd.close();
        }
        catch (Exception e)
        {
            Log.d(COMPONENT,"*ERROR* Exception while closing TJDecompressor", e);
        }
    }

    // Decoding flag
    public void setDoDecode(boolean doDecode)
    {
        do_decode = doDecode;
    }

    // Debug mode
    public void setDebugEnabled(boolean debugEnabled)
    {
        debug_enabled = debugEnabled;
    }

    public void stopMe()
    {
        stopMe = true;
    }

    /**
     * Scans from slot 0 and takes the first free one, so low indices are reused first. Returns
     * null when all ten slots are busy, and the slot stays busy until run() frees it.
     */
    public Frame acquireFrame()
    {
        Frame theFrame = null;

        for( int i = 0; i < framesPool.length; i++ )
        {
            if( framesPool[i].isBufferInUse() == false )
            {
                framesPool[i].setBufferInUse(true);
                theFrame = framesPool[i];
                break;
            }
        }

        return theFrame;
    }
}
