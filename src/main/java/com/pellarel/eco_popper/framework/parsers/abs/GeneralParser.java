package com.pellarel.eco_popper.framework.parsers.abs;

import android.util.Log;

import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.models.abs.BaseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the JSON parsers: each one maps a single object, this class adds the string entry point,
 * the lists and the field readers, which give null, 0 or false for a missing or null key instead
 * of throwing.
 */
public abstract class GeneralParser<T> {

    private static final String TAG = "GeneralParser";

    public abstract T parseToSingle(JSONObject json) throws JSONException;

    protected abstract Class getType();

    /**
     * Returns null when the text is not a JSON object or a key the parser needs is missing.
     */
    public T parseToSingle(String json) {
        try {
            // A string that is not a JSON object throws JSONException here and yields null.
            return parseToSingle(new JSONObject(json));
        } catch (JSONException e) {
            Log.d(TAG, getType().getSimpleName() + " - parseToSingle failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * An element that can't be parsed is left out of the list.
     */
    public List<T> parseToList(JSONArray array) {
        return parseToListWithLimit(array, Integer.MAX_VALUE);
    }

    public List<T> parseToListWithLimit(JSONArray array, int limit) {
        List<T> list = new ArrayList<>();
        // Stops after limit items have been added, not after limit elements have been read, so
        // skipped elements don't count. With limit 2, [bad, a, b, c] gives [a, b].
        for (int i = 0; i < array.length() && list.size() < limit; i++) {
            try {
                // getJSONObject throws for an element that is not an object, so that element is
                // skipped as well.
                list.add(parseToSingle(array.getJSONObject(i)));
            } catch (JSONException e) {
                Log.d(TAG, getType().getSimpleName() + " - item " + i + " skipped: " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * The object of this type with the JSON's id when its cache holds one, else null.
     */
    protected T getObjectFromCache(JSONObject json) {
        // Only BaseModel types have a cache, so any other type never finds a cached object.
        if (!BaseModel.class.isAssignableFrom(getType())) {
            return null;
        }
        try {
            // A throwaway instance is built only to reach the cache, so the type needs a
            // no-argument constructor. Any failure, including a missing or non-numeric id, gives
            // null.
            BaseCache cache = ((BaseModel) getType().getDeclaredConstructor().newInstance()).getInstanceOfCache();
            return (T) cache.getObjectById(Long.parseLong(safeParseString(json, "id")));
        } catch (Exception e) {
            return null;
        }
    }

    protected String safeParseString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, which optString would otherwise
        // turn into "null".
        if (json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    protected int safeParseInt(JSONObject json, String key) {
        // A missing, null or non-numeric value gives 0, and 3.7 gives 3.
        return json.optInt(key, 0);
    }

    protected double safeParseDouble(JSONObject json, String key) {
        return json.optDouble(key, 0);
    }

    protected boolean safeParseBoolean(JSONObject json, String key) {
        // Also accepts the strings "true" and "false"; anything else gives false.
        return json.optBoolean(key, false);
    }
}
