/*
 * Runs as a background task that opens a TCP session to a Popper device on port 4000 and sends a
 * connect request carrying the user token. It reads back a device-info reply and an ACK, then
 * sends one data-control message with the video settings. Each stage retries up to three times. On
 * failure it closes the socket, posts onPopperDisconnected to the caller on the main looper and
 * stops the manager. After success it notifies both callbacks, then every 10 seconds opens a fresh
 * connection, sends a keepalive and closes it, until stopMe() or an interrupt; sock, in, out,
 * connected and newKeepalive are fields shared by these steps.
 */
package com.pellarel.popperapilib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PopperManagerThread implements Runnable {

    private static final String COMPONENT = "ManagerThread"; // Component name
    /**
     * Values of the first response byte: 1 marks an ACK reply and 4 marks the device-info reply.
     */
    private static final int RESPONSE_ID_GENERAL_ACK = 1;
    private static final int RESPONSE_ID_INFO = 4;
    private static final int POPPER_TCP_PORT = 4000;
    /**
     * Milliseconds the keepalive loop in run waits between keepalives.
     */
    private static final int KEEPALIVE_INTERVAL = 10000;
    /**
     * Applied with setSoTimeout, so a blocked read throws after 3000 ms; the connect timeout below
     * also sets the minimum spacing between connect retries.
     */
    private static final int TCP_RECEIVE_TIMEOUT_MILLIS = 3000;
    private static final int TCP_SOCKET_TIMEOUT_MILLIS = 3000;

    /**
     * caller is notified through a Handler on the main looper, while managerCallback is called
     * directly on this thread and only on success.
     */
    private PopperConnectionCallbacks caller = null; // Callback to other classes
    private PopperConnectionCallbacks managerCallback = null; // Callback to the manager
    private PopperManager popperManager = null; // Reference to the running manager
    private PopperReporterThread reporter = null; // Reference to running reporter

    private Socket sock; // Connection socket
    private OutputStream out;
    private InputStream in;
    private boolean connected;
    private InetAddress ipaddr;
    private Context appContext;
    private int userToken;

    /**
     * Reused buffers; response_msg takes up to 100 bytes per read, and bytes from an earlier,
     * longer reply stay in it when a later reply is shorter.
     */
    private byte[] conn_req = new byte[7];
    private byte[] keepalive_msg = new byte[2];
    private byte[] response_msg = new byte[100];
    private byte[] macAddress = new byte[6];

    /**
     * Set from byte 10 of the info reply (3 or more); it picks the keepalive format and whether
     * run skips its one-second pause.
     */
    private boolean newKeepalive;
    /**
     * Set when byte 10 of the info reply is 4 or more; it adds the two datagram-size bytes to the
     * data-control message.
     */
    private boolean supportDynamicSegmentation;

    /**
     * Video settings written into the data-control message; by default MJPEG is on and the other
     * settings are zero.
     */
    private boolean videoFormatMJPEG = true;
    private byte videoGOPSize = 0;
    private int videoBitrate = 0;
    private byte videoQuantParam = 0;
    private byte videoIDRInterval = 0;
    private int maxDatagramBytes = 50000; // Max bytes per datagram

    private PopperInfo mPopperInfo;

    /**
     * volatile so a stopMe() call from another thread is seen by the loops in run.
     */
    private volatile boolean stopMe = false;

    /**
     * Class constructor. Stores the references for later use
     *
     * @param managerCallback The callback to the manager
     */
    public PopperManagerThread(
            final Context appContext, final PopperManager popperManager,
            final InetAddress ipaddr, final int userToken,
            final PopperConnectionCallbacks managerCallback, final PopperInfo mPopperInfo,
            final PopperReporterThread reporter)
    {
        this.appContext = appContext;
        this.popperManager = popperManager;
        this.reporter = reporter;
        this.ipaddr = ipaddr;
        this.userToken = userToken;
        this.managerCallback = managerCallback;
        this.mPopperInfo = mPopperInfo;
    }

    /**
     * Method to set the callback to this class
     *
     * @param caller The callback informed of connection changes
     */
    public void setCallback(final PopperConnectionCallbacks caller){

        this.caller = caller;
    }

    /**
     * Thread. Sends connect to Popper and keepalive messages with token_id to Popper every 10sec
     */
    @Override
    public void run() {
        // Resets per-run state, so connected starts false and the connect loop in
        // sendConnectToPopper runs.
        connected = false;
        sock = null;
        out = null;
        in = null;
        stopMe = false;

        if(!initPopperConnection()) {

            closeTCP();
            // If there's a caller, inform it that the connection failed
            if(caller != null) {
                // Posting to the main looper makes the caller's callback run on the application's
                // main thread rather than on this one.
                final Handler mHandler = new Handler(appContext.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        caller.onPopperDisconnected();
                    }
                });
            }
            if(popperManager != null) {
                popperManager.stop();
            }
            return;
        }

        // Sends the connect request over the socket just opened; that socket is closed before
        // returning on failure.
        if(!sendConnectToPopper(userToken)) {
            closeTCP();
            // If there's a caller, inform it that the connection failed
            if(caller != null) {
                final Handler mHandler = new Handler(appContext.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        caller.onPopperDisconnected();
                    }
                });
            }
            if(popperManager != null) {
                popperManager.stop();
            }
            return;
        }

        // Small delay - 1 sec
        if(!newKeepalive) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        boolean dataControlResult = sendDataControl();

        // The setup socket is closed whatever the data-control result; each keepalive afterwards
        // uses its own connection.
        closeTCP();

        if(!dataControlResult) {
            // If there's a caller, inform it that the connection failed
            if(caller != null) {
                final Handler mHandler = new Handler(appContext.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        caller.onPopperDisconnected();
                    }
                });
            }
            if(popperManager != null) {
                popperManager.stop();
            }
            return;
        } else {
            if (managerCallback != null) {
                // Runs synchronously here, before the caller's posted onPopperConnected runs on
                // the main thread.
                managerCallback.onPopperConnected();
            }
            // If there's a caller, inform it that we connected successfully
            if (caller != null) {
                final Handler mHandler = new Handler(appContext.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        caller.onPopperConnected();
                    }
                });
            }
        }

        long startTime;
        while(!stopMe && !Thread.interrupted()){

            startTime = System.currentTimeMillis();

            // Busy-waits with yield for up to 10000 ms, checking stopMe and the interrupt flag on
            // each pass so a stop ends the wait early.
            while (!stopMe && !Thread.currentThread().isInterrupted() && (System.currentTimeMillis() - startTime < KEEPALIVE_INTERVAL) ) {
                Thread.yield();
            }

            // The wait loop only reads the interrupt flag; Thread.interrupted here clears it and
            // ends the loop.
            if (stopMe || Thread.interrupted()) {
                break;
            }

            // If all three connect attempts fail, this cycle sends nothing and the next cycle
            // tries again; the keepalive result is not used.
            if(initPopperConnection()) {
                sendKeepalive(userToken);

                closeTCP();
            }
        }

        closeTCP();
    }

    /**
     * Closing the socket also closes its input stream, so in is not closed separately.
     */
    private void closeTCP() {
        try {
            if(out != null) {
                out.close();
            }
            if(sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            Log.d(COMPONENT,"Error/Timeout while closing TCP socket");
        }
    }

    /**
     * Makes up to three attempts, each with a new socket. For example, if a connect fails after
     * 500 ms the method sleeps 2500 ms, so attempts start at least 3000 ms apart and three
     * failures take about 9 s.
     */
    private boolean initPopperConnection() {
        boolean successfullyConnected = false;
        int tries = 3;
        long startTimeInMs = System.currentTimeMillis();

        // isInterrupted leaves the flag set; an interrupted sleep re-sets it, which ends this loop
        // and lets run see it.
        while(!successfullyConnected && !Thread.currentThread().isInterrupted() && (tries > 0)) {
            try {
                sock = new Socket();
                sock.bind(null);
                // Set timeout in ms and max tries
                startTimeInMs = System.currentTimeMillis();
                // Binding to null picks an ephemeral local port before connecting.
                sock.connect((new InetSocketAddress(ipaddr, POPPER_TCP_PORT)), TCP_SOCKET_TIMEOUT_MILLIS);
                sock.setSoTimeout(TCP_RECEIVE_TIMEOUT_MILLIS); // set the socket timeout for reading calls
                out = sock.getOutputStream();
                in = sock.getInputStream();
                successfullyConnected = true;
            } catch (IOException e) {
                Log.d(COMPONENT, "Error/Timeout while connecting to TCP socket. Retrying...");
                tries--;

                // Wait out the rest of the timeout if the total connect + IOException is
                // less than the time out...
                long timeToConnect = System.currentTimeMillis() - startTimeInMs;
                if (timeToConnect < TCP_SOCKET_TIMEOUT_MILLIS) {
                    try {
                        Thread.sleep(TCP_SOCKET_TIMEOUT_MILLIS - timeToConnect);
                    } catch (InterruptedException ie1) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        return successfullyConnected;
    }

    /**
     * Send Keep-alive message to assigned Popper over TCP
     * @param token_id The token that identifies the particular Popper
     */
    private boolean sendKeepalive(int token_id) {
        boolean gotMessageBack = false;

        try {
            // Devices reporting version 3 or more get a two-byte message (id 8, payload length 0),
            // and no reply is read.
            if(newKeepalive) {
                keepalive_msg[0] = (byte) 0x08;
                keepalive_msg[1] = (byte) 0x00;
                out.write(keepalive_msg, 0, keepalive_msg.length);
                out.flush();
                gotMessageBack = true;
            } else {
                // Send the connect request with the user token...
                conn_req[0] = 0x00; /**< Connect Request */
                conn_req[1] = (byte) 0x05;
                // The token is written big-endian: token 0x01020304 gives bytes 01 02 03 04 at
                // positions 2 to 5.
                conn_req[2] = (byte) ((token_id >> 24) & 0xff);
                conn_req[3] = (byte) ((token_id >> 16) & 0xff);
                conn_req[4] = (byte) ((token_id >> 8) & 0xff);
                conn_req[5] = (byte) (token_id & 0xff);
                conn_req[6] = 0x01; // Protocol version 1

                // Write the message and attempt to read the response!
                out.write(conn_req, 0, conn_req.length);
                out.flush();

                // Retrieve information from Popper
                in.read(response_msg); // Receive info
                in.read(response_msg); // Receive ACK
                // Verify ACK - do nothing yet
                if (response_msg[0] == RESPONSE_ID_GENERAL_ACK) {
                    switch (response_msg[4]) {
                        case 0x00:
                            break;
                        case 0x01:
                            Log.d(COMPONENT, "ACK: FAIL");
                            break;
                        case 0x02:
                            Log.d(COMPONENT, "ACK: CONNECTION_REFUSED!");
                            break;
                        default:
                            Log.d(COMPONENT, "ACK: (" + response_msg[4] + ")");
                            break;
                    }
                }
                gotMessageBack = true;
            }
        } catch (IOException e) {
            Log.d(COMPONENT, "Error/Timeout while sending KEEPALIVE");
        }

        return gotMessageBack;
    }

    /**
     * Send connect request to Popper with userToken over TCP
     * @param token_id The identification token
     */
    private boolean sendConnectToPopper(int token_id) {
        // Same seven-byte layout as the older keepalive: id 0, payload length 5, the token, then
        // version 1.
        conn_req[0] = 0x00; /**< Connect Request */
        conn_req[1] = (byte) 0x05;
        conn_req[2] = (byte) ((token_id >> 24) & 0xff);
        conn_req[3] = (byte) ((token_id >> 16) & 0xff);
        conn_req[4] = (byte) ((token_id >> 8) & 0xff);
        conn_req[5] = (byte) (token_id & 0xff);
        conn_req[6] = (byte) 0x01; /** Set protocol version as 1 */

        int tries = 3;
        // The connected field ends the loop after one success; Thread.interrupted clears the
        // interrupt flag when it reads it.
        while(!connected && !Thread.interrupted() && (tries > 0)) {

            try {
                out.write(conn_req, 0, conn_req.length);
                out.flush();

                // Each message is expected in a single read of up to 100 bytes; a return of -1
                // means the peer closed the stream and is treated as a failed attempt.
                if (in.read(response_msg) < 0) throw new IOException("Popper closed the connection"); // Receive info

                // If the first reply is not an info reply, newKeepalive and
                // supportDynamicSegmentation keep their current values, which start false.
                if(response_msg[0] == RESPONSE_ID_INFO) {
                    if (mPopperInfo != null) {
                        // The MAC arrives in reverse order, so reply bytes 4 to 9 become
                        // macAddress[5] down to macAddress[0].
                        macAddress[0] = response_msg[9];
                        macAddress[1] = response_msg[8];
                        macAddress[2] = response_msg[7];
                        macAddress[3] = response_msg[6];
                        macAddress[4] = response_msg[5];
                        macAddress[5] = response_msg[4];
                        // Byte 10 is read as unsigned: a value of 3 enables the short keepalive
                        // only, while 4 enables it and dynamic segmentation.
                        if ((0xFF & response_msg[10]) >= 3) {
                            newKeepalive = true;
                        } else {
                            newKeepalive = false;
                        }

                        if ((0xFF & response_msg[10]) >= 4) {
                            supportDynamicSegmentation = true;
                        } else {
                            supportDynamicSegmentation = false;
                        }

                        // The same macAddress array and reply bytes 10 to 13 go to the info object
                        // and to the reporter.
                        mPopperInfo.setPopperInfo(macAddress, response_msg[10], response_msg[11], response_msg[12], response_msg[13]);
                        if (reporter != null) {
                            reporter.setPopperDevice(macAddress, response_msg[10], response_msg[11], response_msg[12], response_msg[13]);
                        }
                    }
                }

                if (in.read(response_msg) < 0) throw new IOException("Popper closed the connection"); // Receive ACK
                // Verify ACK - do nothing yet
                if (response_msg[0] == RESPONSE_ID_GENERAL_ACK) {
                    switch (response_msg[4]) {
                        case 0x00:
                            break;
                        case 0x01:
                            Log.d(COMPONENT, "ACK: FAIL");
                            break;
                        case 0x02:
                            Log.d(COMPONENT, "ACK: CONNECTION_REFUSED!");
                            break;
                        default:
                            Log.d(COMPONENT, "ACK: (" + response_msg[4] + ")");
                            break;
                    }
                }

                // A refused or failed ACK status still counts as connected, since the status is
                // only logged.
                connected = true;
            } catch (IOException e) {
                e.getStackTrace();
                Log.d(COMPONENT, "IO Exception while connecting to TCP socket ", e);
                Log.d(COMPONENT, "Error/Timeout while processing connect request. Retrying...");
                tries--;
            }
        }

        return connected;
    }

    /**
     * Layout is a message id of 1, the payload length, then the payload, so 8 bytes are written
     * without dynamic segmentation and 10 with it.
     */
    private boolean sendDataControl() {
        byte[] dataControlMessage = new byte[20];
        int payloadLength;

        // Needs the session opened by initPopperConnection and a successful connect request,
        // otherwise it returns false without sending.
        if(connected && sock != null && out != null) {

            if(supportDynamicSegmentation) {
                payloadLength = 8;
            } else {
                payloadLength = 6;
            }

            dataControlMessage[0] = 1; // data control message id
            dataControlMessage[1] = (byte) payloadLength;

            if(videoFormatMJPEG) {
                dataControlMessage[2] = (byte) 1; // Enable MJPEG
            } else {
                dataControlMessage[2] = (byte) 0;
            }
            dataControlMessage[3] = videoGOPSize;
            // Only the low 16 bits of the bitrate are sent, low byte first: 50000 (0xC350) is sent
            // as 0x50, 0xC3.
            dataControlMessage[4] = (byte) (videoBitrate & 0xFF);
            dataControlMessage[5] = (byte) ((videoBitrate >>> 8) & 0xFF);
            dataControlMessage[6] = videoQuantParam;
            dataControlMessage[7] = videoIDRInterval;
            if(supportDynamicSegmentation) {
                // Sent the same way: the default 50000 becomes 0x50, 0xC3.
                dataControlMessage[8] = (byte) (maxDatagramBytes & 0xFF);
                dataControlMessage[9] = (byte) ((maxDatagramBytes >>> 8) & 0xFF);
            }

            int tries = 3;
            // Each retry resends the whole message; an interrupt ends the loop and returns false.
            while (!Thread.interrupted() && (tries > 0)) {
                try {
                    out.write(dataControlMessage, 0, payloadLength+2);
                    out.flush();
                    // Any reply counts as acknowledgement; the content is not checked. An
                    // IOException, including the 3000 ms read timeout or a closed connection,
                    // triggers a retry.
                    if (in.read(response_msg) < 0) throw new IOException("Popper closed the connection"); // Receive ACK

                    return true;

                } catch (IOException e) {
                    Log.d(COMPONENT, "Error/Timeout while processing data control. Retrying...");
                    tries--;
                }
            }
        }
        return false;
    }

    /**
     * A null argument keeps the previous values; new values reach the device only if set before
     * run sends the data-control message.
     */
    public void setVideoParams(VideoParams videoParams) {

        if (videoParams != null) {
            videoFormatMJPEG = videoParams.isFormatIsMJPEG();
            videoGOPSize = videoParams.getGOPSize();
            videoBitrate = videoParams.getBitrate();
            videoQuantParam = videoParams.getQuantParam();
            videoIDRInterval = videoParams.getIDRInterval();
        }
    }

    /**
     * Used only when the device supports dynamic segmentation, and only if set before data control
     * is sent; just the low 16 bits are sent.
     */
    public void setMaxDatagramBytes(int maxDatagramBytes) {
        Log.d(COMPONENT, "Setting maxDatagramBytes to(" + maxDatagramBytes + ")");
        this.maxDatagramBytes = maxDatagramBytes;
    }

    /**
     * Sets only the flag; a blocking connect or read finishes or times out first, then run leaves
     * its loop and closes the socket.
     */
    public void stopMe() {
        this.stopMe = true;
    }
}
