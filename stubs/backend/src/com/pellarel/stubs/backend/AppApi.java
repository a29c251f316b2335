/*
 * Stand-in for the Eco-Popper backend's app API (https://www.backend-service.example/_ah/api/, the
 * calls of the app's framework.serverapi): users with their sign-in keys, e-mail accounts with
 * passwords, the fish catalogue, the spots (sensor stations whose water readings it computes for the
 * time of the request, and the strikes found in the processed popper reports), the users' fishing
 * areas and their registered poppers. The user is the one the bearer token names (the Firebase
 * stand-in's "stand-in:<uid>"), else the one the in_app_token parameter names (an e-mail account's
 * token, or the uid of a user the backend knows); a request with neither is refused with 401.
 * BackendServer registers it.
 */
package com.pellarel.stubs.backend;

import com.pellarel.model.events.PopperData;
import com.pellarel.model.events.PopperDataEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AppApi {
    private static final String API = "/_ah/api/";
    private static final String ID_TOKEN_PREFIX = "stand-in:";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The fish catalogue: name, salt water, description; a fish's id is its place, from 1. */
    private static final String[][] FISH = {
            {"Bluefish", "true", "Fast, toothy schooling predator of coastal waters."},
            {"Red Drum", "true", "Copper-bronze redfish of the shallow flats, a black spot by its tail."},
            {"Snook", "true", "Ambush hunter of mangroves and inlets, in warm water only."},
            {"Dusky Grouper", "true", "Heavy rock dweller of the Mediterranean."},
            {"Gilthead Bream", "true", "Silver sea bream with a golden band between its eyes."},
            {"Largemouth Bass", "false", "The classic topwater target of lakes and ponds."},
            {"Northern Pike", "false", "Long, fast striker of weedy lakes."},
            {"Tilapia", "false", "Warm-water cichlid, the Sea of Galilee's St. Peter's fish."},
            {"Common Carp", "false", "Strong bottom feeder of lakes and slow rivers."},
    };
    /** Sensor stations: name, latitude, longitude, yearly mean water °C, mean salinity (ppt). */
    private static final Object[][] STATIONS = {
            {"Tel Aviv Marina", 32.0878, 34.7650, 22.5, 39.2},
            {"Eilat Coral Beach", 29.5086, 34.9196, 24.0, 40.7},
            {"Sea of Galilee, Tiberias", 32.7940, 35.5430, 21.0, 0.3},
            {"Tampa Bay", 27.7600, -82.5500, 25.0, 28.0},
            {"Lake Okeechobee", 26.9500, -80.8300, 24.5, 0.2},
    };
    /** The lure colours; the maker's record of which serial got which stands in as a hash. */
    private static final String[] COLORS = {"RED_HEAD", "FIRE_TIGER", "GRAY_STORM", "JOHN_SILVER",
            "BLUE_STRIKE", "FROGGER", "GOLDEN_SHINER", "PERCH"};

    /** The keys signin hands out; Forecast accepts this Dark Sky key. */
    public final String darkSkyKey = token(), mapboxKey = "pk." + token();

    private final Map<String, User> users = new ConcurrentHashMap<>();         // by uid or in_app_token
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();  // by e-mail: salt, hash, in_app_token
    private final Map<String, PopperDataEvent> events;
    private final AtomicLong ids = new AtomicLong(100);
    private final String started = Instant.now().toString();

    private static class User {
        final String key;
        String firstName, lastName, email;
        final Map<Long, JSONObject> areas = new LinkedHashMap<>();
        final Map<String, JSONObject> poppers = new LinkedHashMap<>(); // by MAC address

        User(String key) {
            this.key = key;
        }
    }

    private AppApi(Map<String, PopperDataEvent> events) {
        this.events = events;
    }

    /** Adds the app's paths to the server; strikes are read from the processed reports in events. */
    public static AppApi register(HttpServer server, Map<String, PopperDataEvent> events) {
        AppApi api = new AppApi(events);
        server.createContext(API + "users/v1/signin/", Http.handler("POST", api::signIn));
        server.createContext(API + "users/v1/create/", Http.handler("POST", api::create));
        server.createContext(API + "users/v1/me/", Http.handler("POST", (ex, p) -> api.json(api.user(ex, p))));
        server.createContext(API + "auth/mail/signup", Http.handler("POST", api::signUp));
        server.createContext(API + "auth/mail/login", Http.handler("POST", api::logIn));
        server.createContext(API + "fishTypes/v1/getAll/", Http.handler("POST", api::fishTypes));
        server.createContext(API + "spots/v1/getAll/", Http.handler("POST", api::spots));
        server.createContext(API + "fishing_areas", Http.handler("POST DELETE", api::fishingAreas));
        server.createContext(API + "poppers/v1/register/", Http.handler("POST", api::registerPopper));
        return api;
    }

    private User user(HttpExchange ex, Map<String, List<String>> p) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth == null ? "" : auth.replaceFirst("^Bearer", "").trim();
        if (bearer.startsWith(ID_TOKEN_PREFIX) && bearer.length() > ID_TOKEN_PREFIX.length()) {
            return users.computeIfAbsent(bearer.substring(ID_TOKEN_PREFIX.length()), User::new);
        }
        String token = Http.first(p, "in_app_token");
        if (token != null && users.containsKey(token)) {
            return users.get(token);
        }
        throw new Http.Failure(401, token == null && bearer.isEmpty() ? "not signed in" : "unknown token");
    }

    // users/v1/signin/: the keys, whether the user may report strikes (a popper owner may) and the poppers
    private Object signIn(HttpExchange ex, Map<String, List<String>> p) throws JSONException {
        User user = user(ex, p);
        return json(user).put("canCreateStrikeSpot", !user.poppers.isEmpty())
                .put("darkSkyKey", darkSkyKey).put("mapboxKey", mapboxKey)
                .put("userPoppers", new JSONArray(user.poppers.values()));
    }

    // users/v1/create/: the signed-in Firebase user's names; id must be that user's uid
    private Object create(HttpExchange ex, Map<String, List<String>> p) throws JSONException {
        User user = user(ex, p);
        if (!user.key.equals(Http.required(p, "id"))) {
            throw new Http.Failure(403, "id is not the signed-in user's");
        }
        user.firstName = Http.first(p, "firstName");
        user.lastName = Http.first(p, "lastName");
        user.email = Http.first(p, "email");
        return json(user);
    }

    private Object signUp(HttpExchange ex, Map<String, List<String>> p) throws Exception {
        String email = Http.required(p, "email").toLowerCase(Locale.ROOT), password = Http.required(p, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Http.Failure(400, "invalid e-mail address");
        }
        if (password.length() < 6) {
            throw new Http.Failure(400, "the password needs at least 6 characters");
        }
        String salt = token(), token = token();
        if (accounts.putIfAbsent(email, new String[]{salt, hash(salt, password), token}) != null) {
            throw new Http.Failure(409, "e-mail already registered");
        }
        User user = new User(token);
        user.firstName = Http.first(p, "first_name");
        user.lastName = Http.first(p, "last_name");
        user.email = email;
        users.put(token, user);
        return json(user).put("in_app_token", token);
    }

    private Object logIn(HttpExchange ex, Map<String, List<String>> p) throws Exception {
        String[] account = accounts.get(Http.required(p, "email").toLowerCase(Locale.ROOT));
        if (account == null || !account[1].equals(hash(account[0], Http.required(p, "password")))) {
            throw new Http.Failure(401, "wrong e-mail or password");
        }
        return json(users.get(account[2])).put("in_app_token", account[2]);
    }

    private Object fishTypes(HttpExchange ex, Map<String, List<String>> p) throws JSONException {
        user(ex, p);
        JSONArray list = new JSONArray();
        for (int i = 0; i < FISH.length; i++) {
            list.put(fish(i));
        }
        return new JSONObject().put("fishTypesList", list);
    }

    private JSONObject fish(int i) throws JSONException {
        return new JSONObject().put("id", String.valueOf(i + 1)).put("name", FISH[i][0]).put("description", FISH[i][2])
                .put("saltWater", Boolean.parseBoolean(FISH[i][1])).put("priority", i + 1)
                .put("created", started).put("updated", started);
    }

    // spots/v1/getAll/: the sensor stations as they read now, then every strike with a GPS fix
    private Object spots(HttpExchange ex, Map<String, List<String>> p) throws JSONException {
        user(ex, p);
        long now = System.currentTimeMillis();
        double days = now / 86_400_000.0;
        JSONArray list = new JSONArray();
        for (int i = 0; i < STATIONS.length; i++) {
            Object[] s = STATIONS[i];
            double lat = (double) s[1], lng = (double) s[2], salinity = (double) s[4];
            double localHour = (now / 3_600_000.0 + lng / 15) % 24;
            // The water is warmest in mid-August in the north (mid-February in the south) and at 2 pm.
            double temp = (double) s[3] + lat / 6 * Math.cos(2 * Math.PI * (days % 365.25 - 227) / 365.25)
                    + 0.6 * Math.cos(2 * Math.PI * (localHour - 14) / 24);
            // Salinity swings with the semidiurnal tide (12.42 h), in proportion to how salt the water is.
            double salt = salinity * (1 + Math.sin(2 * Math.PI * now / 44_712_000.0) / 60);
            list.put(new JSONObject().put("id", "sensor-" + (i + 1)).put("type", "SENSOR").put("scope", "PUBLIC")
                    .put("name", s[0]).put("lat", lat).put("lng", lng)
                    .put("waterTemperatureInCelsius", Math.round(temp * 10) / 10.0)
                    .put("waterSalinity", Math.round(salt * 10) / 10.0)
                    .put("created", started).put("updated", Instant.ofEpochMilli(now).toString()));
        }
        for (Map.Entry<String, PopperDataEvent> event : events.entrySet()) {
            List<PopperData> data = event.getValue().getData();
            for (int i = 0; data != null && i < data.size(); i++) {
                PopperData d = data.get(i);
                Double lat = coordinate(d.getGeoLat()), lng = coordinate(d.getGeoLong());
                if (Boolean.TRUE.equals(d.getStrike()) && lat != null && lng != null) {
                    list.put(new JSONObject().put("id", event.getKey() + "#" + i).put("type", "STRIKE")
                            .put("scope", "PUBLIC").put("name", "Strike").put("lat", lat).put("lng", lng)
                            .put("waterTemperatureInCelsius", d.getSensorTemp() / 1000.0)
                            .put("created", Instant.ofEpochMilli(d.getTimestamp()).toString()));
                }
            }
        }
        return new JSONObject().put("spotsList", list);
    }

    // fishing_areas: POST creates, POST /{id} edits, DELETE /{id} removes; each answers the user
    private Object fishingAreas(HttpExchange ex, Map<String, List<String>> p) throws JSONException {
        User user = user(ex, p);
        String rest = ex.getRequestURI().getPath().substring((API + "fishing_areas").length()).replaceAll("^/|/$", "");
        if (rest.isEmpty()) {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new Http.Failure(405, "DELETE needs a fishing area id");
            }
            long id = ids.incrementAndGet();
            user.areas.put(id, area(p, id, user, Instant.now().toString()));
            return json(user);
        }
        Long id = rest.matches("\\d{1,18}") ? Long.valueOf(rest) : null;
        JSONObject old = id == null ? null : user.areas.get(id);
        if (old == null) {
            throw new Http.Failure(404, "no fishing area " + rest);
        }
        if ("DELETE".equals(ex.getRequestMethod())) {
            user.areas.remove(id);
        } else {
            user.areas.put(id, area(p, id, user, old.getString("created")));
        }
        return json(user);
    }

    private JSONObject area(Map<String, List<String>> p, long id, User user, String created) throws JSONException {
        JSONArray fishTypes = new JSONArray();
        for (String fishId : p.getOrDefault("fish_type_ids[]", Collections.emptyList())) {
            if (!fishId.matches("\\d{1,3}") || Integer.parseInt(fishId) < 1 || Integer.parseInt(fishId) > FISH.length) {
                throw new Http.Failure(400, "unknown fish type " + fishId);
            }
            fishTypes.put(fish(Integer.parseInt(fishId) - 1));
        }
        return new JSONObject().put("id", String.valueOf(id)).put("creatorUserId", user.key).put("scope", "PRIVATE")
                .put("name", Http.required(p, "name")).put("description", Http.first(p, "description"))
                .put("address", Http.first(p, "address")).put("lat", Http.number(p, "lat")).put("lng", Http.number(p, "lng"))
                .put("fish_types", fishTypes).put("created", created).put("updated", Instant.now().toString());
    }

    // poppers/v1/register/: keeps the user's popper by MAC address; a colour the app didn't know is looked up
    private Object registerPopper(HttpExchange ex, Map<String, List<String>> p) throws JSONException {
        User user = user(ex, p);
        String mac = Http.required(p, "macAddress"), serial = Http.first(p, "pcbSerialNumber");
        JSONObject old = user.poppers.get(mac);
        String color = Http.first(p, "color") != null ? Http.first(p, "color") : old != null ? old.getString("color")
                : COLORS[Math.floorMod((serial != null ? serial : mac).hashCode(), COLORS.length)];
        String now = Instant.now().toString(), created = Http.first(p, "created");
        JSONObject popper = new JSONObject().put("id", old != null ? old.getString("id") : String.valueOf(ids.incrementAndGet()))
                .put("macAddress", mac).put("color", color).put("pcbSerialNumber", serial)
                .put("externalSerialNumber", Http.first(p, "externalSerialNumber"))
                .put("firmwareVersion", Http.first(p, "firmwareVersion")).put("mcuVersion", Http.first(p, "mcuVersion"))
                .put("created", created != null ? created : old != null ? old.getString("created") : now).put("updated", now);
        user.poppers.put(mac, popper);
        return popper;
    }

    private JSONObject json(User user) throws JSONException {
        return new JSONObject().put("id", user.key).put("first_name", user.firstName).put("last_name", user.lastName)
                .put("email", user.email).put("fishing_areas", new JSONArray(user.areas.values()));
    }

    private static Double coordinate(String text) {
        try {
            return Double.valueOf(text);
        } catch (RuntimeException e) {
            return null; // no GPS fix
        }
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String hash(String salt, String password) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((salt + password).getBytes(StandardCharsets.UTF_8)));
    }
}
