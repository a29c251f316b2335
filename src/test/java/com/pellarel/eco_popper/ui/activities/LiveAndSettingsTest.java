/*
 * Robolectric tests drive LiveActivity and SettingsActivity through the shared UserManager
 * singleton, then check what reaches the session store, the media files and the settings readers.
 * setUp clears the database helper and the session list, and fakes a Wi-Fi DHCP address and
 * mounted external storage. The live test connects to a local device stub and waits by pumping the
 * main looper through await. It then takes a snapshot and a strike clip while the device drops,
 * and checks the files on disk and the telemetry report. The other tests cover the rules for
 * continuing a session, dropping an empty session, and how settings are parsed and saved.
 */
package com.pellarel.eco_popper.ui.activities;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.popperapilib.PopperManager;
import com.pellarel.stubs.device.PopperDeviceStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The live view against the popper-device stand-in, and the settings as their readers see them. */
@RunWith(RobolectricTestRunner.class)
public class LiveAndSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Session> sessions = UserManager.getInstance().getCurrentSessions();

    @Before
    public void setUp() {
        // Clears the static helper so that no test starts with the instance a previous test left
        // behind.
        DbOpenHelper.instance = null;
        sessions.clear();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007F; // 127.0.0.5: the popper is the gateway 127.0.0.1
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Storage write permission and a mounted state let media and the telemetry report be
        // written under external storage, where report() looks for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void liveDataIsShownAndKeptInANewSessionThatOutlivesTheDeviceMidClip() throws Exception {
        // The stub is started before the connection is made and is closed last, in the finally
        // block.
        PopperDeviceStub device = new PopperDeviceStub();
        PopperManager manager = UserManager.getInstance().getPopperManager(true);
        try {
            UserManager.getInstance().setUnits(UserManager.METRIC);
            UserManager.getInstance().connectToPopper();
            // UserManager has announced this connection (and stamped its time)
            await(10000, () -> !shadowOf(app).getBroadcastIntents().isEmpty()
                    && UserManager.getInstance().isPopperConnected());
            // The lure has been in the water for 20 minutes (the model knows nothing in the first)
            UserManager.getInstance().getPopperConnectionTime().add(Calendar.MINUTE, -20);
            // setupActivity runs the activity up to resumed; because setUp emptied the list, index
            // 0 is the session this activity added.
            LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
            Session session = sessions.get(0);
            TextView temp = live.findViewById(R.id.temp_text);
            TextView battery = live.findViewById(R.id.battery_text);
            long started = System.currentTimeMillis();
            await(10000, () -> temp.getText().toString().endsWith("\u02daC"));
            assertTrue(session.getAvrTemp() != 0);
            // load() reads the session back from the database, so equality shows the average was
            // stored and not only held in memory.
            assertEquals(session.getAvrTemp(), session.load().getAvrTemp());
            // Two seconds of video hold a key frame (the stand-in sends one every 1.4 s)
            await(10000, () -> battery.getText().equals("90%") && System.currentTimeMillis() - started > 2000);

            live.findViewById(R.id.snapshot_btn).performClick();
            live.findViewById(R.id.strike_btn).performClick();
            // The activity must not finish right after the disconnect while the clip is still
            // being written; await then pumps the looper until it does finish.
            live.onPopperDisconnected(); // the device goes while the clip is written
            assertFalse(live.isFinishing());
            await(10000, live::isFinishing);

            RecyclerView list = live.findViewById(R.id.snapshots_list);
            assertEquals(2, list.getAdapter().getItemCount());
            assertNull(UserManager.getInstance().getSensorsModel());
            // Reloads the sessions from storage, so the checks below run against the stored copy.
            UserManager.getInstance().loadAll();
            Session saved = sessions.get(0);
            assertEquals(session.getId(), saved.getId());
            assertEquals(session.getAvrTemp(), saved.getAvrTemp());
            List<String> files = new ArrayList<>();
            for (MediaModel media : saved.getMediaFiles()) {
                byte[] data = Files.readAllBytes(Paths.get(media.getPath().replace("file://", "")));
                files.add(media.getType() + new String(data, ISO_8859_1));
            }
            assertEquals(2, files.size());
            assertTrue(files.get(0).startsWith(MediaModel.IMAGE + "\u00ff\u00d8")); // a JPEG
            // The clip holds the stand-in's access units in order, from one with SPS and PPS on
            String stream = new String(Files.readAllBytes(Paths.get("stubs/popper-device/clip.h264")), ISO_8859_1);
            // 00 00 00 01 is the H.264 Annex B start code, and 0x67 is the header byte of an SPS
            // unit.
            assertTrue(files.get(1).startsWith(MediaModel.VIDEO + "\0\0\0\1\u0067"));
            // substring(1) drops the type marker; searching ten copies of the stream in a row also
            // accepts a clip that runs past the end of the file into its start.
            assertTrue(stream.repeat(10).contains(files.get(1).substring(1)));
            // The report is written apart from the UI, so the test polls until the strike flag
            // shows up.
            await(5000, () -> report().contains("\"strike\":true"));
        } finally {
            manager.onPopperDisconnected(); // ends the link as the library does, UserManager told too
            // Delivers the disconnect callbacks queued on the main looper before the manager is
            // destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            manager.destroy();
            UserManager.getInstance().getPopperManager(true); // a fresh one for the tests after
            device.close();
        }
    }

    @Test
    public void theLastSessionIsContinuedWhenRecentAndNearElseANewOneStarts() {
        Session last = new Session().init();
        // Runs the tasks queued on the main looper before the first live screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        // Recent and at the same place, so the snapshot goes into last and no session is added.
        snapshotAndLeave();
        assertEquals(1, sessions.size());
        assertEquals(1, last.getMediaFiles().size());

        // Well beyond the default distance limit that the settings screen shows as 500, so the
        // next visit starts a second session.
        last.getLatLngAddress().setLat(last.getLatLngAddress().getLat() + 1); // 111 km away
        snapshotAndLeave();
        assertEquals(2, sessions.size());

        // A limit of zero makes even the session just made too old, so a third one starts.
        UserManager.getInstance().setMaxSessionTime(0);
        snapshotAndLeave();
        assertEquals(3, sessions.size());
    }

    @Test
    public void anEmptySessionIsDroppedOnBack() {
        LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
        Session session = sessions.get(0);
        // The session has no media, so going back removes it from the list and from the database.
        live.onBackPressed();
        assertTrue(live.isFinishing());
        assertTrue(sessions.isEmpty());
        assertNull(session.load());
        assertNull(UserManager.getInstance().getSensorsModel());
    }

    @Test
    public void settingsAreSavedAndReadBackByWhatUsesThem() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        EditText time = settings.findViewById(R.id.max_time_edit_text);
        EditText distance = settings.findViewById(R.id.max_distance_edit_text);
        // Defaults as shown before anything is saved.
        assertEquals("4", time.getText().toString());
        assertEquals("500", distance.getText().toString());

        settings.findViewById(R.id.metric_btn).performClick();
        // (50 - 32) * 5 / 9 = 10, so metric turns 50 F into 10 C.
        assertEquals("10\u02daC", Forecast.getTempFromFahrenheit("50"));
        settings.findViewById(R.id.us_btn).performClick();
        assertEquals("50\u02daF", Forecast.getTempFromFahrenheit("50"));

        // A non-numeric time rejects the whole save: the screen stays open and neither value
        // changes, including the distance of 800.
        time.setText("two");
        distance.setText("800");
        settings.findViewById(R.id.save_btn).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(4, UserManager.getInstance().getMaxSessionTime());
        assertEquals(500, UserManager.getInstance().getMaxSessionDistance());

        time.setText("2");
        // With both fields valid, both values are stored and the screen closes.
        settings.findViewById(R.id.save_btn).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(2, UserManager.getInstance().getMaxSessionTime());
        assertEquals(800, UserManager.getInstance().getMaxSessionDistance());

        for (Object[] link : new Object[][]{{R.id.about_us_btn, AboutUsActivity.class},
                {R.id.privacy_btn, PrivacyActivity.class}, {R.id.product_video_btn, VideoViewActivity.class}}) {
            settings.findViewById((Integer) link[0]).performClick();
            // getNextStartedActivity takes the started intents one at a time, so each button is
            // matched with its own intent.
            assertEquals(((Class<?>) link[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Takes one snapshot so the session has media and is kept on back; idle then runs the leave
     * work.
     */
    private void snapshotAndLeave() {
        LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
        live.findViewById(R.id.snapshot_btn).performClick();
        live.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The telemetry report the library writes
    private static String report() {
        // Takes only the first matching file; an absent directory (null) or no match gives "", so
        // callers keep polling.
        File[] files = new File(Environment.getExternalStorageDirectory(), "pellarel")
                .listFiles((dir, name) -> name.startsWith("popper") && name.endsWith(".json"));
        try {
            return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // Runs the main looper, where the activity gets its data and the library its callbacks, until done
    private static void await(long millis, BooleanSupplier done) throws InterruptedException {
        // Once the deadline passes, the assertion fails; the sleep gives the stub and library
        // threads time to advance between looper runs.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
