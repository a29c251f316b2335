/*
 * Calls a geocoding HTTP API to turn a free-text address into coordinates and a formatted address,
 * and to turn coordinates back into an address, a city name or the raw result array. Each public
 * method starts a new Thread that builds a URL from the shared templates, runs a GET through
 * getHTTPClientSingleton(), parses the body as JSON and reads its results array. Success and
 * failure callbacks run on that worker thread, not on the caller's thread. Any exception during
 * the request or the parsing is caught and sent to the failure callback.
 */
package com.pellarel.eco_popper.framework.serverapi.outer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodingService extends AbstractServerApiConnector {


    /**
     * The host can be overridden with the popper.geocoding.url system property; otherwise the
     * default Google Maps host is used. The templates below are built from it once, when the class
     * loads.
     */
    private static final String GEOCODING_HOST = System.getProperty("popper.geocoding.url", "https://maps.googleapis.com");
    /**
     * MessageFormat fills {0} with the language code and {1} with the URL-encoded address;
     * result_type asks the service for street-address matches only.
     */
    private static final String GEOCODING_URL_TEMPLATE = GEOCODING_HOST + "/maps/api/geocode/json?language={0}&address={1}&sensor=false&result_type=street_address";
    /**
     * Reverse-lookup URLs are formed by appending query parameters to this prefix, which already
     * ends with '?'.
     */
    private static final String REVERSE_GEOCODING_URL_TEMPLATE = GEOCODING_HOST + "/maps/api/geocode/json?";

    public GeocodingService(Context context) {
        super(context);
    }

    /**
     * Uses only the first result. failAction is a raw TAction that receives either the literal
     * "error" when there are no results or an exception message.
     */
    public void getFullLocationAndCoordsFromAddress(final String address, final TAction<LatLngAddress> successAction, final TAction failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("getFullLocationAndCoordsFromAddress", address);
                    // Encoding is needed because the address is placed inside the query string;
                    // for example "Main St 5" becomes "Main+St+5".
                    String encodedAddress = URLEncoder.encode(address, "UTF-8");
                    PreferenceManager.getDefaultSharedPreferences(EcoApplication.getContext());
                    String url = MessageFormat.format(GEOCODING_URL_TEMPLATE, "en", encodedAddress);
                    HttpGet get = new HttpGet(url);
                    HttpResponse resp = getHTTPClientSingleton().execute(get);
                    HttpEntity entity = resp.getEntity();
                    String message = EntityUtils.toString(entity, "UTF-8");
                    JSONObject json = new JSONObject(message);
                    JSONArray jArray = json.getJSONArray("results");
                    if (jArray.length() != 0) {
                        // replaceAll removes every occurrence of both country suffix spellings, so
                        // "Main St 5, Haifa, Israel" becomes "Main St 5, Haifa".
                        String fulladdress = jArray.getJSONObject(0).getString("formatted_address").replaceAll(", ישראל", "").replaceAll(", Israel", "");
                        // Coordinates come from geometry.location of the same first result, so the
                        // address and the position describe the same match.
                        JSONObject geometry = jArray.getJSONObject(0).getJSONObject("geometry");
                        double lng = geometry.getJSONObject("location").getDouble("lng");
                        double lat = geometry.getJSONObject("location").getDouble("lat");
                        LatLngAddress latLngAddress = new LatLngAddress(lat, lng, fulladdress);
                        successAction.execute(latLngAddress);
                    } else {
                        failAction.execute("error");
                    }
                } catch (Exception ex) {
                    failAction.execute(ex.getMessage());
                }
            }
        }).start();

    }

    /**
     * Returns every street_address result instead of only the first. Results of other types are
     * dropped, so the list can be shorter than the results array or empty.
     */
    public void getFullLocationAndCoordsListFromAddress(final String address, final TAction<ArrayList<LatLngAddress>> successAction, final TAction failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("getFullLocationAndCoordsFromAddress", address);
                    String encodedAddress = URLEncoder.encode(address, "UTF-8");
                    PreferenceManager.getDefaultSharedPreferences(EcoApplication.getContext());
                    String url = MessageFormat.format(GEOCODING_URL_TEMPLATE, "en", encodedAddress);
                    HttpGet get = new HttpGet(url);
                    HttpResponse resp = getHTTPClientSingleton().execute(get);
                    HttpEntity entity = resp.getEntity();
                    String message = EntityUtils.toString(entity, "UTF-8");
                    JSONObject json = new JSONObject(message);
                    JSONArray jArray = json.getJSONArray("results");
                    if (jArray.length() != 0) {
                        ArrayList<LatLngAddress> aList = new ArrayList<>();
                        for (int i = 0; i < jArray.length(); i++) {
                            boolean isStreetAddress = false;
                            JSONArray types = jArray.getJSONObject(i).getJSONArray("types");
                            for (int j = 0; j < types.length(); j++) {
                                // A non-string entry in types raises ClassCastException, which the
                                // catch below turns into a failAction call.
                                if (((String) types.get(j)).equals("street_address")) {
                                    isStreetAddress = true;
                                    break;
                                }
                            }
                            if (isStreetAddress) {
                                String fulladdress = jArray.getJSONObject(i).getString("formatted_address").replaceAll(", ישראל", "").replaceAll(", Israel", "");
                                JSONObject geometry = jArray.getJSONObject(i).getJSONObject("geometry");
                                double lng = geometry.getJSONObject("location").getDouble("lng");
                                double lat = geometry.getJSONObject("location").getDouble("lat");
                                LatLngAddress latLngAddress = new LatLngAddress(lat, lng, fulladdress);
                                aList.add(latLngAddress);
                            }
                        }
                        successAction.execute(aList);
                    } else {
                        // An empty results array counts as success with an empty list, whereas the
                        // single-result method calls failAction in that case.
                        successAction.execute(new ArrayList<LatLngAddress>());
                    }
                } catch (Exception ex) {
                    failAction.execute(ex.getMessage());
                }
            }
        }).start();

    }

    /**
     * With getFullAddress true, the first result's formatted address is returned; otherwise only
     * its locality name. failAction takes no argument, so the cause of a failure is not passed on.
     */
    public void getAddressString(final double lat, final double lon, final boolean getFullAddress, final TAction<String> successAction, final Action failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PreferenceManager.getDefaultSharedPreferences(EcoApplication.getContext());
                    // Coordinates are appended in Java's default double text form; for example lat
                    // 32.1 and lon 34.8 give "&latlng=32.1,34.8".
                    String url = REVERSE_GEOCODING_URL_TEMPLATE + "language=" + "en" + "&latlng=" + lat + "," + lon + "&sensor=false";
                    HttpGet get = new HttpGet(url);
                    HttpResponse resp = getHTTPClientSingleton().execute(get);
                    HttpEntity entity = resp.getEntity();
                    String message = EntityUtils.toString(entity, "UTF-8");
                    JSONObject json = new JSONObject(message);
                    JSONArray jArray = json.getJSONArray("results");
                    if (jArray.length() != 0) {
                        if (getFullAddress) {
                            String fulladdress = jArray.getJSONObject(0).getString("formatted_address").replaceAll(", ישראל", "").replaceAll(", Israel", "");
                            Log.d("getAddressString", "full= " + jArray.getJSONObject(0).getString("formatted_address"));
                            successAction.execute(fulladdress);
                            // Returning here skips the component scan that builds the short form.
                            return;
                        }
                        JSONArray addressComponents = jArray.getJSONObject(0)
                                .getJSONArray("address_components");
                        // country is collected and logged but not passed to successAction.
                        String country = "";
                        String city = "";
                        // Scans every component of the first result. If several carry the locality
                        // type, the last one wins, because city is overwritten each time.
                        for (int i = 0; i < addressComponents.length(); i++) {
                            JSONObject record = addressComponents.getJSONObject(i);
                            JSONArray types = record.getJSONArray("types");
                            for (int j = 0; j < types.length(); j++) {
                                if (types.getString(j).equalsIgnoreCase("locality")) {
                                    city = record.getString("long_name");
                                }
                                if (types.getString(j).equalsIgnoreCase("country")) {
                                    country = record.getString("long_name");
                                }
                            }
                        }
                        Log.d("getAddressString", "short= " + city + ", " + country);
                        // city is still empty when no component has the locality type, and that
                        // empty string is delivered as a success, not a failure.
                        successAction.execute(city);
                    } else {
                        failAction.execute();
                    }
                } catch (Exception ex) {
                    failAction.execute();
                }
            }
        }).start();
    }

    /**
     * Same reverse lookup as getAddressString with getFullAddress false, but without collecting
     * the country and without logging.
     */
    public void getCity(final double lat, final double lon, final TAction<String> successAction, final Action failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PreferenceManager.getDefaultSharedPreferences(EcoApplication.getContext());
                    String url = REVERSE_GEOCODING_URL_TEMPLATE + "language=" + "en" + "&latlng=" + lat + "," + lon + "&sensor=false";
                    HttpGet get = new HttpGet(url);
                    HttpResponse resp = getHTTPClientSingleton().execute(get);
                    HttpEntity entity = resp.getEntity();
                    String message = EntityUtils.toString(entity, "UTF-8");
                    JSONObject json = new JSONObject(message);
                    JSONArray jArray = json.getJSONArray("results");
                    if (jArray.length() != 0) {
                        JSONArray addressComponents = jArray.getJSONObject(0)
                                .getJSONArray("address_components");
                        String city = "";
                        for (int i = 0; i < addressComponents.length(); i++) {
                            JSONObject record = addressComponents.getJSONObject(i);
                            JSONArray types = record.getJSONArray("types");
                            for (int j = 0; j < types.length(); j++) {
                                if (types.getString(j).equalsIgnoreCase("locality")) {
                                    city = record.getString("long_name");
                                }
                            }
                        }
                        // Delivers an empty string when the first result has no locality
                        // component.
                        successAction.execute(city);
                    } else {
                        failAction.execute();
                    }
                } catch (Exception ex) {
                    failAction.execute();
                }
            }
        }).start();
    }

    /**
     * Hands the whole results array to the caller without parsing it, so reading individual
     * results is left to the caller.
     */
    public void getAddressJsonArray(final double lat, final double lon,
                                    final TAction<JSONArray> successAction, final Action failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PreferenceManager.getDefaultSharedPreferences(EcoApplication.getContext());
                    String url = REVERSE_GEOCODING_URL_TEMPLATE + "language=" + "en" + "&latlng=" + lat + "," + lon + "&sensor=false";
                    HttpGet get = new HttpGet(url);
                    HttpResponse resp = getHTTPClientSingleton().execute(get);
                    HttpEntity entity = resp.getEntity();
                    String message = EntityUtils.toString(entity, "UTF-8");
                    JSONObject json = new JSONObject(message);
                    // Only a missing results key counts as failure. An empty array is still passed
                    // to successAction, unlike in getAddressString and getCity.
                    if (json.has("results")) {
                        JSONArray jArray = json.getJSONArray("results");
                        successAction.execute(jArray);
                    } else {
                        failAction.execute();
                    }
                } catch (Exception ex) {
                    failAction.execute();
                }
            }
        }).start();
    }
}
