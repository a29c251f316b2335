/*
 * Robolectric tests that drive the session screens as a user would and check both the views and
 * the stored data. Each test first puts sessions and their media straight into the database with
 * addSession, on files made in external storage by file or clip. It then builds
 * MySessionsActivity, or opens the first session through it, and follows each started activity
 * with launched. launched reads the start request from the application's queue and builds the
 * target activity with that intent, so every screen is reached the way the app starts it. setUp
 * clears shared static state before each test, and idle and await run the main looper so that
 * posted work and background answers are seen before the asserts.
 */
package com.pellarel.eco_popper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.content.FileProvider;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.db.sessions.SessionsDbHandler;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.ui.activities.MediaPreviewActivity;
import com.pellarel.eco_popper.ui.activities.MySessionsActivity;
import com.pellarel.eco_popper.ui.activities.SessionDetailsActivity;
import com.pellarel.eco_popper.ui.activities.SingleSessionActivity;
import com.pellarel.TestBackend;
import com.pellarel.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

/** My sessions, one session and the media preview, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {
    /**
     * Shared by every test in the class: it is started once before the first test and stopped
     * after the last.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // Cleared before each test so that no database helper opened by an earlier test is reused
        // here.
        DbOpenHelper.instance = null;
        // FileProvider keeps the roots of the first test's external storage; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Thumbnails are made on the main thread, so a failure shows in the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Two sessions are listed in order: the first with three media in its preview slots, the
     * second with none. Tapping the first row opens it.
     */
    @Test
    public void mySessionsShowEachSessionWithItsPreviewsAndOpenIt() throws IOException {
        // clip registers video metadata and a frame for this path, so a thumbnail can be made from
        // it; unreadable.mp4 is an empty file with no metadata.
        File clip = clip("clip.mp4");
        // The media get creation days 0, 1 and 2: the photo, then the clip, then the unreadable
        // file.
        addSession("Morning bass", file("photo.jpg"), clip, file("unreadable.mp4"));
        // A second session with a null name and no media, shown as the second row.
        addSession(null);

        // setup() runs create, start and resume; the idle that follows lets posted list and
        // thumbnail work finish before the rows are read.
        ListView list = Robolectric.buildActivity(MySessionsActivity.class).setup().get().findViewById(R.id.my_sessions_act_list_view);
        idle();
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Morning bass", text(row, R.id.item_session_title));
        assertEquals("12 Herzl St, Tel Aviv-Yafo", text(row, R.id.item_session_place));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_session_cover_photo_1).getVisibility());
        // The first medium is a photo, so its play button is hidden. Slots 2 and 3 hold the two
        // .mp4 entries, stored as videos, so both show a play button.
        assertEquals(View.GONE, row.findViewById(R.id.item_session_play_btn_1).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_session_photo_2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_session_play_btn_2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_session_play_btn_3).getVisibility());
        // Only three media exist, so the fourth slot stays INVISIBLE, which keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_session_photo_4).getVisibility());
        // The thumbnail name is built from the video's absolute path: its String.hashCode, then
        // "_", the base name without extension, and ".png".
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Eco-Popper/thumbnails/" + clip.getAbsolutePath().hashCode() + "_clip.png").exists());
        // the session without media
        View empty = list.getChildAt(1);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.item_session_no_media_text).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.item_session_photos_layout).getVisibility());

        // The row's click starts SingleSessionActivity; launched checks that the intent names that
        // class and builds the activity from it.
        row.performClick();
        SingleSessionActivity single = launched(SingleSessionActivity.class).get();
        assertEquals("Morning bass", text(single.getWindow().getDecorView(), R.id.title));
    }

    /**
     * One session goes through filtering its grid, adding media from a picker, opening edit, and
     * being deleted.
     */
    @Test
    public void oneSessionFiltersAddsFromTheGalleryOpensEditAndIsDeleted() throws IOException {
        // A photo on day 0 and a clip on day 1.
        Session session = addSession("Morning bass", file("photo.jpg"), clip("clip.mp4"));
        // A plain file takes the name of the thumbnails folder, so that folder cannot be made and
        // no thumbnail can be written.
        file("thumbnails"); // a file where the thumbnails' folder goes: no thumbnail can be written
        int[] tries = {0}; // nor is one tried again on each redraw, endlessly
        // This executor runs each task at once but fails on the hundredth, so thumbnail work that
        // is retried on every redraw fails the test instead of looping.
        ShadowPausedAsyncTask.overrideExecutor(task -> { assertTrue(++tries[0] < 100); task.run(); });
        SingleSessionActivity activity = openFirstSession().get();
        // The session's average temperature, 21, is shown with a degree sign.
        assertEquals("21°", text(activity.getWindow().getDecorView(), R.id.temp));
        assertEquals("12 Herzl St, Tel Aviv-Yafo", text(activity.getWindow().getDecorView(), R.id.item_session_place));
        GridView grid = activity.findViewById(R.id.single_session_act_grid_view);
        Spinner filter = activity.findViewById(R.id.single_session_spinner);
        int[] counts = new int[3];
        // The spinner positions are visited from 2 down to 0, so the grid is left on position 0,
        // which holds both media, before the add step counts 3.
        for (int type = 2; type >= 0; type--) {
            filter.setSelection(type);
            idle();
            counts[type] = grid.getAdapter().getCount();
        }
        // Position 0 lists both media; positions 1 and 2 list one each.
        assertEquals("[2, 1, 1]", Arrays.toString(counts));

        activity.findViewById(R.id.add_media_btn).performClick();
        // The add button starts a chooser for a result; the pick request travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertEquals("[image/*, video/*]", Arrays.toString(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        File picked = file("gallery.mp4");
        // The chooser returns as if the user had picked gallery.mp4, handing back its file URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // The picked file now shows in the grid and is stored with the session, so both counts go
        // from 2 to 3.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, UserManager.getInstance().getMediaFiles(session.getId()).size());

        activity.findViewById(R.id.edit_btn).performClick();
        launched(SessionDetailsActivity.class);

        // The first delete only opens a confirmation dialog; that dialog's own delete_btn carries
        // out the deletion.
        activity.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(UserManager.getInstance().getCurrentSessions().isEmpty());
        // Reloading from the database shows that the deletion was stored, not only removed from
        // memory.
        UserManager.getInstance().loadAll();
        assertTrue(UserManager.getInstance().getCurrentSessions().isEmpty());
    }

    /**
     * The details screen renames the session, searches for a place, lets the user pick a result,
     * and turns the place's display off; the single-session screen then shows these changes.
     */
    @Test
    public void sessionDetailsChangeTheNameThePlacePickedFromTheResultsAndItsShowing() throws Exception {
        addSession("Morning bass");
        ActivityController<SingleSessionActivity> single = openFirstSession();
        single.get().findViewById(R.id.edit_btn).performClick();
        SessionDetailsActivity details = launched(SessionDetailsActivity.class).get();
        EditText name = details.findViewById(R.id.name_edit_text);
        EditText address = details.findViewById(R.id.address_edit_text);
        ListView results = details.findViewById(R.id.addresses_list_view);
        assertEquals("Morning bass", name.getText().toString());

        address.setText("Atlantis");
        details.findViewById(R.id.search_btn).performClick();
        // A search for this text brings no result, only a toast. await keeps running the looper
        // until the answer arrives.
        await(() -> "No place found".equals(ShadowToast.getTextOfLatestToast()));
        address.setText("HaGalil Tiberias");
        details.findViewById(R.id.search_btn).performClick();
        // This search brings exactly one result row; tapping it copies that place's address into
        // the address field.
        await(() -> results.getChildCount() == 1);
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals("3 HaGalil St, Tiberias", address.getText().toString());

        name.setText(""); // the empty name: the date stands for it
        // Tapping the check box turns the place's display off; the saved session's flag and the
        // INVISIBLE place view below confirm this.
        details.findViewById(R.id.show_location_check_box).performClick();
        // Save stores the changes and finishes the details screen.
        details.findViewById(R.id.save_btn).performClick();
        assertTrue(details.isFinishing());
        // Pausing and resuming makes the single-session screen show the session again with the
        // saved values.
        single.pause().resume();
        View root = single.get().getWindow().getDecorView();
        // With an empty name the title falls back to the creation time, 1500000000000 ms,
        // formatted "MMM d, yyyy, h a" in the default locale and time zone.
        assertEquals(new SimpleDateFormat("MMM d, yyyy, h a").format(new Date(1500000000000L)), text(root, R.id.title));
        // The place text is set but hidden, because showing the location was turned off.
        assertEquals("3 HaGalil St, Tiberias", text(root, R.id.item_session_place));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.item_session_place).getVisibility());
        UserManager.getInstance().loadAll();
        Session saved = UserManager.getInstance().getCurrentSessions().get(0);
        // The latitude comes from the picked result, not from the typed text.
        assertEquals(32.7942, saved.getLatLngAddress().getLat(), 1e-9);
        assertFalse(saved.isShouldShowLocation());

        // made anew (turned), the screen no longer has its session: it closes
        assertTrue(single.recreate().get().isFinishing());
        // Runs the work the recreated screen posted while it was finishing.
        idle();
    }

    /**
     * The media preview pages through one session's media and makes a page's item the cover. It
     * shares each page's own file, deletes the clip, and closes when restored without its input.
     */
    @Test
    public void mediaPreviewPagesMakesCoverSharesAndDeletes() throws IOException {
        // Three files whose media are stored one day apart: day 0, day 1 and day 2.
        File photo = file("photo.jpg"), second = file("second.jpg"), clip = file("clip.mp4");
        addSession("Morning bass", photo, second, clip);
        GridView grid = openFirstSession().get().findViewById(R.id.single_session_act_grid_view);
        // Tapping the first grid cell opens the preview at position 0.
        grid.getChildAt(0).performClick();
        ActivityController<MediaPreviewActivity> controller = launched(MediaPreviewActivity.class);
        MediaPreviewActivity preview = controller.get();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        // the header shows the date of the item on screen: one day apart here
        SimpleDateFormat hour = new SimpleDateFormat("MMM d yyyy h a");
        // Item 0 was created at the session's base time, 1500000000000 ms.
        assertEquals(hour.format(new Date(1500000000000L)), text(preview.getWindow().getDecorView(), R.id.title));

        // each page shows and shares its own media
        page(pager, 0).findViewById(R.id.share_btn).performClick();
        // The photo is shared as image/jpeg through the content provider.
        assertShared(preview, "image/jpeg", photo);
        // Page 1 holds second.jpg; making it the cover stores its file URI on the session.
        page(pager, 1).findViewById(R.id.make_cover_btn).performClick();
        // Reloading from the database shows that the cover change was stored.
        UserManager.getInstance().loadAll();
        assertEquals("file://" + second.getAbsolutePath(), UserManager.getInstance().getCurrentSessions().get(0).getCoverPhoto());
        pager.setCurrentItem(2);
        idle();
        // Item 2 was created two days later: 1500000000000 + 2 × 86400000 = 1500172800000 ms.
        assertEquals(hour.format(new Date(1500000000000L + 2 * 86400000L)), text(preview.getWindow().getDecorView(), R.id.title));
        View clipPage = page(pager, 2);
        // A page for a video shows its video view.
        assertEquals(View.VISIBLE, clipPage.findViewById(R.id.video_view).getVisibility());
        clipPage.findViewById(R.id.share_btn).performClick();
        assertShared(preview, "video/mp4", clip);

        clipPage.findViewById(R.id.delete_btn).performClick();
        // The confirmation dialog's delete_btn carries out the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        idle();
        // Deleting removes the clip's file from storage as well.
        assertFalse(clip.exists());
        // Two pages remain and the pager is back at the first page.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // a new process restores the preview without the media handed to it: it closes
        ReflectionHelpers.setStaticField(MediaPreviewActivity.class, "sessionIn", null);
        // Clearing both static fields mimics a process start in which the preview's input is gone;
        // recreate then shows that the screen finishes.
        ReflectionHelpers.setStaticField(MediaPreviewActivity.class, "mediaModelIn", null);
        assertTrue(controller.recreate().get().isFinishing());
    }

    /**
     * Opens My sessions, taps its first row, and returns the SingleSessionActivity that this
     * started, already set up.
     */
    private static ActivityController<SingleSessionActivity> openFirstSession() {
        ListView list = Robolectric.buildActivity(MySessionsActivity.class).setup().get().findViewById(R.id.my_sessions_act_list_view);
        idle();
        list.getChildAt(0).performClick();
        return launched(SingleSessionActivity.class);
    }

    private static void assertShared(Activity activity, String type, File file) {
        // The share request is a chooser; the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider authority, not a file URI. Its
        // path ends with the shared file's name.
        assertEquals("com.pellarel.eco_popper.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(file.getName()));
        // The receiver needs read permission on the content URI; without this flag it could not
        // open the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static View page(ViewPager pager, int position) {
        // For a position the pager already holds, instantiateItem returns that fragment, so the
        // view returned is the page on screen.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return fragment.getView();
    }

    /** A session in the database, with media of these files. */
    static Session addSession(String name, File... files) {
        // Every session gets the same creation time, place and average temperature, 21. The
        // asserts in the tests above expect these values.
        Session session = new Session();
        session.setName(name);
        // 1500000000000 ms is the base time that the date asserts format.
        session.setCreatedAt(new Date(1500000000000L));
        session.setLatLngAddress(new LatLngAddress(32.0636, 34.7715, "12 Herzl St, Tel Aviv-Yafo"));
        session.setAvrTemp(21);
        // The session is inserted before the media loop, which reads session.getId() to link each
        // medium.
        new SessionsDbHandler(EcoApplication.getContext()).insert(session);
        // The index doubles as the day offset. For example, the third file, index 2, is dated
        // 1500000000000 + 2 × 86400000 ms.
        for (int day = 0; day < files.length; day++) {
            File file = files[day];
            // Names ending in .mp4 are stored as type 1 and all others as type 0, so the empty
            // unreadable.mp4 still counts as a video.
            MediaModel media = new MediaModel("file://" + file.getAbsolutePath(), file.getName().endsWith(".mp4") ? 1 : 0);
            media.setSessionId(session.getId());
            media.setCreatedAt(new Date(1500000000000L + day * 86400000L));
            media.insert();
        }
        return session;
    }

    /** A file of this name, read as a video of one frame. */
    static File clip(String name) throws IOException {
        File clip = file(name);
        // The metadata is keyed by the absolute path: a 64 by 48 video with duration 0 and a
        // single frame at time 0.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return clip;
    }

    static File file(String name) throws IOException {
        // Files go under Eco-Popper in external storage, the same folder that holds the thumbnails
        // directory.
        File file = new File(Environment.getExternalStorageDirectory(), "Eco-Popper/" + name);
        // Creates the parent folders so createNewFile does not fail on a missing directory.
        file.getParentFile().mkdirs();
        // Fails the test if the file already exists, so one name can be made only once per test.
        assertTrue(file.createNewFile());
        return file;
    }

    static <T extends Activity> ActivityController<T> launched(Class<T> type) {
        // Takes the next start request from the application's queue. Each call consumes one entry,
        // so calls must follow the order in which activities were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the received intent so that its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every main-looper task that is due at the current clock, without moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The 20000 ms limit is on the wall clock, because answers come from real background
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping 20 ms gives background threads time to post their answers before the looper
            // runs again.
            Thread.sleep(20);
            idle();
        }
    }
}
