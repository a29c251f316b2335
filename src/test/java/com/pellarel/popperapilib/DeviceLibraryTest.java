package com.pellarel.popperapilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.pellarel.model.events.PopperDataEvent;
import com.pellarel.TestBackend;
import com.pellarel.stubs.backend.BackendServer;
import com.pellarel.stubs.device.PopperDeviceStub;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's jobs as the app joins them, against the popper-device and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLibraryTest implements PopperConnectionCallbacks, PopperDataCallbacks {
    /**
     * Static and shared by every test, so anything a test leaves in its maps or uploadUrlReply is
     * seen by later tests.
     */
    private static BackendServer backend;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because callbacks add entries on library threads while the test thread
     * iterates the lists inside await conditions and assertions.
     */
    private final List<Integer> frameNumbers = new CopyOnWriteArrayList<>();
    /** Sensor callbacks: battery %, water °C, CPU °C, raw salinity, battery mV. */
    private final List<double[]> sensors = new CopyOnWriteArrayList<>();
    /**
     * Written by callback threads and read by the polling loop on the test thread; volatile makes
     * each write visible there.
     */
    private volatile byte[] frameStart;
    private volatile int[] decodedPixels;
    private volatile int connected, disconnected, accelerometerSamples, authExpired;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007F; // 127.0.0.5, first octet in the lowest byte
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Mounted storage is needed because reports live under
        // Environment.getExternalStorageDirectory(), in its "pellarel" folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void connectsStreamsAndReportsUntilTheDeviceStops() throws Exception {
        PopperDeviceStub device = new PopperDeviceStub();
        // The arguments are H.264 (mjpeg false), GOP 1, bitrate 600, quantization 0 and IDR
        // interval 1.
        PopperManager manager = manager(false, 1, 600, 0, 1); // the app's default settings
        PopperDB db = new PopperDB(app);
        db.getReadableDatabase(); // made now, not by two helpers at once when the report closes
        try {
            manager.start();
            await(10000, () -> connected == 1);
            PopperInfo info = manager.getPopperInfo();
            assertArrayEquals(PopperDeviceStub.MAC, info.getMacAddress());
            assertEquals(Arrays.asList(4, 2, 1, 7), Arrays.asList((int) info.getFirmwareVerMajor(),
                    (int) info.getFirmwareVerMinor(), (int) info.getMCUVerMajor(), (int) info.getMCUVerMinor()));

            // Waits for more than ten frames, more than three sensor readings, and a report file
            // on disk, all at the same time.
            await(10000, () -> frameNumbers.size() > 10 && sensors.size() > 3 && report() != null);
            // Frame numbers must be strictly increasing, so no frame reached the callback twice or
            // out of order.
            for (int i = 1; i < frameNumbers.size(); i++) assertTrue(frameNumbers.get(i) > frameNumbers.get(i - 1));
            assertArrayEquals(new byte[] {0, 0, 0, 1}, frameStart); // H.264 access units, Annex B
            assertEquals(PopperDeviceStub.ACCELEROMETER_SAMPLES, accelerometerSamples);
            double[] last = sensors.get(sensors.size() - 1);
            assertEquals(90, last[0], 0); // 3864 mV < battery <= 3952 mV
            // Matches the last sensor callback to one raw record the device sent: r[0] is water
            // temperature in thousandths of a degree and must match exactly, CPU temperature may
            // differ by just over 0.05 °C, and salinity and voltage must be equal.
            assertTrue(device.sentSensors.stream().anyMatch(r -> r[0] / 1000.0 == last[1]
                    && Math.abs(r[1] / 1000.0 - last[2]) < 0.051 && r[2] == last[3] && r[3] == last[4]));

            manager.triggerManualStrike();
            // The report file is rewritten while streaming, so the manual strike shows up as a
            // record in its text.
            await(5000, () -> read(report()).contains("\"strike\":true"));
            device.stopStreaming();
            // 40 s gives the link time to notice the stopped stream; the keepalive count is
            // checked only after the disconnect.
            await(40000, () -> disconnected == 1);
            assertTrue(device.keepalives > 0);
            File report = report();
            // The report must be registered in the database; 0 is also what the refused-upload
            // test expects for a report that was kept.
            await(5000, () -> db.wasFileUploaded(report.getName()) == 0);

            PopperDataEvent event = new PopperDataEvent().buildFromJson(read(report));
            assertEquals("02:50:4f:50:50:52", event.getPopperDevice().getId());
            assertEquals("4.2", event.getPopperDevice().getFirmwareVer());
            assertEquals(600, event.getAppSettings().getBitrate());
            List<com.pellarel.model.events.PopperData> data = event.getData();
            // Exactly one strike record, from the single triggerManualStrike call.
            assertEquals(1, data.stream().filter(d -> d.getStrike()).count());
            // The final record is the one written for the disconnect.
            assertFalse(data.get(data.size() - 1).getConnected());
            // Every connected record with a real reading (sensorTemp not 999999) must match some
            // callback. For example, 18.25 °C rounds to 18250 thousandths, and the voltage must be
            // equal.
            assertTrue(data.stream().filter(d -> d.getConnected() && d.getSensorTemp() != 999999).allMatch(d ->
                    sensors.stream().anyMatch(s -> Math.round(s[1] * 1000) == d.getSensorTemp() && s[4] == d.getVoltage())));
        } finally {
            db.close();
            manager.stop();
            manager.destroy();
            device.close();
        }
    }

    @Test
    public void aNewManagerTakesNewVideoSettingsAndMjpegFramesComeBackDecoded() throws Exception {
        PopperDeviceStub device = new PopperDeviceStub();
        PopperManager first = manager(false, 1, 600, 0, 1);
        // Built before the first manager runs; it is started only after the first one has stopped
        // and been destroyed.
        PopperManager manager = manager(true, 5, 1500, 30, 10);
        try {
            first.start();
            await(10000, () -> connected == 1);
            first.stop(); // frees UDP 4001 and 4002 for the next manager
            first.destroy();
            manager.setMaxDatagramBytes(600); // a frame takes several datagrams
            manager.start();
            // decodedPixels is set only when a callback carries decoded ints, which here comes
            // from the MJPEG path.
            await(15000, () -> decodedPixels != null);
            assertTrue(device.mjpeg);
            // The device must have received the second manager's settings, including the datagram
            // limit set just before start.
            assertEquals(Arrays.asList(5, 1500, 30, 10, 600), Arrays.asList(device.gopSize, device.bitrate,
                    device.quantParam, device.idrInterval, device.maxDatagramBytes));
            // Shifts 0, 8 and 16 test each colour byte; the margins below 0x30 and above 0xD0
            // allow for JPEG loss.
            for (int shift = 0; shift < 24; shift += 8) { // black left half, white right half
                assertTrue((decodedPixels[0] >> shift & 0xFF) < 0x30);
                assertTrue((decodedPixels[1] >> shift & 0xFF) > 0xD0);
            }
        } finally {
            manager.stop();
            manager.destroy();
            device.close();
        }
    }

    @Test
    public void aDeviceThatNeverAnswersFailsTheConnect() throws Exception {
        // The socket accepts connections on the device port but never reads or writes, so the
        // connect gets no answer.
        try (ServerSocket silent = new ServerSocket(PopperDeviceStub.TCP_PORT, 50, InetAddress.getLoopbackAddress())) {
            PopperManager manager = manager(false, 1, 600, 0, 1);
            manager.start();
            // The library must report one disconnect without ever having reported a connect.
            await(20000, () -> disconnected == 1);
            assertEquals(0, connected);
            assertFalse(manager.isPopperConnected());
            manager.destroy();
        }
    }

    @Test
    public void anInterruptAloneEndsTheKeepalives() throws Exception {
        PopperDeviceStub device = new PopperDeviceStub();
        // The link thread is run directly with the same token, 254, that manager() uses.
        PopperManagerThread link = new PopperManagerThread(app, null, InetAddress.getLoopbackAddress(), 254, this, new PopperInfo(), null);
        Thread thread = new Thread(link);
        try {
            thread.start();
            await(10000, () -> connected == 1);
            // An interrupt alone, without stopMe, must end the thread within 3 s; stopMe in
            // finally only cleans up if that fails.
            thread.interrupt();
            thread.join(3000);
            assertFalse("still sending keepalives", thread.isAlive());
        } finally {
            link.stopMe();
            thread.join(3000);
            device.close();
        }
    }

    @Test
    public void uploadTakesARegisteredReportThroughTheBackend() throws Exception {
        File report = registeredReport("popper123.json");
        UploadManager uploadManager = uploadManager("token");
        try {
            // A successful upload shows as the report file being deleted.
            await(15000, () -> !report.exists());
            PopperDB db = new PopperDB(app);
            assertTrue(db.getAllFileEntries().isEmpty());
            db.close();
            assertEquals("1", backend.userStats.get("numfiles"));
            // 18250 is the sensorTemp written by registeredReport, so the backend parsed the
            // uploaded file.
            assertEquals(18250, backend.events.get("popper123.json").getData().get(0).getSensorTemp());
            assertEquals(0, authExpired);
        } finally {
            uploadManager.stop();
        }
    }

    @Test
    public void aRefusingBackendExpiresTheTokenAndTheReportIsKept() throws Exception {
        File report = registeredReport("popper456.json");
        // An empty token makes the backend refuse the calls, which must raise onAuthTokenExpired.
        UploadManager uploadManager = uploadManager("");
        try {
            await(15000, () -> authExpired >= 2); // user stats and upload url refused
            assertTrue(report.exists());
            PopperDB db = new PopperDB(app);
            // The database entry stays, and still reports 0.
            assertEquals(0, db.wasFileUploaded(report.getName()));
            db.close();
            assertFalse(backend.uploads.containsKey("popper456.json"));
        } finally {
            uploadManager.stop();
        }
    }

    @Test
    public void aReportNamedWithoutADotIsUploadedToo() throws Exception {
        File report = registeredReport("popper789");
        UploadManager uploadManager = uploadManager("token");
        try {
            await(15000, () -> !report.exists());
            // The backend holds the event under the name with ".json" appended.
            assertEquals(18250, backend.events.get("popper789.json").getData().get(0).getSensorTemp());
        } finally {
            uploadManager.stop();
        }
    }

    @Test
    public void anUploadUrlReplyOfAnotherShapeWaitsForTheNextCycle() throws Exception {
        registeredReport("popper321.json");
        backend.uploadUrlReply = "{\"uploadUrl\":\"elsewhere\"}"; // neither filename nor url
        UploadManager uploadManager = uploadManager("token");
        try {
            // The extra second shows the failure is logged only once, not retried in a tight loop.
            await(10000, () -> logged("Exception while parsing upload url response") > 0);
            Thread.sleep(1000);
            assertEquals(1, logged("Exception while parsing upload url response"));
            // A new UploadManager is started after the reply changes, so the next failure comes
            // from a fresh start.
            uploadManager.stop();
            backend.uploadUrlReply = "{\"filename\":\"popper321.json\",\"url\":\"elsewhere\"}"; // no URL
            uploadManager = uploadManager("token");
            await(10000, () -> logged("Exception while building upload url") > 0);
            Thread.sleep(1000);
            assertEquals(1, logged("Exception while building upload url"));
        } finally {
            // Restores the backend's default reply for the tests that run later.
            backend.uploadUrlReply = null;
            uploadManager.stop();
        }
    }

    // As UserManager.getPopperManager: the Wi-Fi gateway (DHCP address, last octet 1), token 254, reporter on;
    // the data callback is set before the video settings (the MJPEG decoder must still get it)
    private PopperManager manager(boolean mjpeg, int gop, int bitrate, int quant, int idr) throws Exception {
        // The DHCP address keeps the first octet in the lowest byte. For example, 0x0500007F gives
        // 127, 0 and 0, and ".1" is appended, giving 127.0.0.1.
        int ip = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().ipAddress;
        InetAddress gateway = InetAddress.getByName((ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + ".1");
        PopperManager manager = new PopperManager(app, gateway, 254, true);
        manager.setDataCallback(this);
        VideoParams params = new VideoParams();
        params.setVideoFormat(mjpeg);
        params.setGOPSize((byte) gop);
        params.setBitrate(bitrate);
        params.setQuantParam((byte) quant);
        params.setIDRInterval((byte) idr);
        manager.setVideoParams(params);
        manager.setConnectionCallback(this);
        return manager;
    }

    // As MainActivity: an UploadManager with the sign-in token
    private UploadManager uploadManager(String token) {
        UploadManager uploadManager = new UploadManager(app);
        // The token and the callback are set before start, so the first upload cycle already uses
        // them.
        uploadManager.setAuthToken(token);
        uploadManager.setDataCallback(this);
        uploadManager.start();
        return uploadManager;
    }

    /**
     * Writes a one-record report into the same folder and registers its name with insertNewFile;
     * the upload tests need both the file and the database entry.
     */
    private File registeredReport(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "pellarel");
        dir.mkdirs();
        File report = new File(dir, name);
        Files.write(report.toPath(), ("{\"meta\":{\"created\":1,\"type\":\"POPPER_DATA\",\"ver\":1},"
                + "\"popperDevice\":{\"firmwareVer\":\"4.2\",\"id\":\"02:50:4f:50:50:52\",\"mcuVer\":\"1.7\"},"
                + "\"data\": [{\"connected\":true,\"strike\":false,\"sensorTemp\":18250,\"voltage\":3900}]}")
                .getBytes(StandardCharsets.UTF_8));
        PopperDB db = new PopperDB(app);
        db.insertNewFile(name);
        db.close();
        return report;
    }

    /**
     * Returns null when the folder is missing or holds no popper*.json file; listFiles gives no
     * order, so this is reliable only while there is a single report.
     */
    private File report() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "pellarel")
                .listFiles((dir, name) -> name.startsWith("popper") && name.endsWith(".json"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Counts entries on the DataUploaderThread tag whose message matches exactly.
     */
    private static long logged(String message) {
        return ShadowLog.getLogsForTag("DataUploaderThread").stream().filter(l -> message.equals(l.msg)).count();
    }

    /**
     * Wraps I/O failures in an AssertionError so the method can be used inside BooleanSupplier
     * lambdas, which cannot throw checked exceptions.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Runs the main looper, where the library posts its connection callbacks, until done
    private static void await(long millis, BooleanSupplier done) throws InterruptedException {
        // The condition is tested first, so a condition that is already true returns at once;
        // otherwise each round asserts the deadline, idles the main looper, then sleeps 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Override
    public void onPopperConnected() {
        connected++;
    }

    @Override
    public void onPopperDisconnected() {
        disconnected++;
    }

    @Override
    public void onAuthTokenExpired() {
        authExpired++;
    }

    @Override
    public void onFrameArrived(boolean decodeFrame, int[] frameInts, byte[] frameBytes, int framesize, int frameNumber) {
        frameNumbers.add(frameNumber);
        frameStart = Arrays.copyOf(frameBytes, 4);
        // With rows 160 pixels wide, these indexes are row 40, columns 20 and 140, one pixel in
        // each half of the picture.
        if (frameInts != null) decodedPixels = new int[] {frameInts[40 * 160 + 20], frameInts[40 * 160 + 140]};
    }

    @Override
    public void onReceiveAccelerometerData(AccelerometerData[] data, int size) {
        // -1 whenever the array length and size disagree, which makes the sample-count assertion
        // fail.
        accelerometerSamples = data.length == size ? size : -1;
    }

    @Override
    public void onReceiveSensorsData(int batteryPercent, double sensorTemp, double cpuTemp, int salinity, int batteryVoltage) {
        sensors.add(new double[] {batteryPercent, sensorTemp, cpuTemp, salinity, batteryVoltage});
    }
}
