/*
 * Keeps app-wide user state and settings in one lazily created singleton, holding some values in
 * memory and writing others through to Prefs, where each getter reads the stored value or falls
 * back to a default. It builds and reuses the PopperManager for the device network the phone is
 * on, applying the stored video params and tracking connection state through callbacks that fire
 * POPPER_STATUS_CHANGED broadcasts. It loads saved sessions and their media from the local
 * databases into currentSessions. It also caches forecast and fishing-spot JSON, session limits,
 * units and the Firebase email-verification flag, which checkUserVerification or
 * reloadUserAndCheckEmailVerification must set before the isUserEmailVerified methods report
 * anything but false.
 */
package com.pellarel.eco_popper.framework.managers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.db.mediaFiles.MediaDbHandler;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.db.sessions.SessionsDbHandler;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.models.User;
import com.pellarel.eco_popper.framework.parsers.FishingAreaParser;
import com.pellarel.eco_popper.framework.parsers.ForecastParser;
import com.pellarel.popperapilib.PopperAppInfo;
import com.pellarel.popperapilib.PopperConnectionCallbacks;
import com.pellarel.popperapilib.PopperManager;
import com.pellarel.popperapilib.VideoParams;
import com.pellarel.sensors.SensorsModel;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pixplicity.easyprefs.library.Prefs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @TODO - change to preference manager
 */
public class UserManager {
    /**
     * Pref keys, with literal values that must stay stable so values saved under them are still
     * found.
     */
    private static final String LAST_FISHING_SPOTS = "lastFishingSpots";
    private static final String LAST_FORECAST_JSON = "lastForecastJson";
    private static final String FIRE_BASE_TOKEN = "fireBaseToken";
    public static final String POPPER_STATUS_CHANGED = "popper_status_changed";
    private static final String LAST_SESSION_ID = "lastSessionId";
    private static final String LAST_SESSION_DATE = "lastSessionDate";
    private static final String SHOULD_SHOW_NEW_USER_DIALOG = "shouldShowNewUserDialog";
    private static final String MAX_SESSION_TIME = "max_session_time";
    private static final String MAX_SESSION_DISTANCE = "max_session_distance";

    /**
     * Multiply kilometers by this to get miles, so 10 km gives 6.21371 miles.
     */
    public static double ONEMILE = 0.621371; // Kilometers to miles factor

    /**
     * Unit codes passed to setUnits; only METRIC is tested there, so US and any other value both
     * mean non-metric.
     */
    public static final int METRIC = 0;
    public static final int US = 1;

    // Video Params defaults
    private static final byte QUANT = 0;
    /**
     * Each *_KEY is the Prefs key holding a user override; the plain constants are the defaults
     * used when no override exists.
     */
    private static final String QUANT_KEY = "QUANT_KEY";
    private static final byte IDR_INTERVAL = 1;
    private static final String IDR_INTERVAL_KEY = "IDR_INTERVAL_KEY";
    private static final byte GOP_SIZE = 1;
    private static final String GOP_SIZE_KEY = "GOP_SIZE_KEY";
    private static final int BITRATE = 600;
    private static final String BITRATE_KEY = "BITRATE_KEY";

    // Private members region
    private PopperManager popperManager;
    private static UserManager instance;
    /**
     * Written only by the PopperManager connection callbacks, so it stays false until the first
     * onPopperConnected.
     */
    private boolean isPopperConnected = false;

    /**
     * Replaced as a whole by loadAll, never merged.
     */
    private ArrayList<Session> currentSessions = new ArrayList<>();
    private boolean isFirstAppLoading = true;
    private String deviceToken;
    private boolean isUserVerified = false;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }
    private SensorsModel sensorModel;

    /**
     * Builds the model only when none exists, so repeated calls keep one model until
     * stopSensorsModel drops it.
     */
    public void initSensorModel() {
        if (sensorModel == null) {
            sensorModel = new SensorsModel();
        }
    }

    /**
     * Returns null before initSensorModel and after stopSensorsModel.
     */
    public SensorsModel getSensorsModel() {
        return sensorModel;
    }

    public void stopSensorsModel() {
        sensorModel = null;
    }

    private User user;

    public void setUser(User user) {
        this.user = user;
    }

    private static final String IN_APP_TOKEN_PREFERENCE_KEY = "in_app_token";

    private String userId;

    /**
     * Reads the stored id once and keeps it in memory; with nothing stored it yields "" instead of
     * null.
     */
    public String getUserId() {
        if (userId == null)
            userId = Prefs.getString(IN_APP_TOKEN_PREFERENCE_KEY, "");

        return userId;
    }

    /**
     * Updates the memory copy and Prefs together so getUserId and later app runs agree.
     */
    public void setUserId(String id) {
        userId = id;
        Prefs.putString(IN_APP_TOKEN_PREFERENCE_KEY, id);
    }

    public User getUser() {
        return user;
    }

    /**
     * Wipes both the Prefs store and the default SharedPreferences, then writes an empty in-app
     * token back; the cached user and id are dropped so getUserId rereads and gets "", and the
     * verified flag is cleared so the next user is checked afresh.
     */
    public void clearAll() {
        // @TODO - find which pref should i save
        Prefs.clear();
        Prefs.putString(IN_APP_TOKEN_PREFERENCE_KEY, "");
        PreferenceManager.getDefaultSharedPreferences(EcoApplication.getContext()).edit().clear().commit();
        user = null;
        userId = null;
        isUserVerified = false;
    }

    public PopperManager getPopperManager() {
        return getPopperManager(false);
    }

    private String currentRealGateway;

    public PopperManager getPopperManager(boolean isForceCreateNew) {
        WifiManager wifiManager = (WifiManager) EcoApplication.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        InetAddress inetAddress = intToInetAddress(dhcpInfo.ipAddress);

        String currentGatewayString = inetAddress.getHostAddress()
                .substring(0, inetAddress.getHostAddress().lastIndexOf('.') + 1) + "1";

         if (popperManager == null
                 || currentRealGateway == null
                 || !currentGatewayString.equals(currentRealGateway)
                 || isForceCreateNew) {

            currentRealGateway = currentGatewayString;
            InetAddress currentGateway = null;
            try {
                currentGateway = InetAddress.getByName(currentGatewayString);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // The manager being replaced is stopped, so its connection and callbacks end with it.
            if (popperManager != null) {
                popperManager.stop();
            }
            popperManager = new PopperManager(EcoApplication.getContext(), currentGateway, 254, true);
            // The app info carries the "length" pref, defaulting to 2 here.
            popperManager.sendAppInfo(new PopperAppInfo("2.4.1", Prefs.getInt("length", 2)));

            // Video params are applied only while building a manager, so changes to the stored
            // values take effect on the next rebuild.
            VideoParams videoParams = new VideoParams();
            videoParams.setVideoFormat(false);
            videoParams.setGOPSize(getGopSize());
            videoParams.setBitrate(getBitrate());
            videoParams.setQuantParam(getQuant());
            videoParams.setIDRInterval(getIdrInterval());
            popperManager.setVideoParams(videoParams);

            // Each callback updates the flag and the start time before broadcasting, so receivers
            // that call isPopperConnected or getPopperConnectionTime see the new state.
            popperManager.setConnectionCallback(new PopperConnectionCallbacks() {
                @Override
                public void onPopperConnected() {
                    Log.d("wowStatus - UserManager", "onPopperConnected()");
                    UserManager.this.setPopperConnectionTime();
                    isPopperConnected = true;
                    Intent intent = new Intent(POPPER_STATUS_CHANGED);
                    EcoApplication.getContext().sendBroadcast(intent);
                }

                @Override
                public void onPopperDisconnected() {
                    Log.d("wowStatus - UserManager", "onPopperDisconnected()");
                    UserManager.this.resetPopperConnectionTime();
                    isPopperConnected = false;
                    Intent intent = new Intent(POPPER_STATUS_CHANGED);
                    EcoApplication.getContext().sendBroadcast(intent);
                    // Clears the stored MAC so a later device is not taken for the one that
                    // disconnected.
                    UserManager.getInstance().setCurrentPopperMac("");
                }
            });

            popperManager.setDebugEnabled(false);
        }
        return popperManager;
    }

    // Video params region
    public byte getIdrInterval() {
        // -999 marks "nothing stored" and selects the default; a stored value such as 5 comes back
        // as (byte) 5.
        int idrInterval = Prefs.getInt(IDR_INTERVAL_KEY, -999);
        return idrInterval != -999 ? (byte) idrInterval : IDR_INTERVAL;
    }

    public byte getQuant() {
        int quant = Prefs.getInt(QUANT_KEY, -999);
        return quant != -999 ? (byte) quant : QUANT;
    }

    public int getBitrate() {
        // Unlike the byte params, bitrate needs no marker and uses BITRATE directly as the Prefs
        // default.
        return Prefs.getInt(BITRATE_KEY, BITRATE);
    }

    public byte getGopSize() {
        int gopSize = Prefs.getInt(GOP_SIZE_KEY, -999);
        return gopSize != -999 ? (byte) gopSize : GOP_SIZE;
    }

    /**
     * Null or empty input stores the default; other text is parsed with Integer.valueOf, which
     * throws NumberFormatException on non-numeric text. The other three setters follow the same
     * rule.
     */
    public void setIdrInterval(String idrInterval) {
        if (idrInterval == null || idrInterval.isEmpty()) {
            idrInterval = String.valueOf(IDR_INTERVAL);
        }

        Prefs.putInt(IDR_INTERVAL_KEY, Integer.valueOf(idrInterval));
    }

    public void setQuant(String quant) {
        if (quant == null || quant.isEmpty()) {
            quant = String.valueOf(QUANT);
        }

        Prefs.putInt(QUANT_KEY, Integer.valueOf(quant));
    }

    public void setBitrate(String bitrate) {
        if (bitrate == null || bitrate.isEmpty()) {
            bitrate = String.valueOf(BITRATE);
        }

        Prefs.putInt(BITRATE_KEY, Integer.valueOf(bitrate));
    }

    public void setGopSize(String gopSize) {
        if (gopSize == null || gopSize.isEmpty()) {
            gopSize = String.valueOf(GOP_SIZE);
        }

        Prefs.putInt(GOP_SIZE_KEY, Integer.valueOf(gopSize));
    }

    private Calendar startLiveTime;

    public boolean isPopperConnected() {
        Log.d("wowStatus - UserManager", "isPopperConnected: " + isPopperConnected);
        return isPopperConnected;
    }

    private void resetPopperConnectionTime() {
        startLiveTime = null;
    }

    private void setPopperConnectionTime() {
        startLiveTime = Calendar.getInstance();
        startLiveTime.setTime(new Date());
    }

    /**
     * With no live connection it returns the current time, so an elapsed time measured from it
     * comes out as zero.
     */
    public Calendar getPopperConnectionTime() {
        if (startLiveTime != null)
            return startLiveTime;
        else {
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            return now;
        }
    }

    /*
    *   Return if any internet connection has been achieved & available and this is not connected to Popper's network.
    * */
    public boolean isInternetAvailable() {
        // Returns false with no active network, and false on a Wi-Fi whose SSID contains
        // "Eco-Popper", since that network belongs to the device. In every other case it returns
        // whether the active network is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager) EcoApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

            if (isWiFi) {

                WifiManager wifiManager = (WifiManager) EcoApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ssid = wifiManager.getConnectionInfo().getSSID();

                // contains rather than equals, because Android usually reports the SSID wrapped in
                // quotes.
                if (ssid.contains("Eco-Popper")) {
                    // WiFi Connected but The device is NOT connected to the internet !
                    Log.d("wowServer", "isInternetAvailable: false");
                    return false;

                }
            }

            Log.d("wowServer", "isInternetAvailable: " + isConnected);

            return isConnected;

        }
        return false;
    }

    /**
     * Both calls go through getPopperManager, which may first rebuild the manager if the network
     * address changed.
     */
    public void connectToPopper() {
        getPopperManager().stop();
        getPopperManager().start();
    }

    // Connectivity util methods region

    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress only fails on a wrong array length, and this array always has four
            // bytes.
            throw new AssertionError();
        }
    }

    private List<FishType> saltWaterFish;

    public void setSaltWaterFish(List<FishType> saltWaterFish) {
        this.saltWaterFish = saltWaterFish;
    }

    /**
     * Returns a new empty list while nothing is set, so callers never get null; the same holds for
     * getSweetWaterFish.
     */
    public List<FishType> getSaltWaterFish() {
        if (saltWaterFish == null) {
            return new ArrayList<>();
        }

        return saltWaterFish;
    }

    private List<FishType> sweetWaterFish;

    public void setSweetWaterFish(List<FishType> sweetWaterFish) {
        this.sweetWaterFish = sweetWaterFish;
    }

    public List<FishType> getSweetWaterFish() {
        if (sweetWaterFish == null) {
            return new ArrayList<>();
        }

        return sweetWaterFish;
    }

    /**
     * Reads every session row, builds a Session from the named columns, and runs one media query
     * per session through getMediaFiles. checkFiles runs on each session before currentSessions is
     * replaced. ShouldShowLocation is stored as an int, and only 1 counts as true.
     */
    public void loadAll() {
        SessionsDbHandler dbHandler = new SessionsDbHandler(EcoApplication.getContext());
        DbOpenHelper dbOpenHelper = DbOpenHelper.getInstance(EcoApplication.getContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cr = dbHandler.QueryAll(db);
        int count = cr.getCount();
        ArrayList<Session> allSessions = new ArrayList<>();

        while (count > 0 && cr.moveToNext()) {
            Session session = new Session();
            session.setName(cr.getString(cr.getColumnIndex("Name")));
            session.setCoverPhoto(cr.getString(cr.getColumnIndex("CoverPhoto")));
            session.setLatLngAddress(getLatLngAddress(cr));
            session.setCreatedAt(new Date(cr.getLong(cr.getColumnIndex("CreatedAt"))));
            session.setAppId(cr.getLong(cr.getColumnIndex("AppId")));
            session.setId(cr.getLong(cr.getColumnIndex("_id")));
            session.setAvrTemp(cr.getInt(cr.getColumnIndex("AvrTemp")));
            session.setShouldShowLocation(cr.getInt(cr.getColumnIndex("ShouldShowLocation")) == 1);
            session.setMediaFiles(getMediaFiles(session.getId()));
            session.checkFiles();
            allSessions.add(session);
        }

        currentSessions = allSessions;

        if (cr != null && !cr.isClosed()) {
            cr.close();
        }

        // Releases the reference taken on the shared DbOpenHelper's database; it stays open for
        // the other callers.
        db.close();
    }

    /**
     * Builds one MediaModel per row in the cursor's order; the LinkedHashSet keeps that order and
     * drops rows whose models compare equal.
     */
    public LinkedHashSet<MediaModel> getMediaFiles(long sessionId) {
        MediaDbHandler dbHandler = new MediaDbHandler(EcoApplication.getContext());
        LinkedHashSet<MediaModel> mediaFiles = new LinkedHashSet<>();
        Cursor cr = dbHandler.QueryAllByIdASC(sessionId);

        while (cr.moveToNext()) {
            String path = cr.getString(cr.getColumnIndex("Path"));
            int type = cr.getInt(cr.getColumnIndex("Type"));
            boolean isFromApp = cr.getInt(cr.getColumnIndex("IsFromApp")) == 1;
            long mediaSessionId = cr.getLong(cr.getColumnIndex("SessionId"));
            Date createdAt = new Date(cr.getLong(cr.getColumnIndex("CreatedAt")));
            MediaModel mediaModel = new MediaModel(path, type, isFromApp);
            mediaModel.setSessionId(mediaSessionId);
            mediaModel.setCreatedAt(createdAt);
            mediaFiles.add(mediaModel);
        }

        if (cr != null && !cr.isClosed()) {
            cr.close();
        }

        return mediaFiles;
    }

    /**
     * A null or empty Lat or Lng becomes 0; any other text must parse as a double or
     * Double.valueOf throws.
     */
    private LatLngAddress getLatLngAddress(Cursor cr) {
        String tmpLat = cr.getString(cr.getColumnIndex("Lat"));
        double lat = Double.valueOf(tmpLat == null || tmpLat.isEmpty() ? "0" : tmpLat);
        String tmpLng = cr.getString(cr.getColumnIndex("Lng"));
        double lng = Double.valueOf(tmpLng == null || tmpLng.isEmpty() ? "0" : tmpLng);
        String address = cr.getString(cr.getColumnIndex("Address"));
        return new LatLngAddress(lat, lng, address);
    }

    public ArrayList<Session> getCurrentSessions() {
        return currentSessions;
    }

    /**
     * Re-runs checkFiles on each loaded session; it does nothing before loadAll has found
     * sessions.
     */
    public void checkSessions() {
        if (currentSessions == null || currentSessions.isEmpty()) {
            return;
        }

        for (Session session : currentSessions) {
            session.checkFiles();
        }
    }

    /**
     * Removing the keys makes each getter return its default again; a manager that already exists
     * keeps its params until rebuilt.
     */
    public void resetVideoParams() {
        Prefs.remove(GOP_SIZE_KEY);
        Prefs.remove(BITRATE_KEY);
        Prefs.remove(QUANT_KEY);
        Prefs.remove(IDR_INTERVAL_KEY);
    }

    public static final String IS_UNITS_METRIC = "is_units_metric";

    /**
     * Any value other than METRIC is stored as non-metric.
     */
    public void setUnits(int units) {
        if (units == METRIC) {
            Prefs.putBoolean(IS_UNITS_METRIC, true);
        } else {
            Prefs.putBoolean(IS_UNITS_METRIC, false);
        }
    }

    /**
     * Defaults to false, so the app shows non-metric units until setUnits is called.
     */
    public boolean isUnitMetric() {
        return Prefs.getBoolean(IS_UNITS_METRIC, false);
    }

    /**
     * Asks Firebase for the instance ID token on each call.
     */
    public String getDeviceToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    private String fireBaseToken;

    public void setFireBaseToken(String fireBaseToken) {
        this.fireBaseToken = fireBaseToken;
        Prefs.putString(FIRE_BASE_TOKEN, fireBaseToken);
    }

    /**
     * Lazily loads the stored token once; "" means none has been saved.
     */
    public String getFireBaseToken() {
        if(fireBaseToken == null) {
            fireBaseToken = Prefs.getString(FIRE_BASE_TOKEN, "");
        }

        return fireBaseToken;
    }

    private boolean canCreateStrikeSpot;

    public void setCanCreateStrikeSpot(boolean canCreateStrikeSpot) {
        this.canCreateStrikeSpot = canCreateStrikeSpot;
    }

    public boolean canCreateStrikeSpot() {
        return canCreateStrikeSpot;
    }

    private String darkSkyKey;

    public void setDarkSkyKey(String key) {
        darkSkyKey = key;
    }

    public String getDarkSkyKey() {
        Log.d("wow", "getDarkSkyKey: " + darkSkyKey);
        return darkSkyKey;
    }

    private String mapBoxKey;

    public void setMapBoxKey(String key) {
        mapBoxKey = key;
    }

    public String getMapBoxKey() {
        return mapBoxKey;
    }

    // Forecast management region
    private String lastForecastJSON;

    public void setLastForecastJSON(String lastForecastJSON) {
        this.lastForecastJSON = lastForecastJSON;
        Prefs.putString(LAST_FORECAST_JSON, lastForecastJSON);
    }

    /**
     * "" stands for "no forecast saved", the value getForecastIfExist checks.
     */
    public String getLastForecastJSON() {
        if (lastForecastJSON == null) {
            lastForecastJSON = Prefs.getString(LAST_FORECAST_JSON, "");
        }

        return lastForecastJSON;
    }

    /**
     * Returns null when no forecast JSON is saved; otherwise parses the cached string on every
     * call.
     */
    public Forecast getForecastIfExist() {
        if (getLastForecastJSON().equals("")) {
            return null;
        }

        return new ForecastParser().parseToSingle(getLastForecastJSON());
    }

    // Last fishing spots request management region
    private String lastFishingSpots;

    public void setLastFishingSpotsJSON(String fishingSpotsJSON) {
        this.lastFishingSpots = fishingSpotsJSON;
        Prefs.putString(LAST_FISHING_SPOTS, fishingSpotsJSON);
    }

    public String getLastFishingSpotsJSON() {
        if (lastFishingSpots == null) {
            lastFishingSpots = Prefs.getString(LAST_FISHING_SPOTS, "");
        }

        return lastFishingSpots;
    }

    /**
     * Expects a JSON object with a "spotsList" array; with no saved JSON or a parse error it
     * returns an empty list, never null.
     */
    public List<FishingArea> getLastFishingSpotsIfExist() {
        if (getLastFishingSpotsJSON().equals("")) {
            return new ArrayList<>();
        }

        try {
            JSONArray spotsJson = new JSONObject(getLastFishingSpotsJSON()).getJSONArray("spotsList");
            return new FishingAreaParser().parseToList(spotsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    // Session presence management region
    private long lastUpdatedSessionId;

    public void setLastUpdatedSessionId(long lastUpdatedSessionId) {
        this.lastUpdatedSessionId = lastUpdatedSessionId;
        Prefs.putLong(LAST_SESSION_ID, lastUpdatedSessionId);
    }

    /**
     * Reads from Prefs, so the value survives restarts; -1 means no session id has been saved.
     */
    public long getLastUpdatedSessionId() {
        return Prefs.getLong(LAST_SESSION_ID, -1);
    }

    private long lastUpdateSessionDate;

    public void setLastUpdateSessionDate(long lastUpdateSessionDate) {
        this.lastUpdateSessionDate = lastUpdateSessionDate;
        Prefs.putLong(LAST_SESSION_DATE, lastUpdateSessionDate);
    }

    /**
     * Also read from Prefs, with -1 when no date was ever saved.
     */
    public long getLastUpdateSessionDate() {
        return Prefs.getLong(LAST_SESSION_DATE, -1);
    }

    public void setMaxSessionTime(int maxSessionTime) {
        Prefs.putInt(MAX_SESSION_TIME, maxSessionTime);
    }

    /**
     * Falls back to the remote config's hour limit until a local value is stored; the remote value
     * is fetched on every call, even when a stored value exists.
     */
    public int getMaxSessionTime() {
        return Prefs.getInt(MAX_SESSION_TIME, RemoteConfigManager.getInstance().getMaxHoursInt());
    }

    public void setMaxSessionDistance(int maxSessionDistance) {
        Prefs.putInt(MAX_SESSION_DISTANCE, maxSessionDistance);
    }

    /**
     * Same fallback pattern, using the remote config's distance limit.
     */
    public int getMaxSessionDistance() {
        return Prefs.getInt(MAX_SESSION_DISTANCE, RemoteConfigManager.getInstance().getMaxDistanceInt());
    }

    /**
     * A signed-in user counts as verified when the email is verified or when any linked provider
     * has the id "facebook.com". With no signed-in user the flag becomes false; it is left alone
     * only when FirebaseAuth.getInstance returns null.
     */
    public void checkUserVerification() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        boolean isEmailVerified = false;

        if (firebaseAuth != null) {
            // Check if user is signed in (non-null).
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();

            if (currentUser != null) {
                isEmailVerified = currentUser.isEmailVerified();

                if(!isEmailVerified) {
                    for (UserInfo userInfo : currentUser.getProviderData()) {
                        if (userInfo.getProviderId().equals("facebook.com")) {
                            // User is verified with Facebook, should be approved.
                            isEmailVerified = true;
                            break;
                        }
                    }
                }
            }

            isUserVerified = isEmailVerified;
        }
    }

    /**
     * Calls back right away with the cached flag; no reload is done.
     */
    public void isUserEmailVerified(TAction<Boolean> onResult) {
        onResult.execute(isUserVerified);
    }

    public boolean isUserEmailVerified() {
        return isUserVerified;
    }

    /**
     * Reloads the signed-in user from Firebase and, on success, sets the flag from email
     * verification alone; unlike checkUserVerification, linked providers are not checked here.
     * reloadDone is never called when no user is signed in or the reload fails.
     */
    public void reloadUserAndCheckEmailVerification(final TAction<Boolean> reloadDone) {
        Log.d("wow", "reloadUserAndCheckEmailVerification");
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        if(auth != null && auth.getCurrentUser() != null) {
            auth.getCurrentUser().reload()
            .addOnSuccessListener(new OnSuccessListener<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    boolean isEmailVerified = auth.getCurrentUser().isEmailVerified();
                    Log.d("wowFirebase", "OnCreate in Reload()- is Email Verified: " + isEmailVerified);
                    isUserVerified = isEmailVerified;

                    if(reloadDone != null)
                        reloadDone.execute(isEmailVerified);

                }
            });
        }
    }

    /**
     * True until set otherwise, so a fresh install or a cleared store shows the dialog.
     */
    public boolean shouldShowNewUserDialog() {
        return Prefs.getBoolean(SHOULD_SHOW_NEW_USER_DIALOG, true);
    }

    public void setShouldShowNewUserDialog(boolean shouldShowNewUserDialog) {
        Prefs.putBoolean(SHOULD_SHOW_NEW_USER_DIALOG, shouldShowNewUserDialog);
    }

    /**
     * Held only in memory, so it is true again at each process start.
     */
    public boolean isFirstAppLoading() {
        return isFirstAppLoading;
    }

    public void setFirstAppLoading(boolean firstAppLoading) {
        isFirstAppLoading = firstAppLoading;
    }

    private String currentPopperMac = "";
    public void setCurrentPopperMac(String currentPopperMac) {
        Log.d("wowStatus - UserManager", "setcureentMacId: (" + currentPopperMac + ")");
        this.currentPopperMac = currentPopperMac;
    }

    public String getCurrentPopperMac() {
        return currentPopperMac;
    }

    /**
     * Turns the "length" pref from minutes to milliseconds, defaulting to 1 minute: a stored 3
     * gives 3 × 60 × 1000 = 180000 ms.
     */
    public long getAutoSaveDelay() {
        return Prefs.getInt("length", 1) * 60 * 1000;
    }

    public void setUserVerified(boolean isUserVerified) {
        this.isUserVerified = isUserVerified;
    }
}
