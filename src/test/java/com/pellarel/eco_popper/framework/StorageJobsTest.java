/*
 * Exercises the app's local storage on Robolectric: sessions with their media, the media table's
 * upgrade from an older schema, the recorder's frame buffer, fishing spots and the popper
 * registry. Each test writes through the models' own insert, update and add methods, then reads
 * back through the loaders and caches the screens use. The assertions therefore cover both the
 * stored rows and the objects rebuilt from them. Because the database helper is a static
 * singleton, it is dropped before each test.
 */
package com.pellarel.eco_popper.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.caches.FishingAreaCache;
import com.pellarel.eco_popper.framework.db.mediaFiles.MediaDbHandler;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.recording.BGRecordController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** The local storage jobs as the screens run them: sessions with media, fishing spots, poppers. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    @Before
    public void freshDatabase() {
        // The helper is a static singleton; each test has a new application and data folder.
        DbOpenHelper.instance = null;
    }

    @Test
    public void sessionWithMediaIsSavedAndLoadedBack() throws Exception {
        Context context = EcoApplication.getContext();
        // Enabling the GPS provider lets the simulated fix below be delivered to listeners
        // registered for it.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The session is initialised before the fix is simulated, and the later assertions expect
        // its coordinates to come from that fix.
        Session session = new Session().init();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.5);
        fix.setLongitude(34.9);
        shadowOf(locationManager).simulateLocation(fix);
        // Location callbacks run on the main looper, so idling it delivers the fix before the
        // temperatures and media are added.
        shadowOf(Looper.getMainLooper()).idle();

        // Worked number: the mean of 20, 25.7 and 17 is 20.9, but the loaded average is expected
        // to be 20, so the stored average is a whole number cut down rather than rounded.
        session.updateTemp(20);
        session.updateTemp(25.7);
        session.updateTemp(17);
        session.setShouldShowLocation(false);
        File image = new File(context.getFilesDir(), "snap.jpg");
        File video = new File(context.getFilesDir(), "clip.mp4");
        assertTrue(image.createNewFile() && video.createNewFile());
        // Never created, so its media row stands for a file that was removed outside the app.
        File gone = new File(context.getFilesDir(), "gone.jpg");
        // Each pair is a file and a media type; the assertions below show that type 0 lands with
        // the photos and type 1 with the videos.
        for (Object[] media : new Object[][]{{gone, 0}, {image, 0}, {video, 1}}) {
            MediaModel mediaModel = new MediaModel("file://" + ((File) media[0]).getAbsolutePath(), (Integer) media[1]);
            // The rows carry the session id so they can be read back by it, as getMediaFiles does
            // further down.
            mediaModel.setSessionId(session.getId());
            mediaModel.setCreatedAt(new Date());
            mediaModel.insert();
            session.addMedia(mediaModel);
        }
        session.update();

        // After loadAll, the current sessions come from the database rather than from the session
        // object built above.
        UserManager.getInstance().loadAll();

        List<Session> sessions = UserManager.getInstance().getCurrentSessions();
        assertEquals(1, sessions.size());
        Session loaded = sessions.get(0);
        assertEquals(session.getId(), loaded.getId());
        assertEquals(20, loaded.getAvrTemp());
        assertFalse(loaded.isShouldShowLocation());
        assertEquals(32.5, loaded.getLatLngAddress().getLat(), 1e-9);
        assertEquals(34.9, loaded.getLatLngAddress().getLng(), 1e-9);
        // the media whose file is missing is dropped, row included; the others keep their files
        assertEquals(1, loaded.getPhotosMediaFiles().size());
        assertEquals(1, loaded.getVideosMediaFiles().size());
        assertEquals("file://" + image.getAbsolutePath(), loaded.getCoverPhoto());
        assertEquals(image.getAbsolutePath(), loaded.getPhotosMediaFiles().get(0).getPath().replace("file://", ""));
        assertEquals(video.getAbsolutePath(), loaded.getVideosMediaFiles().get(0).getPath().replace("file://", ""));
        // A null result for the missing file's path shows that its row was deleted, not only left
        // out of the session.
        assertNull(new MediaDbHandler(context).query("file://" + gone.getAbsolutePath()));
        // a media loaded by its path and saved back keeps its session
        new MediaModel("file://" + image.getAbsolutePath(), MediaModel.IMAGE).load().update();
        // Two rows remain for the session, the image and the video: the missing one was deleted,
        // and the image's load-and-update did not detach it.
        assertEquals(2, UserManager.getInstance().getMediaFiles(session.getId()).size());

        // one caller still reads the session's media while another saves the session
        Cursor media = new MediaDbHandler(context).QueryAllById(session.getId());
        // The cursor was opened before this update and still counts both rows after it, so saving
        // a session must leave an open cursor on its media usable.
        loaded.update();
        assertEquals(2, media.getCount());
        media.close();

        // a media the app made is deleted with its file
        loaded.getVideosMediaFiles().get(0).delete();
        assertFalse(video.exists());
    }

    @Test
    public void olderDatabaseGetsTheMediaDateColumnOnUpgrade() {
        Context context = EcoApplication.getContext();
        // Builds a version 2 database by hand under the helper's file name; its media table has no
        // creation-date column, so opening it through the app must run the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DbOpenHelper.MY_DB_NAME), null);
        old.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY AUTOINCREMENT, Path TEXT, SessionId REAL, Type REAL, IsFromApp INTEGER)");
        old.setVersion(2);
        old.close();

        MediaModel mediaModel = new MediaModel("file:///sdcard/a.jpg", MediaModel.IMAGE);
        mediaModel.setSessionId(1L);
        mediaModel.setCreatedAt(new Date(1500000000000L));
        // The first write through the app's models opens the old file and so triggers the upgrade.
        mediaModel.insert();

        // 1500000000000 ms round-trips exactly, so the added column keeps the full millisecond
        // value.
        assertEquals(1500000000000L, mediaModel.load().getCreatedAt().getTime());
        // Reading poppers from the upgraded file returns an empty list instead of failing, so the
        // upgrade also leaves a usable popper table.
        assertTrue(Popper.getMyPoppersFromDb().isEmpty());
    }

    @Test
    public void recordedFramesComeBackNewestFirst() throws Exception {
        BGRecordController recorder = BGRecordController.getInstance();
        // Frames of widths 2 and 3, each one pixel high, so every frame can be told apart by its
        // width alone.
        for (int width = 2; width <= 3; width++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", png);
            // The frames are polled for below, so the test does not assume perform has written
            // them by the time it returns.
            recorder.perform(png.toByteArray(), png.size(), new Date());
        }
        String path = EcoApplication.getContext().getDatabasePath("imagebuffer.db").getPath();
        SQLiteDatabase frames = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        // Polls the imageentry count every 20 ms for up to 10 s; the sleep sits in the loop's
        // update clause, so the timeout is checked before each wait.
        for (long end = System.currentTimeMillis() + 10000; DatabaseUtils.queryNumEntries(frames, "imageentry") < 2; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        frames.close();
        // Successive reads give 3, then 2, then 1280: newest first, each read taking its frame off
        // the buffer, and an empty buffer still yields a frame.
        assertEquals(3, recorder.getFromDB().getWidth());
        assertEquals(2, recorder.getFromDB().getWidth());
        assertEquals(1280, recorder.getFromDB().getWidth()); // then a blank frame
    }

    @Test
    public void fishingSpotIsSavedFoundAndEdited() {
        // The first spot fills every field; the second sets only a name and a position, so it has
        // no description for the search below to match.
        FishingArea spot = new FishingArea();
        spot.setName("Rocky Point");
        spot.setDescription("Bass under the pier");
        spot.setLatLng(32.1, 34.8);
        spot.setSaltyWater(true);
        spot.setFishTypesCsv("3,7,");
        spot.setAddress("Harbour road");
        spot.addFishingAreaToDb();
        FishingArea other = new FishingArea();
        other.setName("Lake shore");
        other.setLatLng(31.0, 35.0);
        other.addFishingAreaToDb();

        long id = spot.getId();
        // assertSame shows that the cache holds the very object that was added, not a copy of it.
        assertSame(spot, FishingAreaCache.getInstance().getObjectById(id));
        List<FishingArea> found = new ArrayList<>();
        for (FishingArea area : FishingArea.getFishingAreaFromDb()) {
            // contains matches PIER against the lower-case pier in the description, so the search
            // ignores case; the lake spot has no description and does not match.
            if (area.contains("PIER")) found.add(area);
        }
        assertEquals(1, found.size());
        assertEquals(spot, found.get(0));

        // The edit goes through the cached object, and the address is not set again, so the
        // reloaded spot must still carry the first one.
        FishingArea edited = FishingAreaCache.getInstance().getObjectById(id);
        edited.setName("Sandy Point");
        edited.setLatLng(32.2, 34.7);
        edited.setSaltyWater(false);
        edited.setFishTypesCsv("5,");
        edited.updateFishingAreaInDb();

        // The reloaded spot shows the new name, position, water type and fish list, together with
        // the address kept from the first save.
        FishingArea loaded = FishingArea.getFishingAreaById(id);
        assertEquals("Sandy Point", loaded.getName());
        assertEquals("Harbour road", loaded.getAddress());
        assertEquals(32.2, loaded.getLatLng().getLatitude(), 1e-9);
        assertFalse(loaded.isSaltyWater());
        assertEquals("5,", loaded.getFishTypesCsv());
        // An id 100 past the saved one has no row, and the lookup returns null rather than
        // throwing.
        assertNull(FishingArea.getFishingAreaById(id + 100));
    }

    @Test
    public void popperRegistryKeepsOneRowPerMacAndFillsMissingColor() {
        // Worked case for one MAC: the first add has no colour, the second fills it with RED_HEAD,
        // and the third, perch, does not replace it, so the row ends up as RED_HEAD.
        addPopper("AA:BB:CC:DD:EE:01", null);
        addPopper("AA:BB:CC:DD:EE:01", "RED_HEAD");
        addPopper("AA:BB:CC:DD:EE:01", "perch");
        addPopper("AA:BB:CC:DD:EE:02", "blue strike");

        List<Popper> poppers = Popper.getMyPoppersFromDb();
        // Four adds give two rows, one per MAC, in the order in which the MACs were first added.
        assertEquals(2, poppers.size());
        Popper first = poppers.get(0);
        assertEquals("AA:BB:CC:DD:EE:01", first.getMacAddress());
        assertEquals("RED_HEAD", first.getColor());
        // The display name comes from the colour: RED_HEAD becomes Red Head and blue strike
        // becomes Blue Strike, so underscores turn into spaces and each word is capitalised.
        assertEquals("Red Head", first.getName());
        // The short form is the last two octets without the colon: AA:BB:CC:DD:EE:01 gives EE01.
        assertEquals("EE01", first.getShortMacAddress());
        assertEquals("Blue Strike", poppers.get(1).getName());
        // load reads the popper again and keeps its MAC.
        assertEquals(first.getMacAddress(), first.load().getMacAddress());
    }

    /**
     * Every popper here gets the same firmware, so only the MAC and the colour differ between
     * adds.
     */
    private void addPopper(String mac, String color) {
        Popper popper = new Popper();
        popper.setMacAddress(mac);
        popper.setColor(color);
        popper.setFirmwareVersion("1.2");
        popper.addPopperIfNewToDbElseUpdate();
    }
}
