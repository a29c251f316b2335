/*
 * Stand-in for Google's Geocoding API (https://maps.googleapis.com/maps/api/geocode/json), in its JSON
 * shape as the app's GeocodingService reads it, over the small list of places in
 * stubs/backend/places.json: forward with address= (the places whose address holds every word
 * asked for), reverse with latlng= (the places within 25 km, nearest first), both narrowed by
 * result_type= when given. The app reaches it with -Dpopper.geocoding.url=http://127.0.0.1:PORT.
 * BackendServer registers it.
 */
package com.pellarel.stubs.backend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class Geocoding {
    public static final Path PLACES = Path.of("stubs", "backend", "places.json");
    private static final double MAX_KM = 25;

    private Geocoding() {
    }

    public static void register(HttpServer server) throws IOException {
        JSONArray places;
        try {
            places = new JSONArray(new String(Files.readAllBytes(PLACES), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(PLACES + ": " + e.getMessage(), e);
        }
        // Google's service answers REQUEST_DENIED when no valid key is sent, but this handler
        // reads no key parameter.
        server.createContext("/maps/api/geocode/json", Http.handler("GET", (ex, p) -> {
            String address = Http.first(p, "address"), latlng = Http.first(p, "latlng"), type = Http.first(p, "result_type");
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (type == null || place.getJSONArray("types").toString().contains("\"" + type + "\"")) {
                    found.add(place);
                }
            }
            if (address != null) {
                String asked = words(address);
                // Every asked word must appear whole in the stored address, unlike Google's looser
                // matching of partial or misspelled input, so a typo here gives ZERO_RESULTS.
                found.removeIf(place -> !hasAllWords(words(place.optString("address")), asked));
            } else if (latlng != null && latlng.matches("-?[\\d.]+,-?[\\d.]+")) {
                double lat = Double.parseDouble(latlng.split(",")[0]), lng = Double.parseDouble(latlng.split(",")[1]);
                found.removeIf(place -> km(place, lat, lng) > MAX_KM);
                found.sort(Comparator.comparingDouble(place -> km(place, lat, lng)));
            } else {
                return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST")
                        .put("error_message", "Invalid request. Missing the 'address' or a valid 'latlng' parameter.");
            }
            JSONArray results = new JSONArray();
            for (JSONObject place : found) {
                results.put(result(place));
            }
            return new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        }));
    }

    private static JSONObject result(JSONObject place) throws JSONException {
        JSONArray components = new JSONArray();
        JSONObject parts = place.getJSONObject("components");
        for (Iterator<String> keys = parts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray types = new JSONArray().put(key);
            if (!key.equals("street_number") && !key.equals("route")) {
                types.put("political");
            }
            // short_name repeats long_name here, whereas Google gives abbreviations such as state
            // codes.
            components.put(new JSONObject().put("long_name", parts.getString(key)).put("short_name", parts.getString(key)).put("types", types));
        }
        // place_id is the hex hash of the address text, not a Google place ID. location_type is
        // fixed at ROOFTOP where Google varies it, and the geometry has no viewport.
        return new JSONObject().put("formatted_address", place.getString("address")).put("types", place.getJSONArray("types"))
                .put("place_id", Integer.toHexString(place.getString("address").hashCode())).put("address_components", components)
                .put("geometry", new JSONObject().put("location_type", "ROOFTOP")
                        .put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"))));
    }

    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static boolean hasAllWords(String text, String words) {
        for (String word : words.split(" ")) {
            if (!(" " + text + " ").contains(" " + word + " ")) {
                return false;
            }
        }
        return true;
    }

    /** Distance in km, on a sphere of the Earth's mean radius. */
    private static double km(JSONObject place, double lat, double lng) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(place.optDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(place.optDouble("lng") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
