/*
 * Robolectric tests of the where-to-fish screens: the map with station markers, the user's own
 * spots, and the forecast, together with the screens for adding, viewing, editing and searching
 * spots. signedInHere prepares each test. It resets the shared static state and grants location
 * with GPS on and a fix at LAT, LNG, then signs in with the backend and loads the fish types
 * before any screen is built. The tests build WhereToFishActivity, get its map through mapOf, and
 * use waitFor to run the main looper and its clock until background answers arrive. They then
 * follow each activity started for a result by building it from that intent and handing its result
 * back by hand, as backToMap does along the editor, page, and map chain.
 */
package com.pellarel.eco_popper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import androidx.core.content.FileProvider;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.db.sessions.SessionsDbHandler;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.LocManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.serverapi.auth.ApiSignIn;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishTypes;
import com.pellarel.eco_popper.ui.activities.AddSpotActivity;
import com.pellarel.eco_popper.ui.activities.FishingAreaActivity;
import com.pellarel.eco_popper.ui.activities.SearchFishingAreasActivity;
import com.pellarel.eco_popper.ui.activities.WhereToFishActivity;
import com.pellarel.eco_popper.ui.adapters.FishTypesAdapter;
import com.pellarel.eco_popper.ui.dialogs.LocationDisabledDialog;
import com.pellarel.eco_popper.ui.dialogs.TutorialMapDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The where-to-fish screens as a user runs them, against the backend stand-in and the Mapbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WhereToFishJobsTest {
    /** The user stands at the backend's Tel Aviv Marina station. */
    private static final double LAT = 32.0878, LNG = 34.7650;
    /**
     * Started once for the class and stopped after its last test.
     */
    private static BackendServer backend;

    private Application app;
    private LocationManager locationManager;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void signedInHere() throws Exception {
        // Cleared so that no database helper from an earlier test is reused.
        DbOpenHelper.instance = null;
        // FileProvider keeps the roots of the first test's external storage; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // A new process: no position kept from an earlier test.
        ReflectionHelpers.setStaticField(LocManager.class, "instance", null);
        // The application and location service are kept in fields for the helpers and for tests
        // that change location or network settings.
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so no screen asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix at the user's position is set before any screen reads a location.
        locateUser();
        UserManager.getInstance().setFireBaseToken("stand-in:angler");
        // Metric units, so temperatures are expected in °C.
        UserManager.getInstance().setUnits(UserManager.METRIC);
        // The count is 2, one per request. Each request counts down on success and on failure
        // alike, so the wait ends either way, and the fish assert below catches a failed fish-type
        // call.
        final CountDownLatch done = new CountDownLatch(2);
        Action countDown = done::countDown;
        new ApiSignIn(app).request(countDown, countDown);
        new ApiGetFishTypes(app).request(countDown, countDown);
        // Fails if either request has not answered within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(UserManager.getInstance().getSweetWaterFish().isEmpty());
    }

    /**
     * The map shows station markers and the user's spot, a station's reading, and the forecast in
     * metric units, and "my location" brings the camera back.
     */
    @Test
    public void mapShowsStationsOwnSpotAndForecastInChosenUnits() throws Exception {
        // The own spot lies 0.001° north of the user, with no fish and no photo.
        FishingArea own = spot("North pier", LAT + 0.001, LNG, false, "", "");
        Activity activity = Robolectric.buildActivity(WhereToFishActivity.class).setup().get();
        final MapboxMap map = mapOf(activity);
        waitFor(() -> !map.getMarkers().isEmpty());
        List<Marker> markers = map.getMarkers();

        // stations first: a tap shows the reading in °C and salinity; the user's own spot comes last
        View window = mapView(activity).performMarkerClick(markers.get(0));
        // One or more digits, an optional single decimal, then a ring-above sign and C, for
        // example 21.5˚C.
        assertTrue(text(window, R.id.sensorMarkerWindowTemp).matches("-?\\d+(\\.\\d)?\u02daC"));
        // Salinity such as 38.2 ppt, with a trailing space.
        assertTrue(text(window, R.id.sensorMarkerWindowWater).matches("\\d+(\\.\\d)? ppt "));
        Marker last = markers.get(markers.size() - 1);
        // The own spot's marker is the last in the list.
        assertEquals(own.getLatLng().getLatitude(), last.getPosition().getLatitude(), 1e-9);

        // The forecast section becomes visible and its temperature is filled in only after the
        // answer arrives.
        waitFor(() -> activity.findViewById(R.id.mapFragForecastTopLayout).getVisibility() == View.VISIBLE
                && !text(activity, R.id.mapFragTemp).isEmpty());
        // The current temperature is a whole number, for example -3˚C.
        assertTrue(text(activity, R.id.mapFragTemp).matches("-?\\d+\u02daC"));
        assertTrue(text(activity, R.id.mapFragIconFeelLikeTemp).matches("feels like -?\\d+\u02daC"));
        assertFalse(text(activity, R.id.mapFragWindParam).isEmpty());
        ListView daily = activity.findViewById(R.id.mapFragListView);
        HeaderViewListAdapter lists = (HeaderViewListAdapter) daily.getAdapter();
        // The wrapped adapter holds the 7 daily rows. Position 0 of the header-aware adapter is
        // the header, whose list shows 24 hourly items.
        assertEquals(7, lists.getWrappedAdapter().getCount());
        RecyclerView hourly = lists.getView(0, null, daily).findViewById(R.id.forecastFragHeader);
        assertEquals(24, hourly.getAdapter().getItemCount());

        // panned away, "my location" brings the map back to the user
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(0, 0)).build()), 1);
        activity.findViewById(R.id.mapFragMyLocation).performClick();
        // The camera comes back to the user's fix.
        assertEquals(LAT, map.getCameraPosition().target.getLatitude(), 1e-9);
    }

    /**
     * With location off the map screen shows a blocking dialog and no map until location is back
     * on; the tutorial dialog is shown once across two screens.
     */
    @Test
    public void locationOffBlocksTheMapAndTheTutorialShowsOnce() {
        // Location is switched off for the whole device, not for one provider.
        shadowOf(locationManager).setLocationEnabled(false);
        var controller = Robolectric.buildActivity(WhereToFishActivity.class).setup();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocationDisabledDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While location is off the map view is not in the layout.
        assertNull(controller.get().findViewById(R.id.map_box_view));

        shadowOf(locationManager).setLocationEnabled(true);
        // Pausing and resuming makes the screen check location again.
        controller.pause().resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(controller.get().findViewById(R.id.map_box_view));

        // A second map screen is built in the same test.
        Robolectric.buildActivity(WhereToFishActivity.class).setup();
        long tutorials = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof TutorialMapDialog).count();
        // getShownDialogs covers every dialog shown during the test, so a count of 1 means the
        // second screen did not show the tutorial again.
        assertEquals(1, tutorials);
    }

    /**
     * A long press starts the add-spot screen at that point; a spot saved with a photo and one
     * fish is stored and drawn last on the map.
     */
    @Test
    public void longPressAddsSpotWithPhotoAndFish() throws Exception {
        Activity activity = Robolectric.buildActivity(WhereToFishActivity.class).setup().get();
        final MapboxMap map = mapOf(activity);
        waitFor(() -> !map.getMarkers().isEmpty());
        int stations = map.getMarkers().size();
        // A point 0.01° north and 0.01° east of the user.
        LatLng point = new LatLng(LAT + 0.01, LNG + 0.01);
        mapView(activity).performLongPress(point);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The add-spot screen is started for request code 1010.
        assertEquals(1010, started.requestCode);
        Activity addSpot = Robolectric.buildActivity(AddSpotActivity.class, started.intent).setup().get();
        // The location field starts filled with the pressed coordinates as "lat, lng".
        assertEquals(point.getLatitude() + ", " + point.getLongitude(), text(addSpot, R.id.location_edit_text));

        // the name is required: nothing is saved without it
        addSpot.findViewById(R.id.add_spot_btn).performClick();
        // Without a name the button neither finishes the screen nor stores anything.
        assertFalse(addSpot.isFinishing());
        assertTrue(FishingArea.getFishingAreaFromDb().isEmpty());

        type(addSpot, R.id.spot_name_edit_text, "Lagoon");
        type(addSpot, R.id.desc_edit_text, "Carp at dawn");
        // The typed text replaces the coordinates and is stored as the spot's address.
        type(addSpot, R.id.location_edit_text, "South lagoon");
        String photo = takePhoto(addSpot);
        // Choosing sweet water fills the fish list with sweet-water kinds; idle lets the list bind
        // its rows.
        addSpot.findViewById(R.id.sweet_water_button).performClick();
        idle();
        RecyclerView fish = addSpot.findViewById(R.id.recycler_view);
        // Selects the first sweet-water fish.
        fish.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout).performClick();
        addSpot.findViewById(R.id.add_spot_btn).performClick();

        // Saving finishes the screen with result code 1011.
        assertEquals(1011, shadowOf(addSpot).getResultCode());
        FishingArea saved = FishingArea.getFishingAreaFromDb().get(0);
        assertEquals("Lagoon", saved.getName());
        assertEquals("Carp at dawn", saved.getDescription());
        assertEquals("South lagoon", saved.getAddress());
        assertEquals(photo, saved.getPhoto());
        assertFalse(saved.isSaltyWater());
        // The stored list is each selected fish id followed by a comma; for id 7 it would be "7,".
        assertEquals(UserManager.getInstance().getSweetWaterFish().get(0).getIdStr() + ",", saved.getFishTypesCsv());

        // the map redraws the stations with the new spot, which comes last
        shadowOf(activity).receiveResult(started.intent, 1011, null);
        waitFor(() -> map.getMarkers().size() == stations + 1);
        // The new spot is drawn after all the stations, at index stations.
        assertEquals(point.getLatitude(), map.getMarkers().get(stations).getPosition().getLatitude(), 1e-9);
    }

    /**
     * A spot's page shows its info, its fish, and the media of a session at the same place; an
     * edit keeps the stored water type, fish and photo.
     */
    @Test
    public void spotPageShowsInfoAndMediaAndAnEditIsKept() throws Exception {
        // One file serves as the spot's photo and as the session's image.
        File picture = new File(app.getFilesDir(), "catch.jpg");
        assertTrue(picture.createNewFile());
        // The own spot has fish "7," and this photo.
        FishingArea own = spot("North pier", LAT + 0.002, LNG, false, "7,", picture.getAbsolutePath());
        Session session = new Session();
        // Session id 1 sits at the user's position, with one image.
        session.setId(1);
        session.setCreatedAt(new Date());
        session.setLatLngAddress(new LatLngAddress(LAT, LNG, "Marina"));
        new SessionsDbHandler(app).insert(session);
        MediaModel media = new MediaModel("file://" + picture.getAbsolutePath(), MediaModel.IMAGE);
        media.setSessionId(session.getId());
        media.setCreatedAt(new Date());
        media.insert();
        // UserManager is reloaded from the database after these direct inserts.
        UserManager.getInstance().loadAll();

        Activity activity = Robolectric.buildActivity(WhereToFishActivity.class).setup().get();
        MapboxMap map = mapOf(activity);
        // Opens the own spot's page; the marker count is then kept to compare after the edit.
        Intent pageIntent = openOwnSpot(activity, map);
        int markers = map.getMarkers().size();
        Activity page = Robolectric.buildActivity(FishingAreaActivity.class, pageIntent).setup().get();
        idle();
        assertEquals("North pier", text(page, R.id.fishingAreaInfoName));
        // Spots that are not salty are labelled Sweet Water.
        assertEquals("Sweet Water", text(page, R.id.fishingAreaInfoIsSalty));
        // The no-photo text is hidden because the spot has a photo.
        assertEquals(View.GONE, page.findViewById(R.id.fishingAreaInfoNoPhoto).getVisibility());
        RecyclerView fish = page.findViewById(R.id.fishingAreaInfoRecyclerView);
        // The list "7," names a single fish.
        assertEquals(1, fish.getAdapter().getItemCount());
        page.findViewById(R.id.media_tab).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.media_container).getVisibility());
        // The media tab's grid shows the session's one image.
        assertEquals(1, ((GridView) page.findViewById(R.id.fishingAreaMediaGrid)).getAdapter().getCount());

        // edit: the stored address, water and fish come back, and the change is kept with them
        page.findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        // The edit request carries the spot's id under fishing_area_id.
        assertEquals((long) own.getId(), edit.intent.getLongExtra("fishing_area_id", -1));
        Activity addSpot = Robolectric.buildActivity(AddSpotActivity.class, edit.intent).setup().get();
        // The address field shows the stored address that spot() gives every spot.
        assertEquals("South pier", text(addSpot, R.id.location_edit_text));
        // The editor's map is centred on the spot's latitude.
        assertEquals(LAT + 0.002, mapOf(addSpot).getCameraPosition().target.getLatitude(), 1e-9);
        FishTypesAdapter adapter = (FishTypesAdapter) ((RecyclerView) addSpot.findViewById(R.id.recycler_view)).getAdapter();
        // All sweet-water fish are listed, and the stored "7," comes back preselected.
        assertEquals(UserManager.getInstance().getSweetWaterFish().size(), adapter.getItemCount());
        assertEquals("7,", adapter.getSelectedFishTypeCsv());
        type(addSpot, R.id.spot_name_edit_text, "North pier east");
        type(addSpot, R.id.location_edit_text, "Harbour gate");
        addSpot.findViewById(R.id.add_spot_btn).performClick();

        // The name and address changed; the fish, water type and photo are kept as stored.
        FishingArea kept = FishingArea.getFishingAreaById(own.getId());
        assertEquals("North pier east", kept.getName());
        assertEquals("Harbour gate", kept.getAddress());
        assertEquals("7,", kept.getFishTypesCsv());
        assertFalse(kept.isSaltyWater());
        assertEquals(picture.getAbsolutePath(), kept.getPhoto());
        // The result goes back through the page to the map; the marker count is unchanged, since
        // an edit adds no marker.
        backToMap(activity, pageIntent, page, edit, addSpot);
        assertEquals(markers, map.getMarkers().size());
    }

    /**
     * Recreating the spot's page keeps its spot and leaves exactly one map view in its layout.
     */
    @Test
    public void spotPageKeepsItsSpotAndOneMapAcrossARotation() throws Exception {
        // A salty spot at the user's own position.
        spot("North pier", LAT, LNG, true, "", "");
        Activity activity = Robolectric.buildActivity(WhereToFishActivity.class).setup().get();
        Intent pageIntent = openOwnSpot(activity, mapOf(activity));
        var page = Robolectric.buildActivity(FishingAreaActivity.class, pageIntent).setup();
        idle();
        page.recreate();
        idle();
        assertEquals("North pier", text(page.get(), R.id.fishingAreaInfoName));
        // mapViews counts MapView instances in the whole view tree; 1 means the recreated page did
        // not add a second map.
        assertEquals(1, mapViews(page.get().getWindow().getDecorView()));
    }

    /**
     * After a pause and resume the forecast still follows camera moves.
     */
    @Test
    public void forecastFollowsTheMapAfterTheScreenIsPausedAndResumed() throws Exception {
        var controller = Robolectric.buildActivity(WhereToFishActivity.class).setup();
        Activity activity = controller.get();
        MapboxMap map = mapOf(activity);
        waitFor(() -> !text(activity, R.id.mapFragTemp).isEmpty());
        // The first temperature, to compare against after the pan.
        String here = text(activity, R.id.mapFragTemp);
        // the screen goes off and on, then the user pans far north
        controller.pause().resume();
        // A pan far north at zoom 15 should bring a different temperature.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(70, 25)).zoom(15).build()), 1);
        waitFor(() -> !text(activity, R.id.mapFragTemp).equals(here));
    }

    /**
     * Map screens left at once leave nothing running. The test has no assert of its own and fails
     * only if work left behind throws while the clock runs on.
     */
    @Test
    public void mapScreensLeftRightAwayKeepNothingRunning() throws Exception {
        spot("North pier", LAT, LNG, true, "", "");
        var controller = Robolectric.buildActivity(WhereToFishActivity.class).setup();
        MapboxMap map = mapOf(controller.get());
        Intent pageIntent = openOwnSpot(controller.get(), map);
        // the spot page, left before its map is ready
        Robolectric.buildActivity(FishingAreaActivity.class, pageIntent).create().start().resume().pause().stop().destroy();
        // Runs whatever the destroyed spot page left on the looper.
        idle();
        // the map, left within a second after a pan
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(LAT, LNG + 0.01)).zoom(15).build()), 1);
        // Only 500 ms pass after the pan, less than a second, so work set off by the pan is still
        // waiting when the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause().stop().destroy();
        // Two more seconds of clock let any delayed task run after the destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * A spot deleted from its editor leaves the database and the map, and the search screen then
     * shows its empty view.
     */
    @Test
    public void deletedSpotLeavesMapAndSearch() throws Exception {
        spot("North pier", LAT, LNG, true, "", "");
        Activity activity = Robolectric.buildActivity(WhereToFishActivity.class).setup().get();
        MapboxMap map = mapOf(activity);
        Intent pageIntent = openOwnSpot(activity, map);
        // Every marker except the own spot, which comes last.
        int stations = map.getMarkers().size() - 1;
        Activity page = Robolectric.buildActivity(FishingAreaActivity.class, pageIntent).setup().get();
        // The no-photo text shows because the spot's photo is empty.
        assertEquals(View.VISIBLE, page.findViewById(R.id.fishingAreaInfoNoPhoto).getVisibility());
        page.findViewById(R.id.edit_btn).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        Activity addSpot = Robolectric.buildActivity(AddSpotActivity.class, edit.intent).setup().get();
        addSpot.findViewById(R.id.delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation dialog's delete_btn carries out the deletion.
        confirm.findViewById(R.id.delete_btn).performClick();

        assertTrue(FishingArea.getFishingAreaFromDb().isEmpty());
        backToMap(activity, pageIntent, page, edit, addSpot);
        // The map is back to the station markers only.
        waitFor(() -> map.getMarkers().size() == stations);

        // no spots: the search says so
        Activity search = Robolectric.buildActivity(SearchFishingAreasActivity.class).setup().get();
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());
    }

    /**
     * The search lists the own spots and filters them by typed text; tapping a result moves the
     * map to that spot, even when the results arrive at a recreated map.
     */
    @Test
    public void searchFiltersOwnSpotsAndTheMapMovesToTheOneTapped() throws Exception {
        spot("North pier", LAT, LNG, true, "", "");
        // A second spot far from the user, so the camera visibly moves to it.
        FishingArea lake = spot("Lake house", 32.79, 35.54, false, "", "");
        ActivityController<WhereToFishActivity> controller = Robolectric.buildActivity(WhereToFishActivity.class).setup();
        Activity activity = controller.get();
        MapboxMap map = mapOf(activity);
        activity.findViewById(R.id.search_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(SearchFishingAreasActivity.class, started.intent).setup().get();
        ListView list = search.findViewById(R.id.list_view);
        // Both own spots are listed before any filter.
        assertEquals(2, list.getAdapter().getCount());

        // Uppercase LAKE still matches "Lake house", so the filter ignores case.
        type(search, R.id.search_edit_text, "LAKE");
        assertEquals(1, list.getAdapter().getCount());
        // Lays out the list rows so that getChildAt can return the remaining one.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        // Tapping a result finishes the search with result code 1923.
        assertEquals(1923, shadowOf(search).getResultCode());

        shadowOf(activity).receiveResult(started.intent, 1923, shadowOf(search).getResultIntent());
        // The map centres on the tapped spot's latitude, 32.79.
        assertEquals(lake.getLatLng().getLatitude(), map.getCameraPosition().target.getLatitude(), 1e-9);

        // made anew (turned) while a search or a new spot is open: as Android does, their results
        // come before the new screen resumes and loads its map.
        mapView(activity).performLongPress(new LatLng(LAT, LNG));
        // A long press opens the add-spot screen, whose result is also delivered to the recreated
        // screen below.
        Intent addSpot = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // The state is saved and passed through create, restoreInstanceState and postCreate, as
        // when the screen is recreated, while resume is held back.
        controller.saveInstanceState(state);
        ActivityController<WhereToFishActivity> turned = Robolectric.buildActivity(WhereToFishActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // Both results arrive before resume, while the new screen's map is not yet loaded.
        shadowOf(turned.get()).receiveResult(started.intent, 1923, shadowOf(search).getResultIntent());
        shadowOf(turned.get()).receiveResult(addSpot, 1011, null);
        turned.resume();
        idle();
        // Handling results before the map is loaded must not finish the screen.
        assertFalse(turned.get().isFinishing());
    }

    /**
     * With no network the map shows no forecast but still starts the add-spot screen on a long
     * press.
     */
    @Test
    public void withoutTheBackendTheMapShowsNoForecastAndStillTakesSpots() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(WhereToFishActivity.class).setup().get();
        mapOf(activity);
        // Five seconds of clock let any forecast attempt run and give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.mapFragForecastTopLayout).getVisibility());
        assertEquals("", text(activity, R.id.mapFragTemp));

        mapView(activity).performLongPress(new LatLng(LAT, LNG));
        // Adding a spot does not depend on the network.
        assertEquals(AddSpotActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers

    private void locateUser() {
        // A GPS fix at LAT, LNG with its time set to now.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * Stores a spot with a fixed description and the address South pier; addFishingAreaToDb runs
     * after every setter, so all the values are stored.
     */
    private static FishingArea spot(String name, double lat, double lng, boolean salty, String fishCsv, String photo) {
        FishingArea spot = new FishingArea();
        spot.setName(name);
        spot.setDescription("Bass under the pier");
        spot.setAddress("South pier");
        spot.setLatLng(lat, lng);
        spot.setPhoto(photo);
        spot.setSaltyWater(salty);
        spot.setFishTypesCsv(fishCsv);
        spot.addFishingAreaToDb();
        return spot;
    }

    /**
     * The gallery asks for images; the camera is cancelled once (the photo stays unset), then its
     * shot is kept: the path of the file it was given.
     */
    private String takePhoto(Activity addSpot) {
        // Sheet item 1 starts a chooser; the gallery request inside it asks for images from
        // external storage.
        Intent gallery = pickFromSheet(addSpot, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        assertEquals("image/*", gallery.getType());

        // Registers an activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // capture request resolves to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        Uri output = null;
        // The camera is asked twice: first cancelled, then answered OK. The output URI is read
        // each time, so the second one is kept.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            Intent shot = pickFromSheet(addSpot, 0);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
            output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            shadowOf(addSpot).receiveResult(shot, result, null);
            // The photo hint stays visible after the cancel and is hidden once a shot is taken.
            assertEquals(result == Activity.RESULT_OK ? View.GONE : View.VISIBLE,
                    addSpot.findViewById(R.id.addSpotPhotoText).getVisibility());
        }
        // The photo's path is the external Pictures folder joined with the last segment of the
        // output URI given to the camera.
        return new File(addSpot.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).getAbsolutePath();
    }

    /** Opens the photo source sheet, taps its item at this place and returns what that starts. */
    private static Intent pickFromSheet(Activity addSpot, int position) {
        addSpot.findViewById(R.id.addSpotAddPhoto).performClick();
        // The photo source sheet is the latest dialog; its grid is the bottom-sheet library's grid
        // view.
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Clicks the item with a view made by the adapter, since the grid may not have laid out
        // its children yet.
        sheet.performItemClick(sheet.getAdapter().getView(position, null, sheet), position, sheet.getAdapter().getItemId(position));
        idle();
        // The tapped item starts an activity for a result; this returns its intent.
        return shadowOf(addSpot).getNextStartedActivityForResult().intent;
    }

    /** Taps the user's own spot (the marker at its place) and returns the page it starts for 2010. */
    private static Intent openOwnSpot(Activity activity, final MapboxMap map) throws InterruptedException {
        // The map's markers are loaded before one is tapped.
        waitFor(() -> !map.getMarkers().isEmpty());
        List<Marker> markers = map.getMarkers();
        // Tapping the own spot's marker, the last in the list, shows no info window and so returns
        // null.
        assertNull(mapView(activity).performMarkerClick(markers.get(markers.size() - 1)));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The spot's page is started for request code 2010.
        assertEquals(2010, started.requestCode);
        return started.intent;
    }

    /** The editor's result goes through the spot's page to the map, as Android hands results back. */
    private static void backToMap(Activity map, Intent pageIntent, Activity page, ShadowActivity.IntentForResult edit, Activity addSpot) {
        // The editor must already be finishing when its result is handed back.
        assertTrue(addSpot.isFinishing());
        // The page receives the editor's result code and then finishes with a result of its own.
        shadowOf(page).receiveResult(edit.intent, shadowOf(addSpot).getResultCode(), null);
        assertTrue(page.isFinishing());
        // The map receives the page's result code; idle lets it act on it.
        shadowOf(map).receiveResult(pageIntent, shadowOf(page).getResultCode(), null);
        idle();
    }

    private static MapView mapView(Activity activity) {
        return activity.findViewById(R.id.map_box_view);
    }

    private static int mapViews(View view) {
        // Counts this view if it is a MapView, then recurses into the children of any ViewGroup.
        int count = view instanceof MapView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += mapViews(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static MapboxMap mapOf(Activity activity) {
        // A one-element array holds the map, because the callback cannot assign a local variable.
        final MapboxMap[] map = new MapboxMap[1];
        // Lets the map view finish its setup before the request.
        idle();
        mapView(activity).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map[0] = mapboxMap;
            }
        });
        // Delivers the ready callback. If it is not delivered, this returns null.
        idle();
        return map[0];
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread, its clock included, until the background calls have answered. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds: each sleeps 25 ms of real time for background answers, then moves the
        // clock by 250 ms so delayed tasks run. That is at most 5 s of real time and 50 s of
        // clock.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // Fails if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
