/*
 * Estimates water temperature and salinity from raw readings and keeps state between calls, so
 * each result depends on the readings before it. getWaterTemperature adds each CPU reading to a
 * short newest-first history. When readings are steady it reuses the last estimate; otherwise it
 * computes a new one from a fitted polynomial in sensor temperature and an adjusted minute. It
 * then returns the best-agreeing recent estimates, rounded to 0.5, with an accuracy score.
 * getWaterSalinity caches its last raw value and minute the same way and converts raw readings to
 * ppt through a logistic curve. Early rejects return the marker constants with accuracy 0.
 */
package com.pellarel.sensors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SensorsModel {
    private static final int RESULTS_TO_KEEP = 5;
    private static final int WATER_RESULTS_TO_KEEP = 3;
    /**
     * Raw salinity above this value makes getWaterSalinity return the unknown marker at once.
     */
    private static final int SALINITY_OUT_OF_WATER_SALINITY_VALUE = 987;

    public static final int UNKNOWN_SALINITY = -1;
    public static final int UNKNOWN_TEMPERATURE = -999;

    /**
     * Newest reading first; after each getWaterTemperature call it holds at most RESULTS_TO_KEEP
     * entries.
     */
    private LinkedList<Double> lastCpuResults = new LinkedList <>();
    private LinkedList<Double> lastWaterTempResults = new LinkedList<>();
    /**
     * These three are updated only when a temperature is recomputed, not when the cached one is
     * reused.
     */
    private double lastCpuTemp = UNKNOWN_TEMPERATURE;
    private double lastSensorTemp = UNKNOWN_TEMPERATURE;
    private double lastCalculatedTemp = UNKNOWN_TEMPERATURE;
    private double lastSalinity = UNKNOWN_SALINITY;
    private double lastCalculatedSalinity = UNKNOWN_SALINITY;
    /**
     * Minute of the last salinity recomputation; it starts at 0.
     */
    private double lastMinute = 0;

    /**
     * Returns the live list, so changes made by the caller alter the history used here.
     */
    protected LinkedList<Double> getLastCpuResults() {
        return lastCpuResults;
    }

    protected double getLastCpuTemp() {
        return lastCpuTemp;
    }

    protected double getLastSensorTemp() {
        return lastSensorTemp;
    }

    protected double getLastCalculatedTemp() {
        return lastCalculatedTemp;
    }

    protected double getLastSalinity() {
        return lastSalinity;
    }

    public CalculatedTemperatureResult getWaterTemperature(double sensorTemp, double cpuTemp, double minute, boolean bIsDataFull){
        // Returns before touching any state, with accuracy 0.
        if (minute<1) return new CalculatedTemperatureResult (UNKNOWN_TEMPERATURE, 0.);
        lastCpuResults.addFirst(cpuTemp);
        // The loop adds each older-minus-newer step, so with readings 30, 31, 32 (newest first) the
        // net change is 1 + 1 = 2; only its absolute value is used later.
        double tempChange = 0;
        double currentTemp = UNKNOWN_TEMPERATURE;
        // The sum telescopes to the oldest reading minus the newest, over as many as six readings,
        // because the list is trimmed only after this loop.
        for (double result : lastCpuResults) {
            if (currentTemp == UNKNOWN_TEMPERATURE) {
                currentTemp = result;
            }else{
                tempChange += result - currentTemp;
                currentTemp = result;
            }
        }

        // Reuse the last calculated temperature while enough results are kept and the readings are stable
        if ((lastCpuResults.size() >= RESULTS_TO_KEEP) && bIsDataFull && !(Math.abs(cpuTemp - lastCpuTemp) > 0.3) && !(Math.abs(sensorTemp - lastSensorTemp) > 0.3)){
            // Nothing is appended to lastWaterTempResults on this path, so the averaged value
            // below matches the previous call. Because lastCpuTemp starts at the marker, the first
            // calls always recompute.
            currentTemp = lastCalculatedTemp;

        } else {
            // A result outside the valid range comes back as the marker, which is still stored and
            // appended; getAvgBestCalculatedTemp prefers a real value paired with it.
            currentTemp = calcTemp(sensorTemp, cpuTemp, getCalculateMinute(minute, tempChange));
            lastCpuTemp = cpuTemp;
            lastSensorTemp = sensorTemp;
            lastCalculatedTemp = currentTemp;

            // Add the newest results
            lastWaterTempResults.addFirst(currentTemp);
        }
        if (lastCpuResults.size()>RESULTS_TO_KEEP) lastCpuResults.removeLast();
        if (lastWaterTempResults.size()>WATER_RESULTS_TO_KEEP) {
            lastWaterTempResults.removeLast();
        }
        currentTemp = getAvgBestCalculatedTemp(lastWaterTempResults);
        // For example, 21.3 becomes 42.6, rounds to 43 and gives 21.5, while 21.2 gives 21.0; the
        // marker -999 stays -999.
        currentTemp = Math.round(currentTemp*2)/2.0; // Round it to closest 0.5
        return new CalculatedTemperatureResult(currentTemp, calcAccuracy(currentTemp, minute));
    }

    public CalculatedSalinityResult getWaterSalinity(double measuredSalinity, double waterTemp, double cpuTemp, double lastMinute, double powerInputVoltage, boolean bIsDataFull){
        // Neither reject changes the cached salinity state.
        if ((lastMinute<1) || (measuredSalinity>SALINITY_OUT_OF_WATER_SALINITY_VALUE)){
            return new CalculatedSalinityResult(UNKNOWN_SALINITY, 0.);
        }
        double currentSalinity = UNKNOWN_SALINITY;
        // Check to see if we should calculate the salinity, if not, use last calculated values
        if (bIsDataFull && !(Math.abs(measuredSalinity - lastSalinity) > 10) && !(lastMinute > this.lastMinute)) {
            currentSalinity = lastCalculatedSalinity;
        } else {
            currentSalinity = calcSalinity(measuredSalinity, waterTemp, cpuTemp, powerInputVoltage, lastMinute);
            this.lastSalinity = measuredSalinity;
            this.lastCalculatedSalinity = currentSalinity;
            this.lastMinute = lastMinute;
        }
        // The cast truncates toward zero, so 34.9 ppt is reported as 34.
        return new CalculatedSalinityResult((int) currentSalinity, calcSalinityAccuracy(currentSalinity, lastMinute));
    }


    public double calcSalinity(double measuredSalinity, double waterTemp, double cpuTemp, double powerInputVoltage, double lastMinute) {
        double currentSalinity = salinityToPpt(measuredSalinity);
        double newSalinity;

        // Low raw readings are reported as a fixed 35 ppt
        if (lastMinute != -1 && lastMinute < 500 && measuredSalinity < 335 || lastMinute >= 500 && measuredSalinity < 420) {
            newSalinity = 35;
        } else {
            newSalinity = currentSalinity;
        }
        // Values outside the open range 0 to 60 ppt become the unknown marker.
        if (!isValidSalinity(newSalinity)) {
            newSalinity = UNKNOWN_SALINITY;
        }
        return newSalinity;
    }

    /**
     * Returns the mean of the closest adjacent pair in sorted order, so one outlier among three
     * values is dropped; a pair of the unknown marker and a value gives the value. The list must
     * not be empty.
     */
    protected double getAvgBestCalculatedTemp(List<Double> results) {
        if (results.size() == 1) {
            return results.get(0);
        } else {
            List<Double> values = new ArrayList<Double>(results);
            Collections.sort(values);
            double res1 = values.get(0);
            double res2 = values.get(1);
            double minDiff = Math.abs(res2 - res1);
            // Lists here hold at most three values, so the loop compares only the upper pair with
            // the lower one, and a tie keeps the lower pair. For example, 20, 21, 25 gives 20.5,
            // and 20, 24, 25 gives 24.5.
            for (int i = 1; (values.size() - 1) > i; i++) {
                double tempDiff = Math.abs(values.get(i + 1) - values.get(i));
                if (tempDiff < minDiff) {
                    res1 = values.get(i);
                    res2 = values.get(i + 1);
                }
            }
            // The marker sorts first, so only res1 can be it
            return res1 == UNKNOWN_TEMPERATURE ? res2 : (res1 + res2) / 2;
        }
    }

    private double getCalculateMinute(double min, double change) {
        change = Math.abs(change);
        // The first reading in the history always uses minute 1. Under 5 minutes, a net change of
        // at most 0.4 is treated as minute 15; for example, minute 3 with a change of 0.2 becomes
        // 15.
        if (lastCpuResults.size() == 1) {
            min = 1;
        } else if (min<5 && change<=0.4 && change>=0) {
            min = 15;
        }
        return min;
    }

    /**
     * A marker result gives 0 and the first reading gives 0.2. The second reading stays at 0.5,
     * and so does a later result more than 5 above lastCalculatedTemp. Otherwise the accuracy is
     * 0.8 below minute 3 and 1 from minute 3 on.
     */
    private double calcAccuracy(double result, double lastMinute) {
        double accuracy = 0.5;
        if (result==UNKNOWN_TEMPERATURE) {
            accuracy = 0;
        } else if (lastCpuResults.size() == 1) {
            accuracy = 0.2;
        } else if (lastCpuResults.size() != 2 && !((result - lastCalculatedTemp) > 5)) {
            accuracy = lastMinute < 3 ? 0.8 : 1;
        }
        return accuracy;
    }



    public double calcTemp(double sensorTemp, double cpuTemp, double min) {
        double calculatedTemp = sensorAndMinuteToWaterMax(sensorTemp, min);
        // The bounds are exclusive, so exactly -5 or 65 also becomes the marker.
        if (!isValidTemp(calculatedTemp)) {
            calculatedTemp = UNKNOWN_TEMPERATURE;
        }
        return calculatedTemp;
    }

    /**
     * Polynomial with every product of sensorTemp and cpuTemp powers from 0 to 4.
     */
    double sensorAndCpuToWaterMax(double sensorTemp, double cpuTemp) {
        return 0.019808583373110342 + -2.2743711985896797 * cpuTemp + Math.pow(cpuTemp, 2) * 13.189024692315218 + Math.pow(cpuTemp, 3) * -0.3463990139452371 + Math.pow(cpuTemp, 4) * 0.00039945890760950366 + 0.08162127259990448 * sensorTemp + -38.07252252349006 * sensorTemp * cpuTemp + -0.2774043040369971 * sensorTemp * Math.pow(cpuTemp, 2) + 0.04281175139095387 * sensorTemp * Math.pow(cpuTemp, 3) + -0.0003093558044028062 * sensorTemp * Math.pow(cpuTemp, 4) + Math.pow(sensorTemp, 2) * 29.935163493680076 + Math.pow(sensorTemp, 2) * 2.616986500730867 * cpuTemp + Math.pow(sensorTemp, 2) * -0.08360278922308757 * Math.pow(cpuTemp, 2) + Math.pow(sensorTemp, 2) * -0.00037462610862489123 * Math.pow(cpuTemp, 3) + Math.pow(sensorTemp, 2) * 1.013783171814847e-05 * Math.pow(cpuTemp, 4) + Math.pow(sensorTemp, 3) * -2.625217937368945 + Math.pow(sensorTemp, 3) * 0.019402498946131223 * cpuTemp + Math.pow(sensorTemp, 3) * 0.0018552582330864605 * Math.pow(cpuTemp, 2) + Math.pow(sensorTemp, 3) * -1.7438741810883165e-05 * Math.pow(cpuTemp, 3) + Math.pow(sensorTemp, 3) * -4.174605400253384e-08 * Math.pow(cpuTemp, 4) + Math.pow(sensorTemp, 4) * 0.054415673595245476 + Math.pow(sensorTemp, 4) * -0.0021114492611582435 * cpuTemp + Math.pow(sensorTemp, 4) * 2.232287143365361e-05 * Math.pow(cpuTemp, 2) + Math.pow(sensorTemp, 4) * -9.00124269079261e-08 * Math.pow(cpuTemp, 3) + Math.pow(sensorTemp, 4) * 5.016134174695708e-10 * Math.pow(cpuTemp, 4);
    }



    /**
     * Same form as above, with powers of sensorTemp and min from 0 to 4.
     */
    double sensorAndMinuteToWaterMax(double sensorTemp, double min) {
        return 1308.9835790275208 + -451.07626756305825 * min + Math.pow(min, 2) * 63.93028761666762 + Math.pow(min, 3) * -4.154459899041429 + Math.pow(min, 4) * 0.10043951561709699 + -180.35501329626393 * sensorTemp + 60.31108186982037 * sensorTemp * min + -8.403708156716844 * sensorTemp * Math.pow(min, 2) + 0.5377405705540854 * sensorTemp * Math.pow(min, 3) + -0.012849691316781358 * sensorTemp * Math.pow(min, 4) + Math.pow(sensorTemp, 2) * 9.018633091376346 + Math.pow(sensorTemp, 2) * -2.945829295080333 * min + Math.pow(sensorTemp, 2) * 0.40405185630560947 * Math.pow(min, 2) + Math.pow(sensorTemp, 2) * -0.025453300386247088 * Math.pow(min, 3) + Math.pow(sensorTemp, 2) * 0.0006006348344075874 * Math.pow(min, 4) + Math.pow(sensorTemp, 3) * -0.19299500842469533 + Math.pow(sensorTemp, 3) * 0.062188885784660544 * min + Math.pow(sensorTemp, 3) * -0.008404508555938058 * Math.pow(min, 2) + Math.pow(sensorTemp, 3) * 0.0005213955419621774 * Math.pow(min, 3) + Math.pow(sensorTemp, 3) * -1.2147962101138887e-05 * Math.pow(min, 4) + Math.pow(sensorTemp, 4) * 0.0015078644532532867 + Math.pow(sensorTemp, 4) * -0.0004801506183443882 * min + Math.pow(sensorTemp, 4) * 6.392624424167437e-05 * Math.pow(min, 2) + Math.pow(sensorTemp, 4) * -3.905711409402102e-06 * Math.pow(min, 3) + Math.pow(sensorTemp, 4) * 8.983977295429213e-08 * Math.pow(min, 4);
    }

    double salinityAndCalculatedTempMin(double salinity, double calculatedTemp) {
        return 12.333391635794221 + 18.3122956828891 / (1 + Math.exp(0.11699437950739287 * (-635.4717581332607 + salinity + 21.356326686607225 * calculatedTemp + (-0.03400427810133645 * salinity * calculatedTemp))));
    }

    /**
     * Base-10 logistic step: higher raw readings give lower ppt, and the output stays between
     * about 6.25 and 29.93.
     */
    private double salinityToPpt(double salinity) {
        return 6.250000011931729 + 23.679577489171454 / (1 + Math.pow(10, 16.33490388565868 * (salinity - 423.1518830648619)));
    }

    /**
     * Second-degree polynomial in ln t1 and ln t2; a zero input gives an infinite term and a
     * negative one gives NaN.
     */
    double sensorAndMinuteToWaterNormal2(double t1, double t2) {
        return -83.98443717962243 + 18.711360645675374 * Math.log(t1) + 12.915171038825696 * Math.log(t2) + 4.196003454321335 * Math.pow(Math.log(t1), 2) + 1.241734559596602 * Math.pow(Math.log(t2), 2) + -6.2204850835417975 * Math.log(t1) * Math.log(t2);
    }

    private double calcSalinityAccuracy(double newSalinity, double lastMinute) {
        if (lastMinute < 2) {
            return 0.5;
        }
        return 1;
    }

    private boolean isValidSalinity(double ppt) {
        return ppt >0 && ppt < 60;
    }

    private boolean isValidTemp(double result) {
        return ((result>-5) &&  (result<65));
    }


    private double salinityAndMinutesLevels(double resSalinity, double minute, double salinity) {
        // For example, minute 3 and raw 650 give 40; minute 10, salinity 30 and raw 625 give 25;
        // raw 990 or more always gives -1.
        if (minute < 5 || salinity > 40) {
            return resSalinity < 669 ? 40 : (resSalinity < 990 ? 10 : -1);
        } else {
            if (resSalinity < 610)
                return 40;
            else if (resSalinity < 620)
                return 30;
            else if (resSalinity < 630)
                return 25;
            else if (resSalinity < 790)
                return 15;
            else if (resSalinity < 990)
                return 10;
            else
                return -1;
        }

    }

    /**
     * This non-static inner class can be created only through a SensorsModel instance, and its
     * package-private constructor keeps creation inside this package.
     */
    public class CalculatedSalinityResult {
        int salinity;
        double accuracy;

        CalculatedSalinityResult(int salinity, double accuracy) {
            this.salinity = salinity;
            this.accuracy = accuracy;
        }

        public int getSalinity() {
            return salinity;
        }

        public void setSalinity(int salinity) {
            this.salinity = salinity;
        }

        public double getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }
    }

    /**
     * An unknown result holds -999 with accuracy 0; other temperatures are multiples of 0.5.
     */
    public class CalculatedTemperatureResult {
        double temperature;
        double accuracy;

        CalculatedTemperatureResult(double currentTemp, double accuracy) {
            this.temperature = currentTemp;
            this.accuracy = accuracy;
        }

        public double getTemperature() {
            return temperature;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public double getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }
    }
}
