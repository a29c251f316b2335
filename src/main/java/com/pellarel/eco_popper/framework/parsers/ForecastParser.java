/*
 * Turns a weather response into a Forecast: current conditions come from the currently object,
 * while the daily and hourly data arrays go to ForecastSingleParser in DAILY and HOURLY mode.
 */
package com.pellarel.eco_popper.framework.parsers;

import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.parsers.abs.GeneralParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ForecastParser extends GeneralParser<Forecast> {

    @Override
    public Forecast parseToSingle(JSONObject json) throws JSONException {
        Forecast f = new Forecast();
        // getJSONObject throws JSONException when currently, daily or hourly is missing, so all
        // three sections are required.
        JSONObject cur = json.getJSONObject("currently");
        f.setCurrentIcon(safeParseString(cur, "icon"));
        f.setCurrentTemp(safeParseString(cur, "temperature"));
        f.setFeelLikeTemp(safeParseString(cur, "apparentTemperature"));
        f.setCurrentWindParam(safeParseString(cur, "windSpeed"));
        f.setWindBearing(safeParseString(cur, "windBearing"));

        JSONObject daily = json.getJSONObject("daily");
        f.setDaily((new ForecastSingleParser(ForecastSingleParser.DAILY)).parseToList(daily.getJSONArray("data")));

        JSONObject hourly = json.getJSONObject("hourly");
        // Hourly entries are passed a limit of 24, while daily entries are parsed without one.
        f.setHourly((new ForecastSingleParser(ForecastSingleParser.HOURLY)).parseToListWithLimit(hourly.getJSONArray("data"), 24));

        return f;
    }

    @Override
    protected Class getType() {
        return Forecast.class;
    }
}
