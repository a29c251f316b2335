/*
 * Parses one entry of a forecast data array into a ForecastSingle, with the constructor's type
 * choosing which temperature keys fill it.
 */
package com.pellarel.eco_popper.framework.parsers;

import com.pellarel.eco_popper.framework.models.ForecastSingle;
import com.pellarel.eco_popper.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastSingleParser extends GeneralParser<ForecastSingle> {

    public static final int DAILY = 0;
    public static final int HOURLY = 1;

    private final int type;

    public ForecastSingleParser(int type) {
        this.type = type;
    }

    @Override
    public ForecastSingle parseToSingle(JSONObject json) throws JSONException {
        ForecastSingle fs = new ForecastSingle();
        fs.setIcon(safeParseString(json, "icon"));
        fs.setTime(safeParseString(json, "time"));

        // DAILY entries fill temp1 and temp2 with the high and low; any other type value, not only
        // HOURLY, takes the else branch and sets only temp1 from temperature, leaving temp2 unset.
        if (type == DAILY) {
            fs.setTemp1(safeParseString(json, "temperatureHigh"));
            fs.setTemp2(safeParseString(json, "temperatureLow"));
        } else {
            fs.setTemp1(safeParseString(json, "temperature"));
        }

        return fs;
    }

    @Override
    protected Class getType() {
        return ForecastSingle.class;
    }
}
