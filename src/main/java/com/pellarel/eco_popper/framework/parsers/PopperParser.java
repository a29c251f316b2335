/*
 * Builds a Popper from one JSON object, copying each device field only when its key is present;
 * unlike the other parsers here, absent keys never reach a setter, so the new Popper keeps its
 * constructed values for them.
 */
package com.pellarel.eco_popper.framework.parsers;

import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class PopperParser extends GeneralParser<Popper> {

    @Override
    public Popper parseToSingle(JSONObject json) throws JSONException {
        Popper popper = new Popper();

        // has checks only for the key, so a key mapped to JSON null still passes and goes through
        // safeParseString like any other; the JSON key externalSerialNumber feeds
        // setExSerialNumber.
        if (json.has("id")) popper.setIdStr(safeParseString(json, "id"));
        if (json.has("name")) popper.setName(safeParseString(json, "name"));
        if (json.has("macAddress")) popper.setMacAddress(safeParseString(json, "macAddress"));
        if (json.has("firmwareVersion")) popper.setFirmwareVersion(safeParseString(json, "firmwareVersion"));
        if (json.has("mcuVersion")) popper.setMcuVersion(safeParseString(json, "mcuVersion"));
        if (json.has("pcbSerialNumber")) popper.setPcbSerialNumber(safeParseString(json, "pcbSerialNumber"));
        if (json.has("externalSerialNumber")) popper.setExSerialNumber(safeParseString(json, "externalSerialNumber"));
        if (json.has("color")) popper.setColor(safeParseString(json, "color"));
        if (json.has("created")) popper.setCreatedAt(safeParseString(json, "created"));
        if (json.has("updated")) popper.setUpdatedAt(safeParseString(json, "updated"));

        return popper;
    }

    @Override
    protected Class getType() {
        return Popper.class;
    }
}
