/*
 * Feeds hand-built JSON into UserManager's stored strings or straight into the parsers, then
 * checks the models read back. The forecast test parses one stored JSON and switches units on the
 * same Forecast, showing the unit is applied when values are formatted, not when parsed. The fish
 * test seeds the salt and sweet lists that id lookups search. The last test checks that malformed
 * or partial input gives null, defaults or skipped entries instead of an exception.
 */
package com.pellarel.eco_popper.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.models.ForecastSingle;
import com.pellarel.eco_popper.framework.parsers.FishTypeParser;
import com.pellarel.eco_popper.framework.parsers.UserParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Server JSON as the screens read it back: the forecast in the chosen units, fish types, spots. */
@RunWith(RobolectricTestRunner.class)
public class ParsingJobsTest {

    @Test
    public void storedForecastIsShownInTheChosenUnits() throws Exception {
        JSONArray hours = new JSONArray();
        // 48 hours, one every 3600 seconds, with temperature 60 plus the index, so hour 1 reads
        // 61.
        for (int i = 0; i < 48; i++) {
            hours.put(new JSONObject().put("time", 1500000000L + i * 3600).put("icon", "cloudy").put("temperature", 60 + i));
        }
        JSONObject json = new JSONObject()
                .put("currently", new JSONObject().put("icon", "rain").put("temperature", 50).put("apparentTemperature", 41.5)
                        .put("windSpeed", 10).put("windBearing", 90))
                .put("daily", new JSONObject().put("data", new JSONArray()
                        .put(new JSONObject().put("time", 1500000000L).put("icon", "snow").put("temperatureHigh", 68).put("temperatureLow", 31))))
                .put("hourly", new JSONObject().put("data", hours));
        UserManager.getInstance().setLastForecastJSON(json.toString());

        Forecast forecast = UserManager.getInstance().getForecastIfExist();
        assertEquals("drawable://" + R.drawable.rain, Forecast.getIconFor(forecast.getCurrentIcon()));
        assertEquals("E", Forecast.getWindBearing(forecast.getWindBearing()));
        // Only 24 of the 48 hours are kept, and index 1 holding 61 shows they start from the first
        // hour in input order.
        assertEquals(24, forecast.getHourly().size());
        assertEquals("61", forecast.getHourly().get(1).getTemp1());
        ForecastSingle day = forecast.getDaily().get(0);
        // Daily time comes back as the epoch seconds in string form, not a formatted date.
        assertEquals("1500000000", day.getTime());

        UserManager.getInstance().setUnits(UserManager.US);
        // With US units Fahrenheit input passes through, so 50 stays 50 degrees F, and Celsius 20
        // converts to 20 × 9/5 + 32 = 68 degrees F.
        assertEquals("50\u02daF", Forecast.getTempFromFahrenheit(forecast.getCurrentTemp()));
        assertEquals("31\u02daF", Forecast.getTempFromFahrenheit(day.getTemp2()));
        assertEquals("10 mph", forecast.getFinalWindParam());
        assertEquals("68\u02daF", Forecast.getDoubleTempFromCelsius("20"));

        UserManager.getInstance().setUnits(UserManager.METRIC);
        // With metric units 50 degrees F becomes (50 − 32) × 5/9 = 10 degrees C; 31 degrees F is
        // about −0.56 degrees C yet must read 0, not −1.
        assertEquals("10\u02daC", Forecast.getTempFromFahrenheit(forecast.getCurrentTemp()));
        assertEquals("0\u02daC", Forecast.getTempFromFahrenheit(day.getTemp2()));
        assertEquals("20\u02daC", Forecast.getTempFromFahrenheit(day.getTemp1()));
        // 10 mph times about 1.609 is 16.09, shown with one decimal as 16.1 kmh.
        assertEquals("16.1 kmh", forecast.getFinalWindParam());
        assertEquals("20\u02daC", Forecast.getDoubleTempFromCelsius("20"));
    }

    @Test
    public void fishTypesComeBackFromTheSpotCsv() throws Exception {
        JSONArray fish = new JSONArray()
                .put(new JSONObject().put("id", "3").put("name", "Bluefish").put("saltWater", true).put("imageUrl", "http://x/b.png"))
                .put(new JSONObject().put("id", "5").put("name", "Pike").put("saltWater", false))
                .put(new JSONObject().put("id", "7").put("name", "Red drum").put("saltWater", true));
        // The parser keeps array order, Bluefish, Pike, Red drum; the salt list is stored as Red
        // drum then Bluefish, yet the lookup below returns Bluefish first.
        List<FishType> all = new FishTypeParser().parseToList(fish);
        UserManager.getInstance().setSaltWaterFish(Arrays.asList(all.get(2), all.get(0)));
        UserManager.getInstance().setSweetWaterFish(all.subList(1, 2));

        List<FishType> salt = FishType.getFishTypesFromCsv(true, "3,7,");
        assertEquals(2, salt.size());
        assertEquals("Bluefish", salt.get(0).getName());
        assertEquals("http://x/b.png", salt.get(0).getImageUrl());
        assertEquals("Red drum", salt.get(1).getName());
        // Id 9 matches no sweet-water fish and is skipped, and the trailing comma adds nothing.
        assertEquals("Pike", FishType.getFishTypesFromCsv(false, "5,9,").get(0).getName());
        // Bluefish is salt water, so a sweet-water lookup of id 3 finds nothing: only the list the
        // flag picks is searched.
        assertTrue(FishType.getFishTypesFromCsv(false, "3,").isEmpty());
        assertTrue(FishType.getFishTypesFromCsv(true, "").isEmpty());
    }

    @Test
    public void badOrIncompleteJsonGivesNoObjectInsteadOfACrash() throws Exception {
        // A non-JSON body such as an error page yields null.
        UserManager.getInstance().setLastForecastJSON("<html>502</html>");
        assertNull(UserManager.getInstance().getForecastIfExist());
        // Valid JSON missing the daily and hourly sections also yields null.
        UserManager.getInstance().setLastForecastJSON("{\"currently\": {}}");
        assertNull(UserManager.getInstance().getForecastIfExist());
        assertNull(new UserParser().parseToSingle("{\"first_name\": \"Dan\"}"));

        // missing keys read as null, 0 and false; a spot without both coordinates gets none
        FishType bare = new FishTypeParser().parseToSingle(new JSONObject().put("id", "4").put("name", JSONObject.NULL));
        assertNull(bare.getName());
        assertFalse(bare.isSaltWater());
        // The second entry is a bare string, not an object, and is dropped, leaving one spot.
        UserManager.getInstance().setLastFishingSpotsJSON(new JSONObject().put("spotsList", new JSONArray()
                .put(new JSONObject().put("id", "s1").put("type", "SENSOR").put("lat", 32.1))
                .put("not a spot")).toString());
        List<FishingArea> spots = UserManager.getInstance().getLastFishingSpotsIfExist();
        assertEquals(1, spots.size());
        assertNull(spots.get(0).getLatLng());
        assertEquals(0, spots.get(0).getWaterTempCelsius(), 0);
        assertEquals("SENSOR", spots.get(0).getAreaType());

        // A JSON object without the spotsList key gives an empty list, not null.
        UserManager.getInstance().setLastFishingSpotsJSON("{\"spots\": []}");
        assertTrue(UserManager.getInstance().getLastFishingSpotsIfExist().isEmpty());
    }
}
