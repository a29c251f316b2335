/*
 * Maps one JSON object onto a new FishType by reading each field through the safeParse helpers
 * inherited from GeneralParser; FishingAreaParser reuses it for nested fish_types arrays.
 */
package com.pellarel.eco_popper.framework.parsers;

import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FishTypeParser extends GeneralParser<FishType> {

    @Override
    public FishType parseToSingle(JSONObject json) throws JSONException {
        FishType fish = new FishType();
        fish.setIdStr(safeParseString(json, "id"));
        fish.setName(safeParseString(json, "name"));
        fish.setDescription(safeParseString(json, "description"));
        fish.setImageUrl(safeParseString(json, "imageUrl"));
        fish.setPriority(safeParseInt(json, "priority"));
        fish.setCreatedAt(safeParseString(json, "created"));
        fish.setUpdatedAt(safeParseString(json, "updated"));
        // The model flag comes from the JSON key saltWater, read as a boolean, while priority
        // above is the only integer field.
        fish.setIsSaltWater(safeParseBoolean(json, "saltWater"));

        return fish;
    }

    @Override
    protected Class getType() {
        return FishType.class;
    }
}
