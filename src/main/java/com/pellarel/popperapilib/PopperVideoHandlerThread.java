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

/**
 * Receives a UDP video stream, reassembles each frame from numbered packets and hands complete
 * frames either to a JPEG queue or to a data callback; tracks frame loss and rates for the
 * reporter.
 */
public class PopperVideoHandlerThread implements Runnable
{
    private static final String COMPONENT = "VideoHandlerThread";

    private PopperReporterThread reporter = null;
    private PopperConnectionCallbacks manager = null;
    private PopperDataCallbacks caller = null;
    private Queue<Frame> jpegsQueue;
    private MjpegDecoderThread decoder;

    private int mPort;
    private boolean debug_enabled;
    private boolean formatIsMJPEG;
    private int video_handler_timeout;
    private byte[] videoMsg;
    private byte[] entireFrame;

    private DatagramSocket videoSoc = null;
    private DatagramPacket videoPacket = null;

    private volatile boolean stopMe = false;

    public PopperVideoHandlerThread(int port, int handler_timeout, PopperConnectionCallbacks managerCallback, PopperReporterThread reporter)
    {
        this.video_handler_timeout = handler_timeout;
        this.manager = managerCallback;
        this.reporter = reporter;
        this.mPort = port;
        this.formatIsMJPEG = true;
        // One datagram is received at a time into this buffer; anything longer than 65536 bytes is
        // truncated by the socket.
        this.videoMsg = new byte[65536]; //enough mem for a fair amount of MTUs
        this.debug_enabled = false;
        // A frame whose payload reaches this size is dropped, since the size check uses >= rather
        // than >.
        this.entireFrame = new byte[400000]; //enough mem for a 400kB jpeg frame
    }

    /**
     * Must be called before run() while MJPEG output is on, because run() clears and fills this
     * queue without a null check.
     */
    public void setMJPEGObjects(Queue<Frame> queue, MjpegDecoderThread decoder)
    {
        this.jpegsQueue = queue;
        this.decoder = decoder;
    }

    public void setCallback(PopperDataCallbacks callback) {
        this.caller = callback;
    }

    @Override
    public void run()
    {
        //called once when thread is started
        this.stopMe = false;

        if (this.formatIsMJPEG)
        {
            // Frames left over from an earlier run would otherwise be decoded out of order with
            // the new stream; each goes back to the decoder's pool.
            Frame f;
            while ((f = this.jpegsQueue.poll()) != null)
            {
                f.setBufferActualBytes(0);
                f.setBufferInUse(false);
            }
        }

        if (this.debug_enabled)
            Log.d(COMPONENT, "Init video UDP socket, set port(" + this.mPort + ") timeout(" + this.video_handler_timeout + ")");

        try
        {
            // stopMe() closes the socket, so each run() binds the port afresh.
            if (null == this.videoSoc || this.videoSoc.isClosed())
            {
                //initialize video UDP socket if not initialized already
                this.videoSoc = new DatagramSocket(this.mPort);
                this.videoSoc.setReuseAddress(true);
                // The 5 s receive timeout only paces the disconnect check; the real limit is
                // video_handler_timeout, counted from the first timeout after data stopped. For
                // example, with a 12000 ms limit the disconnect comes on the timeout at roughly 17
                // s of silence.
                this.videoSoc.setSoTimeout(5000);
                this.videoPacket = new DatagramPacket(this.videoMsg, this.videoMsg.length);
            }
        }
        catch (SocketException e)
        {
            // If binding fails, videoSoc stays null and the loop below reports a disconnect and
            // returns.
            this.videoSoc = null;
            e.getStackTrace();
            Log.d(COMPONENT, "*ERROR* Exception while initializing video UDP socket", e);
        }

        long mjpegCheckTime = 0;
        long timeoutStarted;
        long rate_checkPoint = System.currentTimeMillis();
        boolean keepAlive = true;
        boolean frameArrived;
        boolean frameError;
        boolean queue_stall = false;
        int frameRate = 0;
        long dataRate = 0;
        int frameLossCnt = 0;
        int queue_check_state = 0;
        int prev_frameNum = 0;
        int frameNum = 0;
        int first_frameNum = 0;
        byte prev_packetNum = 0;
        byte currPacket;
        byte totalPackets;
        int currFrameLength;
        boolean queue_holdoff = false;

        while (!Thread.interrupted() && !this.stopMe && keepAlive)
        {
            try
            {
                //************************ KICKOFF RECEIVE LOOP *********************************

                if (null == this.videoSoc)
                {
                    Log.d(COMPONENT, "*ERROR* UDP socket not initialized properly. Aborting");

                    if (null != this.manager)
                        this.manager.onPopperDisconnected();

                    return;
                }

                frameArrived = false;
                frameError = false; //set when a packet of the current frame was lost or the frame is too big
                currFrameLength = 0;
                timeoutStarted = 0;

                while (!frameArrived)
                {
                    if (Thread.interrupted() || this.stopMe)
                        return;

                    //************** AT THIS POINT, SOCKET MUST BE INITIALIZED ************************
                    try
                    {
                        this.videoSoc.receive(this.videoPacket); //blocks until data arrives or the socket times out
                        // Any datagram at all, even one later rejected, resets the silence timer.
                        timeoutStarted = 0; //reset timeout if got data
                    }
                    catch (SocketTimeoutException e)
                    {
                        Log.d(COMPONENT, "*ERROR* UDP timeout occurred");

                        if (timeoutStarted != 0)
                        {
                            if ((System.currentTimeMillis() - timeoutStarted) >= this.video_handler_timeout)
                            {
                                Log.d(COMPONENT, "*ERROR* Specified timeout passed! Raise DISCONNECTED event and quit");
                                if (null != this.manager)
                                    this.manager.onPopperDisconnected();
                                return;
                            }
                        }
                        else
                            timeoutStarted = System.currentTimeMillis(); //start counting timeout
                        continue;
                    }

                    //UDP has arrived. Parse header info
                    int len = this.videoPacket.getLength();
                    if (this.debug_enabled)
                        Log.d(COMPONENT, "Got datagram, length(" + len + ")");

                    //each udp packet starts with a 6-byte header -- strip the header
                    if (len < 6)
                    {
                        Log.d(COMPONENT, "**ERROR: Datagram shorter than header(" + len + "). Skip packet**");
                        continue;
                    }
                    // From here on, len counts only payload bytes.
                    len -= 6;

                    //count bytes read for bit rate calculations
                    dataRate += len;

                    //*****************************************************************************
                    //<1st byte> = index of this packet within a single picture (starts at one)
                    //<2nd byte> = num packets in a single picture
                    //<3rd to 6th byte> = network ordered frame number
                    //<7th to (length of udp packet) bytes> = payload
                    //*****************************************************************************
                    currPacket = this.videoMsg[0];
                    // Bytes are signed, so a packet index or count of 128 or more reads as
                    // negative and fails the header check below. This limits a frame to 127
                    // packets.
                    totalPackets = this.videoMsg[1];
                    frameNum =  ((((this.videoMsg[2] & 0xff) << 24) |
                            ((this.videoMsg[3] & 0xff) << 16) |
                            ((this.videoMsg[4] & 0xff) << 8) |
                            (this.videoMsg[5] & 0xff)));

                    // Zero is rejected as a frame number below, so 0 safely means "not yet seen".
                    if (first_frameNum == 0)
                    {
                        first_frameNum = frameNum;
                    }

                    if (this.debug_enabled)
                        Log.d(COMPONENT, "currPacket#(" + currPacket + ") total(" + totalPackets + ") currFrame#(" + frameNum + ")");

                    // A frame number with the top bit set is negative after the shift, so it is
                    // treated as an invalid header.
                    if ((currPacket > 0) && (totalPackets > 0) && (frameNum > 0) && (currPacket <= totalPackets))
                    {
                        // Once a frame is marked broken, all of its later packets are ignored
                        // until a new frame number arrives.
                        if (frameError && (frameNum == prev_frameNum))
                        {
                            //the current frame is already broken -- ignore its remaining packets
                            if (this.debug_enabled)
                                Log.d(COMPONENT, "Skipping curr. packet because of previous error in same frame(" + frameNum + ")");

                            prev_packetNum = currPacket;
                            currFrameLength = 0;
                            continue;
                        }

                        //check for packet loss and reset frame length on new incoming frame
                        if (((frameNum != prev_frameNum) && (prev_frameNum != 0)) ||
                                ((currPacket - prev_packetNum) == 1)) //on current frame
                        {
                            //************** PACKET DROP ON ONE OF FOLLOWING CONDITIONS **************
                            //1. new frame does not start with packet 1
                            //2. packet number within a frame is not the previous one plus one
                            //********************************************************************************

                            if (frameNum != prev_frameNum)
                            {
                                if (currPacket != 1)
                                {
                                    if (this.debug_enabled)
                                        Log.d(COMPONENT, "**ERROR: First packet num not 1. prvframe(" + prev_frameNum + ") curframe(" + frameNum + ") seq(" + currPacket + ")");

                                    //first packet is missing! Drop current frame
                                    frameLossCnt++;
                                    prev_frameNum = frameNum;
                                    currFrameLength = 0;
                                    frameError = true;
                                    continue;
                                }

                                // A new frame starting at packet 1 discards any half-built
                                // previous frame, which has already lost its tail.
                                currFrameLength = 0;
                            }

                            if (frameNum != prev_frameNum)
                            {
                                //********************* POSSIBLE FRAME DROP. LOGGING *****************
                                //a gap in frame numbers means the frames in between were lost.
                                //no loss is counted before the first frame was seen.

                                int delta = frameNum - prev_frameNum;
                                if ((delta > 1) && (prev_frameNum != 0))
                                {
                                    delta--; //exclude current frame, do not retroactively drop arrived frames!
                                    frameLossCnt += delta;
                                    if (this.debug_enabled)
                                        Log.d(COMPONENT, "**ERROR: POSSIBLE FRAME LOSS! prvframe(" + prev_frameNum + ") curframe(" + frameNum + ")");
                                }
                            }

                            //pick up current frame arriving, save data
                            currFrameLength += len;
                            // The check comes before the copy so arraycopy can never write past
                            // entireFrame.
                            if (currFrameLength >= this.entireFrame.length)
                            {
                                if (this.debug_enabled)
                                    Log.d(COMPONENT, "**ERROR: Frame(" + frameNum + ") exceeds max size(" + currFrameLength + "). Skipping frame");

                                prev_frameNum = frameNum;
                                prev_packetNum = currPacket;
                                currFrameLength = 0;
                                frameError = true;
                                continue;
                            }

                            // Packets are appended in arrival order; the offset is the frame
                            // length before this packet was added.
                            System.arraycopy(this.videoMsg, 6, this.entireFrame, (currFrameLength - len), len);

                            if (currPacket == totalPackets)
                            {
                                //********* LAST PACKET OF FRAME. SO FRAME COMPLETE **************
                                frameArrived = true; //close packet loop
                                prev_frameNum = frameNum;
                                // Resetting to 0 lets the next frame's packet 1 pass the delta
                                // check.
                                prev_packetNum = 0;
                            }
                            else
                            {
                                prev_frameNum = frameNum;
                                prev_packetNum = currPacket;
                                frameError = false;
                            }
                        }
                        //************ END DROP DETECTION LOCK *****************************
                        else
                        {
                            //********************* PACKET DROP OCCURRED WITHING THIS FRAME******************
                            if (this.debug_enabled)
                                Log.d(COMPONENT, "***ERROR: PACKET DROP OCCURRED WITHIN FRAME(" + frameNum + ")*** (" + currPacket + "," + prev_packetNum + ")");

                            frameLossCnt++;
                            prev_frameNum = frameNum; //update last seen frame

                            currFrameLength = 0; //reset frame length
                            frameError = true; //wait on network for next valid frame
                        }
                    }
                    else
                    {
                        //************** INVALID HEADER -- NOT COUNTED AS DATA LOSS ***********
                        Log.d(COMPONENT, "**ERROR: One or more field values are invalid. Skip packet**");
                        Log.d(COMPONENT, "currPacket#(" + currPacket + ") total(" + totalPackets + ") currFrame#(" + frameNum + ")");

                        timeoutStarted = 0;
                    }
                }
                //************************* BUILD FRAME ********************************************************

                //************************* DATA RATE & FRAMERATE *******************************************
                //count this frame if no bail
                if (this.stopMe)
                    return;
                // Only fully assembled frames are counted; dropped frames are excluded from the
                // frame rate.
                ++frameRate;

                //rate measure logic
                if ((System.currentTimeMillis() - rate_checkPoint) >= 1000)
                {
                    // The expected count is cumulative since the first frame of this run, while
                    // frameRate and dataRate cover only the last window.
                    int expected = frameNum - first_frameNum + 1;
                    if (null != this.reporter)
                        this.reporter.setVideoRate((int) ((dataRate * 8) / 1000), frameRate, expected, frameLossCnt);

                    double loss = (double) frameLossCnt / (double) expected;
                    loss *= 100;
                    loss = round(loss, 1);
                    if (this.debug_enabled)
                        Log.d(COMPONENT, "FRAME LOSS (" + frameLossCnt + " out of " + expected + ", " + loss + "%)");

                    rate_checkPoint = System.currentTimeMillis();
                    if (this.debug_enabled)
                        Log.d(COMPONENT, "RECEIVED " + frameRate + " FRAMES IN LAST SECOND");

                    if (this.debug_enabled)
                        Log.d(COMPONENT, "DATA RATE: " + ((dataRate * 8) / 1000) + " kbps");

                    dataRate = 0;
                    frameRate = 0;
                }

                //********* DECIDE HOW TO LET THIS FRAME OUT **************************
                if (this.formatIsMJPEG)
                {
                    //************* MJPEG OUTPUT HANDLE -- ADD NEW JPEG TO THE QUEUE **********************

                    //drain queue if it backs up (slow consumer).
                    //three overflows within 30 seconds mark the queue as stalled, after which
                    //only every other frame is queued
                    if (jpegsQueue.size() > 7)
                    {
                        // State 0 starts a 30 s window; state 1 counts overflows; state 2 with a
                        // third overflow inside the window sets a stall that is never cleared
                        // during this run.
                        if (queue_check_state == 0)
                        {
                            mjpegCheckTime = System.currentTimeMillis();
                            queue_check_state = 1;
                        }
                        else if (queue_check_state == 2)
                        {
                            if ((System.currentTimeMillis() - mjpegCheckTime) <= 30000)
                                queue_stall = true;

                            queue_check_state = 0;
                        }
                        else
                        {
                            if ((System.currentTimeMillis() - mjpegCheckTime) >= 30000)
                            {
                                mjpegCheckTime = System.currentTimeMillis();
                                queue_check_state = 1;
                            }
                            else
                            {
                                queue_check_state++;
                            }
                        }

                        while (!jpegsQueue.isEmpty())
                        {
                            Frame f = jpegsQueue.poll();
                            if (f != null)
                            {
                                f.setBufferActualBytes(0);
                                f.setBufferInUse(false);
                            }
                        }
                    }

                    // Once stalled, every other frame is skipped, which halves the queued rate.
                    if (queue_stall)
                        queue_holdoff = !queue_holdoff;

                    if (!queue_holdoff)
                    {
                        // Frames come from the decoder's pool; if none is free, this frame is lost
                        // but not counted in frameLossCnt.
                        Frame f = decoder.acquireFrame();
                        if (f != null)
                        {
                            byte[] b = f.getBuffer();
                            // The copy assumes the pool buffer holds at least currFrameLength
                            // bytes, which can be up to just under 400000.
                            System.arraycopy(this.entireFrame, 0, b, 0, currFrameLength);
                            f.setBufferActualBytes(currFrameLength);
                            f.setFrameNumber(frameNum);

                            if (this.debug_enabled)
                                Log.d(COMPONENT, "Adding JPEG to queue, full size(" + currFrameLength + ")");

                            jpegsQueue.add(f);
                        }
                        else
                        {
                            Log.d(COMPONENT, "*ERROR* No available frame from decoder. Dropping current frame");
                        }
                    }
                }
                else
                {
                    //***************** HAND RAW FRAME DATA TO THE CALLBACK FOR OTHER OUTPUT HANDLING ******
                    if (null != this.caller)
                        this.caller.onFrameArrived(true, null, this.entireFrame, currFrameLength, frameNum);
                }
            }
            catch (IOException e)
            {
                e.getStackTrace();
                Log.d(COMPONENT, "*ERROR* IO Exception while reading UDP packet", e);
            }
        }
    }

    public void setDebugEnabled(boolean enable)
    {
        this.debug_enabled = enable;
    }

    public void setVideoFormatIsMJPEG(boolean bMJPEG)
    {
        this.formatIsMJPEG = bMJPEG;
    }

    public void stopMe()
    {
        // Checked between packets; closing the socket wakes a blocked receive and frees the port.
        this.stopMe = true;
        if (this.videoSoc != null) this.videoSoc.close();
    }


    /**
     * BigDecimal(double) takes the exact binary value, so a number such as 2.25 rounds up as
     * expected, but values whose binary form sits just below .x5 round down.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
}
