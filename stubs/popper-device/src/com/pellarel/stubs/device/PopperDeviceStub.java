/*
 * Stand-in for the Eco-Popper lure, the device side of the protocol that the library
 * com.pellarel.popperapilib speaks (see the comments of PopperManagerThread,
 * PopperVideoHandlerThread and PopperSensorsHandlerThread): TCP 4000 control, video to UDP 4001
 * and sensor readings to UDP 4002 of the address the connect came from. H.264 access units come
 * from clip.h264 in this folder (an ffmpeg test pattern); MJPEG frames are drawn here.
 */
package com.pellarel.stubs.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class PopperDeviceStub {
    public static final int TCP_PORT = 4000;
    public static final int VIDEO_PORT = 4001;
    public static final int SENSORS_PORT = 4002;
    public static final byte[] MAC = {0x02, 0x50, 0x4F, 0x50, 0x50, 0x52};
    public static final byte FIRMWARE_MAJOR = 4, FIRMWARE_MINOR = 2, MCU_MAJOR = 1, MCU_MINOR = 7;
    public static final int ACCELEROMETER_SAMPLES = 4;
    static final String CLIP = "stubs/popper-device/clip.h264";

    private static final byte[] ACK = {1, 0, 1, 0, 0}; // general ACK, status 0 (OK)

    private final ServerSocket server;
    private final DatagramSocket udp = new DatagramSocket();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<byte[]> accessUnits;
    private final long startedAt = System.currentTimeMillis();
    private ScheduledFuture<?> streaming;
    private InetAddress client;
    private int frameNumber;

    // The video settings of the last data control message
    public volatile boolean mjpeg;
    public volatile int gopSize, bitrate, quantParam, idrInterval, maxDatagramBytes = 50000;
    public volatile int keepalives;
    /** The last readings sent: water and CPU temperature (m°C), raw salinity, battery (mV). */
    public final Deque<int[]> sentSensors = new ConcurrentLinkedDeque<>();

    public PopperDeviceStub() throws IOException {
        accessUnits = accessUnits(Files.readAllBytes(Paths.get(CLIP)));
        server = new ServerSocket(TCP_PORT, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "popper-device");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException {
        PopperDeviceStub device = new PopperDeviceStub();
        System.out.println("Popper device stand-in on TCP " + TCP_PORT + ", streams to UDP " + VIDEO_PORT
                + "/" + SENSORS_PORT + "; type 'stop' to stop streaming, 'quit' to end");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().equals("stop")) device.stopStreaming();
        }
        device.close();
    }

    /** Stops sending video and sensor datagrams; the control port keeps answering. */
    public synchronized void stopStreaming() {
        if (streaming == null) return;
        streaming.cancel(false);
        streaming = null;
        System.out.println("device: streaming stopped");
    }

    public void close() throws IOException {
        stopStreaming();
        timer.shutdownNow();
        server.close();
        udp.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setTcpNoDelay(true);
                talk(new DataInputStream(s.getInputStream()), s.getOutputStream(), s.getInetAddress());
            } catch (IOException | InterruptedException e) {
                // the client went away or the device was closed
            }
        }
    }

    // Each message is <id> <payload length> <payload>
    private void talk(DataInputStream in, OutputStream out, InetAddress from) throws IOException, InterruptedException {
        for (int id; (id = in.read()) >= 0; ) {
            byte[] payload = new byte[in.readUnsignedByte()];
            in.readFully(payload);
            if (id == 0) { // connect request: token and protocol version
                out.write(info());
                out.flush();
                Thread.sleep(100); // INFO and ACK are read one at a time
                out.write(ACK);
                out.flush();
            } else if (id == 1) { // data control: the video settings
                mjpeg = payload[0] == 1;
                gopSize = payload[1];
                bitrate = u16(payload, 2);
                quantParam = payload[4];
                idrInterval = payload[5];
                if (payload.length >= 8) maxDatagramBytes = u16(payload, 6);
                out.write(ACK);
                out.flush();
                startStreaming(from);
            } else if (id == 8) { // short keepalive
                keepalives++;
            }
        }
    }

    // INFO: id 4, payload length in bytes 2-3, MAC in reverse order, firmware and MCU versions
    private static byte[] info() {
        byte[] m = {4, 0, 10, 0, 0, 0, 0, 0, 0, 0, FIRMWARE_MAJOR, FIRMWARE_MINOR, MCU_MAJOR, MCU_MINOR};
        for (int i = 0; i < 6; i++) m[4 + i] = MAC[5 - i];
        return m;
    }

    private synchronized void startStreaming(InetAddress to) {
        if (streaming != null) streaming.cancel(false);
        client = to;
        frameNumber = 0;
        streaming = timer.scheduleAtFixedRate(this::tick, 0, 100, TimeUnit.MILLISECONDS);
        System.out.println("device: streaming " + (mjpeg ? "MJPEG" : "H.264") + " to " + to.getHostAddress());
    }

    // Ten frames a second, sensor readings and accelerometer samples five times a second
    private void tick() {
        try {
            frameNumber++;
            sendFrame(mjpeg ? jpeg(frameNumber) : accessUnits.get((frameNumber - 1) % accessUnits.size()));
            if (frameNumber % 2 == 0) {
                sendSensors();
                sendAccelerometer();
            }
        } catch (IOException e) {
            if (!udp.isClosed()) System.out.println("device: " + e);
        }
    }

    // Each datagram: packet index (from 1), packet count, frame number (big-endian), payload
    private void sendFrame(byte[] frame) throws IOException {
        int room = maxDatagramBytes - 6;
        int count = (frame.length + room - 1) / room;
        for (int p = 0; p < count; p++) {
            int len = Math.min(room, frame.length - p * room);
            byte[] d = new byte[6 + len];
            d[0] = (byte) (p + 1);
            d[1] = (byte) count;
            for (int i = 0; i < 4; i++) d[2 + i] = (byte) (frameNumber >> (24 - 8 * i));
            System.arraycopy(frame, p * room, d, 6, len);
            udp.send(new DatagramPacket(d, d.length, client, VIDEO_PORT));
        }
    }

    private void sendSensors() throws IOException {
        double t = (System.currentTimeMillis() - startedAt) / 1000.0;
        int[] r = {18000 + (int) (1500 * Math.sin(t / 20)), 41000 + (int) (2000 * Math.sin(t / 30)),
                1500 + (int) (200 * Math.sin(t / 10)), Math.max(3300, 3950 - (int) t)};
        byte[] m = new byte[14];
        m[0] = 2;
        le(m, 2, 10);
        le(m, 4, r[0]);
        le(m, 6, r[1]);
        le(m, 8, r[2]);
        le(m, 12, r[3]); // bytes 10-11 are not used
        udp.send(new DatagramPacket(m, m.length, client, SENSORS_PORT));
        sentSensors.addLast(r);
        if (sentSensors.size() > 50) sentSensors.pollFirst();
    }

    private void sendAccelerometer() throws IOException {
        byte[] m = new byte[4 + 6 * ACCELEROMETER_SAMPLES];
        le(m, 2, 6 * ACCELEROMETER_SAMPLES);
        for (int i = 0; i < ACCELEROMETER_SAMPLES; i++) {
            double a = (frameNumber + i / (double) ACCELEROMETER_SAMPLES) / 3;
            le(m, 4 + 6 * i, 2048 + (int) (300 * Math.sin(a)));
            le(m, 6 + 6 * i, 2048 + (int) (300 * Math.cos(a)));
            le(m, 8 + 6 * i, 3072 + (int) (100 * Math.sin(2 * a)));
        }
        udp.send(new DatagramPacket(m, m.length, client, SENSORS_PORT));
    }

    // Black left half, white right half, an orange square moving along the bottom
    private static byte[] jpeg(int n) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(80, 0, 80, 120);
        g.setColor(Color.ORANGE);
        g.fillRect((n * 4) % 140, 90, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // Splits an Annex B stream into access units: the NAL units up to and including a slice
    static List<byte[]> accessUnits(byte[] clip) {
        List<byte[]> units = new ArrayList<>();
        int unitStart = 0;
        boolean slice = false;
        for (int i = 0; i + 3 < clip.length; i++) {
            if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
                int nalStart = (i > 0 && clip[i - 1] == 0) ? i - 1 : i;
                if (slice) {
                    units.add(Arrays.copyOfRange(clip, unitStart, nalStart));
                    unitStart = nalStart;
                }
                int type = clip[i + 3] & 0x1F;
                slice = type == 1 || type == 5;
                i += 2;
            }
        }
        units.add(Arrays.copyOfRange(clip, unitStart, clip.length));
        return units;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static void le(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }
}
