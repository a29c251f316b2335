/*
 * Drives the app's API classes, job service and geocoding against a local HTTP backend that
 * TestBackend starts once for the class. Each callback pushes a label, message or value into one
 * blocking queue, and next() waits up to ten seconds for the next entry, so every request is
 * checked in the order it was made even when its answer comes later. Before each test the database
 * helper is reset and UserManager cleared, leaving no user, an empty Firebase token and no DarkSky
 * key; tests that need identity set a token of FirebaseUser.ID_TOKEN_PREFIX plus a user id of
 * their own.
 */
package com.pellarel.eco_popper.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import com.google.firebase.auth.FirebaseUser;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.jobs.RegisterPopperJob;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.serverapi.auth.ApiCreateUser;
import com.pellarel.eco_popper.framework.serverapi.auth.ApiLogin;
import com.pellarel.eco_popper.framework.serverapi.auth.ApiSignIn;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiDeleteFishingArea;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishTypes;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishingSpots;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetForecast;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiPostFishingAreas;
import com.pellarel.eco_popper.framework.serverapi.outer.GeocodingService;
import com.pellarel.eco_popper.framework.serverapi.users.ApiGetMe;
import com.pellarel.model.events.PopperData;
import com.pellarel.model.events.PopperDataEvent;
import com.pellarel.TestBackend;
import com.pellarel.stubs.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The server calls as the app makes them, against the backend stand-in and its forecast and geocoding. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Static because it spans the class; failuresReachOnFail stops it and puts a new server on the
     * same port here, which stopBackend then stops.
     */
    private static BackendServer backend;

    /**
     * Callbacks from say, failed and value add to it and next removes from it; JUnit makes a new
     * instance per test, so entries never carry over between tests.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private Context context;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void signedOut() {
        context = EcoApplication.getContext();
        DbOpenHelper.instance = null;
        UserManager.getInstance().clearAll();
        UserManager.getInstance().setFireBaseToken("");
        // Starting without a key lets createdUserIsStoredAndSignedIn tell its sign-in has finished
        // by the key turning non-null.
        UserManager.getInstance().setDarkSkyKey(null);
    }

    @Test
    public void registeredPopperGetsItsColourAndComesBackWithSignIn() throws Exception {
        UserManager.getInstance().setFireBaseToken(FirebaseUser.ID_TOKEN_PREFIX + "angler1");
        Popper popper = new Popper();
        popper.setMacAddress("AA:BB:CC:00:11:22");
        popper.setPcbSerialNumber("PCB-0042");
        popper.setFirmwareVersion("3.1");
        popper.registerPopper(context);
        // Registering leaves a pending job with id 1; the test builds the service itself and
        // starts it with that job's id and extras.
        JobInfo job = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        RegisterPopperJob service = Robolectric.setupService(RegisterPopperJob.class);
        service.onStartJob(parameters(job));
        // The job finishes later, so the test polls until the shadow reports it finished, then a
        // false reschedule flag marks success.
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        Popper stored = Popper.getMyPoppersFromDb().get(0);
        assertEquals("PCB-0042", stored.getPcbSerialNumber());
        assertNotEquals("UNKNOWN", stored.getName()); // a colour the app knows

        // Deleting the local poppers before sign-in shows the sign-in response restores them, with
        // the same colour as registered.
        popper.deleteAll();
        new ApiSignIn(context).request(say("signed in"), say("failed"));
        assertEquals("signed in", next());
        // The sign-in response also grants strike-spot creation and stores the DarkSky key and a
        // map key starting with pk.
        assertTrue(UserManager.getInstance().canCreateStrikeSpot());
        assertNotNull(UserManager.getInstance().getDarkSkyKey());
        assertTrue(UserManager.getInstance().getMapBoxKey().startsWith("pk."));
        assertEquals(stored.getColor(), Popper.getMyPoppersFromDb().get(0).getColor());
    }

    @Test
    public void createdUserIsStoredAndSignedIn() throws Exception {
        String token = FirebaseUser.ID_TOKEN_PREFIX + "angler2";
        UserManager.getInstance().setFireBaseToken(token);
        new ApiCreateUser(context).createUser("angler2", "Dana", "Levi", "dana@example.com", null, token, say("created"), failed());
        // Success is reported first; the sign-in it starts is awaited separately below.
        assertEquals("created", next());
        assertEquals("angler2", UserManager.getInstance().getUserId());
        await(() -> UserManager.getInstance().getDarkSkyKey() != null); // the sign-in it starts
    }

    @Test
    public void mailAccountKeepsItsFishingAreas() throws Exception {
        new ApiCreateUser(context).request("Noa", "Bar", "noa@example.com", "secret1", say("signed up"), failed());
        assertEquals("signed up", next());
        String token = UserManager.getInstance().getUserId();
        // An e-mail sign-up stores a 32-character user id, which login later must give back.
        assertEquals(32, token.length());

        ApiPostFishingAreas areas = new ApiPostFishingAreas(context);
        areas.request("Pier", "night bass", "12 Herzl St", new LatLng(32.06, 34.77),
                new ArrayList<>(Arrays.asList("1", "6")), say("created"), say("failed"));
        assertEquals("created", next());
        FishingArea area = UserManager.getInstance().getUser().getMyFishingAreas().get(0);
        // Ids 1 and 6 come back as names joined with a comma and a space.
        assertEquals("Bluefish, Largemouth Bass", area.getFishTypesString());
        area.setId(Long.parseLong(area.getIdStr()));
        // Empty strings and a null fish list are passed; after the login below the name and
        // latitude are the new ones and the fish list is empty.
        areas.edit(area, "North pier", "", "", new LatLng(32.07, 34.77), null, say("edited"), failed());
        assertEquals("edited", next());

        UserManager.getInstance().clearAll();
        // A wrong password gives onFail; the same address in a different letter case then
        // succeeds, so the e-mail match ignores case.
        new ApiLogin(context).request("noa@example.com", "secret2", say("logged in"), say("refused"));
        assertEquals("refused", next());
        new ApiLogin(context).request("Noa@example.com", "secret1", say("logged in"), say("refused"));
        assertEquals("logged in", next());
        // Login restores the same 32-character id and the areas stored under it.
        assertEquals(token, UserManager.getInstance().getUserId());
        FishingArea edited = UserManager.getInstance().getUser().getMyFishingAreas().get(0);
        assertEquals("North pier", edited.getName());
        assertEquals(32.07, edited.getLatLng().getLatitude(), 1e-9);
        assertTrue(edited.getFishTypes().isEmpty());

        new ApiDeleteFishingArea(context).delete(area, say("deleted"), say("failed"));
        assertEquals("deleted", next());
        // Fetching the user again after the delete reloads the areas, now empty.
        new ApiGetMe(context).request(say("fetched"), say("failed"));
        assertEquals("fetched", next());
        assertTrue(UserManager.getInstance().getUser().getMyFishingAreas().isEmpty());
    }

    @Test
    public void fishTypesAreSplitIntoSaltAndSweetWater() throws Exception {
        UserManager.getInstance().setFireBaseToken(FirebaseUser.ID_TOKEN_PREFIX + "angler3");
        new ApiGetFishTypes(context).request(say("loaded"), say("failed"));
        assertEquals("loaded", next());
        List<FishType> salt = UserManager.getInstance().getSaltWaterFish();
        List<FishType> sweet = UserManager.getInstance().getSweetWaterFish();
        // The backend's catalogue splits into five salt-water and four sweet-water types.
        assertEquals(5, salt.size());
        assertEquals(4, sweet.size());
        assertTrue(salt.get(4).isSaltWater());
        assertEquals("Largemouth Bass", sweet.get(0).getName());
    }

    @Test
    public void spotsAreSensorReadingsAndStrikes() throws Exception {
        PopperData strike = new PopperData();
        strike.setStrike(true);
        strike.setGeoLat("32.81");
        strike.setGeoLong("35.59");
        // Sensor temperature 21500 comes back as 21.5 degrees C, a factor of 1000.
        strike.setSensorTemp(21500);
        // A strike with no coordinates; the single STRIKE spot asserted below shows it is dropped.
        PopperData noFix = new PopperData();
        noFix.setStrike(true);
        PopperDataEvent report = new PopperDataEvent();
        report.setData(Arrays.asList(noFix, strike));
        // Registers the report with the backend under this name.
        backend.events.put("popper-spots.json", report);
        UserManager.getInstance().setFireBaseToken(FirebaseUser.ID_TOKEN_PREFIX + "angler4");

        new ApiGetFishingSpots(context).request(value(), say("failed"));
        // value() is generic, so the result needs an unchecked cast.
        List<FishingArea> spots = (List<FishingArea>) next();
        // Positions 1 and 2 are sensor spots from the backend, one with salinity above 39 and one
        // below 1; strikes come last.
        FishingArea eilat = spots.get(1), galilee = spots.get(2), strikeSpot = spots.get(spots.size() - 1);
        assertEquals("SENSOR", eilat.getAreaType());
        assertTrue(eilat.getWaterSalinity() > 39 && galilee.getWaterSalinity() < 1);
        assertTrue(galilee.getWaterTempCelsius() > 10 && galilee.getWaterTempCelsius() < 32);
        assertEquals("STRIKE", strikeSpot.getAreaType());
        assertEquals(35.59, strikeSpot.getLatLng().getLongitude(), 1e-9);
        assertEquals(21.5, strikeSpot.getWaterTempCelsius(), 1e-9);
        assertEquals(1, spots.stream().filter(spot -> "STRIKE".equals(spot.getAreaType())).count());
    }

    @Test
    public void forecastIsComputedForThePlace() throws Exception {
        UserManager.getInstance().setFireBaseToken(FirebaseUser.ID_TOKEN_PREFIX + "angler5");
        new ApiSignIn(context).request(say("signed in"), say("failed"));
        // Sign-in stores the DarkSky key the forecast request uses; the last step shows a wrong
        // key is refused.
        assertEquals("signed in", next());
        ApiGetForecast api = new ApiGetForecast(context);
        api.request("32.08", "34.78", value(), say("failed"));
        Forecast telAviv = (Forecast) next();
        // 24 hourly and 8 daily entries; the first day's high is at least its low.
        assertEquals(24, telAviv.getHourly().size());
        assertEquals(8, telAviv.getDaily().size());
        double high = Double.parseDouble(telAviv.getDaily().get(0).getTemp1());
        assertTrue(high >= Double.parseDouble(telAviv.getDaily().get(0).getTemp2()) && high > 40 && high < 100);
        api.request("69.65", "18.96", value(), say("failed"));
        assertTrue(high > Double.parseDouble(((Forecast) next()).getDaily().get(0).getTemp1())); // Tromsø is colder

        // A wrong key makes the backend refuse and the request reach onFail.
        UserManager.getInstance().setDarkSkyKey("not-the-key");
        api.request("32.08", "34.78", value(), say("refused"));
        assertEquals("refused", next());
    }

    @Test
    public void geocodingFindsAddressesBothWays() throws Exception {
        GeocodingService geocoding = new GeocodingService(context);
        // The same callback serves both result arguments, so whichever fires lands in the queue.
        geocoding.getFullLocationAndCoordsFromAddress("Herzl 12, Tel Aviv", value(), value());
        LatLngAddress herzl = (LatLngAddress) next();
        assertEquals("12 Herzl St, Tel Aviv-Yafo", herzl.getAddress());
        assertEquals(32.0636, herzl.getLat(), 1e-9);
        geocoding.getCity(32.7935, 35.5320, value(), say("none"));
        assertEquals("Tiberias", next());
        geocoding.getAddressJsonArray(27.77, -82.64, value(), say("failed"));
        JSONArray nearby = (JSONArray) next();
        assertEquals(2, nearby.length());
        assertEquals("St. Petersburg, FL, USA", nearby.getJSONObject(0).getString("formatted_address"));
        // A point with no city reaches the failure callback.
        geocoding.getCity(0, 0, value(), say("none"));
        assertEquals("none", next());
    }

    @Test
    public void failuresReachOnFail() throws Exception {
        new ApiCreateUser(context).request("Ari", "Tal", "ari@example.com", "secret1", say("signed up"), failed());
        assertEquals("signed up", next());
        // A second sign-up with the same e-mail passes the server's error text to onFail.
        new ApiCreateUser(context).request("Ari", "Tal", "ari@example.com", "secret1", say("signed up"), failed());
        assertEquals("failed: e-mail already registered", next());

        UserManager.getInstance().clearAll(); // neither a bearer token nor an in_app_token
        new ApiGetMe(context).request(say("fetched"), say("refused"));
        assertEquals("refused", next());

        int port = URI.create(backend.url()).getPort();
        // With the backend stopped the connection fails and onFail gets the exception's simple
        // class name.
        backend.stop();
        HttpServer busy = null;
        try {
            new ApiCreateUser(context).request("Ari", "Tal", "ari2@example.com", "secret1", say("signed up"), failed());
            assertEquals("failed: ConnectException", next());
            // a server that answers a failure with no error text
            busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            busy.createContext("/", exchange -> {
                // Declares a body of 2 bytes to match the "{}" written next.
                exchange.sendResponseHeaders(503, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            });
            busy.start();
            new ApiCreateUser(context).request("Ari", "Tal", "ari2@example.com", "secret1", say("signed up"), failed());
            // A failure with no error text reaches onFail as the default message Error, for both
            // sign-up calls.
            assertEquals("failed: Error", next());
            new ApiCreateUser(context).createUser("angler6", "Ari", "Tal", "ari@example.com", null, "t", say("created"), failed());
            assertEquals("failed: Error", next());
        } finally {
            // The busy server is stopped first so its port is free for the new backend, which
            // later tests and stopBackend use.
            if (busy != null) busy.stop(0);
            backend = new BackendServer(port);
        }
    }

    /**
     * Ignores what the callback got and queues a fixed label.
     */
    private Action say(String what) {
        return () -> results.add(what);
    }

    /**
     * Queues the failure message prefixed with failed:, which the assertions match exactly.
     */
    private TAction<String> failed() {
        return message -> results.add("failed: " + message);
    }

    /**
     * Queues the delivered object itself, for typed results like spots, forecasts and addresses.
     */
    private <T> TAction<T> value() {
        return value -> results.add(value);
    }

    private Object next() throws InterruptedException {
        // An empty poll after ten seconds fails with no callback instead of hanging.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 20 ms and fails once ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The parameters JobScheduler hands the job: its id and extras (the constructor is hidden API). */
    private static JobParameters parameters(JobInfo job) throws Exception {
        // Picks the first public constructor taking a PersistableBundle.
        Constructor<?> constructor = Arrays.stream(JobParameters.class.getConstructors())
                .filter(c -> Arrays.asList(c.getParameterTypes()).contains(PersistableBundle.class)).findFirst().get();
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // Fills the bundle with the job's extras, every int with its id, every boolean with
            // false and the rest with null.
            args[i] = type == PersistableBundle.class ? job.getExtras() : type == int.class ? job.getId() : type == boolean.class ? false : null;
        }
        return (JobParameters) constructor.newInstance(args);
    }
}
