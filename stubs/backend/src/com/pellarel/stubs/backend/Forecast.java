/*
 * Stand-in for the Dark Sky forecast API (https://api.darksky.net/forecast/KEY/LAT,LNG), in its JSON
 * shape as the app's ForecastParser reads it: currently, 48 hours and 8 days, in °F and mph. The
 * weather comes from a small climate model of the place and the time: the season and the daily
 * cycle by latitude and local solar time, cloud and wind as smooth fields over place and time.
 * Served at /forecast/KEY/LAT,LNG; the app reaches it with
 * -Dpopper.forecast.url=http://127.0.0.1:PORT/forecast/. BackendServer registers it.
 */
package com.pellarel.stubs.backend;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Forecast {

    private Forecast() {
    }

    /** Serves forecasts to requests that carry the given key. */
    public static void register(HttpServer server, String key) {
        server.createContext("/forecast/", Http.handler("GET", (ex, p) -> {
            String[] path = ex.getRequestURI().getPath().substring("/forecast/".length()).split("/");
            if (path.length != 2 || !path[0].equals(key)) {
                throw new Http.Failure(403, "permission denied");
            }
            String[] at = path[1].split(",");
            double lat, lng;
            try {
                lat = Double.parseDouble(at[0]);
                lng = Double.parseDouble(at[1]);
            } catch (RuntimeException e) {
                lat = lng = Double.NaN;
            }
            // Dark Sky reads a third part, LAT,LNG,TIME, as a time-machine request; this stub
            // answers it with 400.
            if (at.length != 2 || !(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
                throw new Http.Failure(400, "The given location is invalid.");
            }
            return forecast(lat, lng, System.currentTimeMillis() / 1000);
        }));
    }

    static JSONObject forecast(double lat, double lng, long now) throws JSONException {
        // Dark Sky takes the offset from the place's time zone, with daylight saving, and names
        // that zone in timezone; this stub rounds the longitude to whole hours and sends no
        // timezone.
        long offset = Math.round(lng / 15) * 3600; // the local time zone, by longitude
        JSONArray hours = new JSONArray(), days = new JSONArray();
        for (long t = now - now % 3600, i = 0; i < 48; i++, t += 3600) {
            hours.put(weather(lat, lng, t));
        }
        for (long day = (now + offset) / 86400 * 86400 - offset, i = 0; i < 8; i++, day += 86400) {
            double high = -999, low = 999;
            for (long t = day; t < day + 86400; t += 3600) {
                double temp = weather(lat, lng, t).getDouble("temperature");
                high = Math.max(high, temp);
                low = Math.min(low, temp);
            }
            days.put(new JSONObject().put("time", day).put("icon", weather(lat, lng, day + 12 * 3600).getString("icon"))
                    .put("temperatureHigh", high).put("temperatureLow", low));
        }
        return new JSONObject().put("latitude", lat).put("longitude", lng).put("offset", offset / 3600)
                .put("currently", weather(lat, lng, now))
                .put("hourly", new JSONObject().put("icon", hours.getJSONObject(0).getString("icon")).put("data", hours))
                .put("daily", new JSONObject().put("icon", days.getJSONObject(0).getString("icon")).put("data", days));
    }

    /** The weather at a place at a time (epoch seconds). */
    static JSONObject weather(double lat, double lng, long t) throws JSONException {
        double day = t / 86400.0, hour = (t / 3600.0 + lng / 15) % 24;
        // Warmest in mid-July in the north (mid-January in the south), and at 3 pm each day.
        double celsius = 28 - 0.45 * Math.abs(lat) + lat / 4 * Math.cos(2 * Math.PI * (day % 365.25 - 196) / 365.25)
                + 4 * Math.cos(2 * Math.PI * (hour - 15) / 24);
        double cloud = 0.5 + 0.5 * Math.sin(lat * 0.9 + lng * 0.4 + day * 2.1) * Math.cos(day * 0.7 - lng * 0.2);
        double wind = Math.max(0, 7 + 6 * Math.sin(lng * 0.5 + day * 3.3) + 4 * Math.cos(lat * 0.8 + day * 1.9));
        double bearing = ((lat * 11 + lng * 7 + day * 40) % 360 + 360) % 360;
        double fahrenheit = celsius * 1.8 + 32;
        // The wind chill (the US weather service's formula) where it is cold and windy.
        double feels = fahrenheit <= 50 && wind > 3 ? 35.74 + 0.6215 * fahrenheit
                + (0.4275 * fahrenheit - 35.75) * Math.pow(wind, 0.16) : fahrenheit;
        boolean daytime = hour >= 6 && hour < 18;
        String icon = cloud > 0.85 ? (celsius < 1 ? "snow" : "rain") : cloud > 0.7 ? "cloudy" : wind > 20 ? "wind"
                : cloud > 0.4 ? (daytime ? "partly-cloudy-day" : "partly-cloudy-night") : daytime ? "clear-day" : "clear-night";
        return new JSONObject().put("time", t).put("icon", icon).put("temperature", round(fahrenheit))
                .put("apparentTemperature", round(feels)).put("windSpeed", round(wind))
                .put("windBearing", Math.round(bearing)).put("cloudCover", round(cloud));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
