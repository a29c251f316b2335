/*
 * Builds a FishingArea from one JSON object, copying scalar fields through the inherited safeParse
 * helpers and handing any nested fish_types array to a new FishTypeParser.
 */
package com.pellarel.eco_popper.framework.parsers;

import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FishingAreaParser extends GeneralParser<FishingArea> {

    @Override
    public FishingArea parseToSingle(JSONObject json) throws JSONException {
        FishingArea fa = new FishingArea();
        fa.setIdStr(safeParseString(json, "id"));
        fa.setCreatorUserId(safeParseString(json, "creatorUserId"));
        fa.setName(safeParseString(json, "name"));

        // Coordinates are set only as a pair: if either lat or lng is absent or JSON null,
        // setLatLng is never called for this area.
        if (json.has("lat") && !json.isNull("lat") && json.has("lng") && !json.isNull("lng")) {
            fa.setLatLng(safeParseDouble(json, "lat"), safeParseDouble(json, "lng"));
        }

        fa.setAreaType(safeParseString(json, "type"));
        fa.setScope(safeParseString(json, "scope"));
        fa.setDescription(safeParseString(json, "description"));
        fa.setWaterTempCelsius(safeParseDouble(json, "waterTemperatureInCelsius"));
        fa.setWaterSalinity(safeParseDouble(json, "waterSalinity"));
        fa.setCreatedAt(safeParseString(json, "created"));
        fa.setUpdatedAt(safeParseString(json, "updated"));

        // has is true even when fish_types holds JSON null, and getJSONArray then throws
        // JSONException, which propagates out of parseToSingle.
        if (json.has("fish_types")) {
            fa.setFishTypes((new FishTypeParser()).parseToList(json.getJSONArray("fish_types")));
        }

        return fa;
    }

    @Override
    protected Class getType() {
        return FishingArea.class;
    }
}
