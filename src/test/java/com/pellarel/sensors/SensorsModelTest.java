package com.pellarel.sensors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SensorsModelTest {

    /**
     * The second reading is 30 in every call here.
     */
    private static double temperature(SensorsModel model, double sensor, double minute, boolean dataFull) {
        return model.getWaterTemperature(sensor, 30, minute, dataFull).getTemperature();
    }

    @Test
    public void waterTemperatureOverMinutes() {
        SensorsModel cached = new SensorsModel();
        SensorsModel calculated = new SensorsModel();
        // Both models take the same readings up to minute 4, so their state is the same when the
        // test splits them.
        for (SensorsModel model : new SensorsModel[]{cached, calculated}) {
            // Before minute 1 the result is unknown.
            assertEquals(SensorsModel.UNKNOWN_TEMPERATURE, temperature(model, 30, 0.5, true), 0);
            SensorsModel.CalculatedTemperatureResult first = model.getWaterTemperature(30, 30, 1, true);
            // calcTemp(30, 30, 1) is 23.10, rounded to the closest 0.5
            assertEquals(23.0, first.getTemperature(), 0);
            assertEquals(0.2, first.getAccuracy(), 0);
            // steady CPU readings before minute 5 are fitted at minute 15; the two results are averaged
            assertEquals(20.0, temperature(model, 30, 2, true), 0);
            assertEquals(17.0, temperature(model, 30, 3, true), 0);
            assertEquals(17.0, temperature(model, 30, 4, true), 0);
        }
        // with five stable readings and full data the last result is kept
        assertEquals(17.0, temperature(cached, 30.2, 5, true), 0);
        assertEquals(17.0, temperature(cached, 30.2, 6, true), 0);
        assertEquals(17.0, temperature(calculated, 30.2, 5, false), 0);
        assertEquals(18.0, temperature(calculated, 30.2, 6, false), 0);
    }

    @Test
    public void anOutOfRangeFitIsNotAveragedWithTheNextReading() {
        SensorsModel model = new SensorsModel();
        // calcTemp(10, 30, 1) is 155.9, outside the valid range
        assertEquals(SensorsModel.UNKNOWN_TEMPERATURE, temperature(model, 10, 1, true), 0);
        // calcTemp(30, 30, 15) is 16.79, the only real value kept
        SensorsModel.CalculatedTemperatureResult next = model.getWaterTemperature(30, 30, 2, true);
        assertEquals(17.0, next.getTemperature(), 0);
        assertEquals(0.5, next.getAccuracy(), 0);
    }

    @Test
    public void waterSalinity() {
        SensorsModel model = new SensorsModel();
        // A raw 988 gives unknown salinity with zero accuracy, even past minute 1.
        SensorsModel.CalculatedSalinityResult result = model.getWaterSalinity(988, 20, 30, 3, 4000, true);
        assertEquals(SensorsModel.UNKNOWN_SALINITY, result.getSalinity());
        assertEquals(0, result.getAccuracy(), 0);
        // Before minute 1 the salinity is unknown.
        assertEquals(SensorsModel.UNKNOWN_SALINITY, model.getWaterSalinity(423, 20, 30, 0.5, 4000, true).getSalinity());

        result = model.getWaterSalinity(423, 20, 30, 1, 4000, true);
        assertEquals(29, result.getSalinity());
        assertEquals(0.5, result.getAccuracy(), 0);
        // a reading within 10 of the last one in the same minute keeps the last result
        assertEquals(29, model.getWaterSalinity(430, 20, 30, 1, 4000, true).getSalinity());
        // A new minute calculates again, even for the same raw reading.
        assertEquals(6, model.getWaterSalinity(430, 20, 30, 2, 4000, true).getSalinity());
        // low raw readings stand for sea water
        result = model.getWaterSalinity(300, 20, 30, 3, 4000, true);
        assertEquals(35, result.getSalinity());
        assertEquals(1, result.getAccuracy(), 0);
    }
}
