/*
 * Holds weather data as strings (current temperature, felt temperature, icon key, wind speed and
 * bearing) plus daily and hourly ForecastSingle lists, and offers static helpers that turn such
 * raw strings into display text. The icon helper maps a condition key to a drawable URI, the
 * bearing helper maps degrees to one of 16 compass points, and the temperature and wind helpers
 * convert units by UserManager's metric setting, read on every call. The numeric helpers parse
 * with Double.parseDouble, so non-numeric text throws NumberFormatException and null throws
 * NullPointerException.
 */
package com.pellarel.eco_popper.framework.models;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.caches.ForecastCache;
import com.pellarel.eco_popper.framework.caches.abs.BaseCache;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.abs.BaseModel;

import java.text.DecimalFormat;
import java.util.List;

public class Forecast extends BaseModel<Forecast> {
    public String currentTemp,feelLikeTemp, currentIcon ;

    /**
     * Every instance returns the same ForecastCache singleton.
     */
    @Override
    public BaseCache getInstanceOfCache() { return ForecastCache.getInstance();
    }

    public String currentWindParam, windBearing;
    /**
     * Daily and hourly entries share the ForecastSingle type and stay null until set.
     */
    public List<ForecastSingle> daily,hourly;

    @Override
    protected Class getType() {

        return Forecast.class;
    }

    public Forecast()
    {

    }

    public String getCurrentTemp() {
        return currentTemp;
    }

    public void setCurrentTemp(String currentTemp) {
        this.currentTemp = currentTemp;
    }

    public String getFeelLikeTemp() {
        return feelLikeTemp;
    }

    public void setFeelLikeTemp(String feelLikeTemp) {
        this.feelLikeTemp = feelLikeTemp;
    }

    public String getCurrentIcon() {
        return currentIcon;
    }

    public void setCurrentIcon(String currentIcon) {
        this.currentIcon = currentIcon;
    }

    public String getCurrentWindParam() {
        return currentWindParam;
    }

    public void setCurrentWindParam(String currentWindParam) {
        this.currentWindParam = currentWindParam;
    }

    public String getWindBearing() {
        return windBearing;
    }

    public void setWindBearing(String windBearing) {
        this.windBearing = windBearing;
    }

    public List<ForecastSingle> getDaily() {
        return daily;
    }

    public void setDaily(List<ForecastSingle> daily) {
        this.daily = daily;
    }

    public List<ForecastSingle> getHourly() {
        return hourly;
    }

    public void setHourly(List<ForecastSingle> hourly) {
        this.hourly = hourly;
    }

    public static String getIconFor(String icon)
    {
        String toReturn = "drawable://";
        if(icon == null)
            return toReturn;
        if(icon.equals("clear-day"))
        {
            toReturn = "drawable://" + R.drawable.sun_icon;
        }
        else if(icon.equals("clear-night"))
        {
            toReturn = "drawable://" + R.drawable.moon_icon;
        }
        else if(icon.equals("cloudy"))
        {
            toReturn = "drawable://" + R.drawable.cloudy_icon;
        }
        else if(icon.equals("fog"))
        {
            toReturn = "drawable://" + R.drawable.fog_icon;
        }
        else if(icon.equals("partly-cloudy-day"))
        {
            toReturn = "drawable://" + R.drawable.sun_cloudy;
        }
        else if(icon.equals("partly-cloudy-night"))
        {
            toReturn = "drawable://" + R.drawable.night_cloudy;
        }
        else if(icon.equals("rain"))
        {
            toReturn = "drawable://" + R.drawable.rain;
        }
        else if(icon.equals("sleet"))
        {
            toReturn = "drawable://" + R.drawable.hailing;
        }
        else if(icon.equals("snow"))
        {
            toReturn = "drawable://" + R.drawable.snow_icon;
        }
        else if(icon.equals("wind"))
        {
            toReturn = "drawable://" + R.drawable.wind_icon;
        }

        return toReturn;
    }

    /**
     * Static converter, separate from the instance getter of the same name: each of the 16 points
     * covers 22.5 degrees centred on its direction, and since both ends of every range are
     * inclusive, the first matching branch wins on a boundary, e.g. 11.25 gives "N" and 45 gives
     * "NE".
     */
    public static String getWindBearing(String windBearingStr)
    {
        double windBearing = Double.parseDouble(windBearingStr);
        // North wraps around 0, and because this test is open-ended, values below 0 or above 360
        // also give "N", e.g. -5 or 370.
        if (windBearing >= 348.75 || windBearing <= 11.25)
        {
            return "N";
        }
        else if (windBearing >= 11.25 && windBearing <= 33.75)
        {
            return "NNE";
        }
        else if (windBearing >= 33.75 && windBearing <= 56.25)
        {
            return "NE";
        }
        else if (windBearing >= 56.25 && windBearing <= 78.75)
        {
            return "ENE";
        }
        else if (windBearing >= 78.75 && windBearing <= 101.25)
        {
            return "E";
        }
        else if (windBearing >= 101.25 && windBearing <= 123.75)
        {
            return "ESE";
        }
        else if (windBearing >= 123.75 && windBearing <= 146.25)
        {
            return "SE";
        }
        else if (windBearing >= 146.25 && windBearing <= 168.75)
        {
            return "SSE";
        }
        else if (windBearing >= 168.75 && windBearing <= 191.25)
        {
            return "S";
        }
        else if (windBearing >= 191.25 && windBearing <= 213.75)
        {
            return "SSW";
        }
        else if (windBearing >= 213.75 && windBearing <= 236.25)
        {
            return "SW";
        }
        else if (windBearing >= 236.25 && windBearing <= 258.75)
        {
            return "WSW";
        }
        else if (windBearing >= 258.75 && windBearing <= 281.25)
        {
            return "W";
        }
        else if (windBearing >= 281.25 && windBearing <= 303.75)
        {
            return "WNW";
        }
        else if (windBearing >= 303.75 && windBearing <= 326.25)
        {
            return "NW";
        }
        else if (windBearing >= 326.25 && windBearing <= 348.75)
        {
            return "NNW";
        }
        else {
            // The ranges above cover every number, so only NaN reaches this empty result.
            return "";
        }
    }

    /**
     * Treats the input as Fahrenheit; in metric mode it converts with 0.5556 * (F - 32), and in
     * both modes an int cast truncates toward zero, e.g. 50 gives 10 (from 10.0008) with a C
     * suffix and 31 gives 0 (from -0.5556).
     */
    public static String getTempFromFahrenheit(String temp)
    {
        double fahrenheitTemp = Double.parseDouble(temp);
        double finalTemp = fahrenheitTemp;
        if(UserManager.getInstance().isUnitMetric())
        {
            finalTemp = (0.5556 * (fahrenheitTemp - 32));
            return ((int)finalTemp) + "\u02daC";
        }
        else
        {
            // Imperial mode only truncates the input, e.g. 72.9 gives 72 with an F suffix.
            return ((int)finalTemp) + "\u02daF";
        }
    }

    /**
     * Same conversion as getTempFromFahrenheit but keeps one optional decimal through "#0.#": in
     * metric mode 212 gives "100" (from 100.008) and 70 gives "21.1" (from 21.1128).
     */
    public static String getDoubleTempFromFahrenheit(String temp)
    {
        double fahrenheitTemp = Double.parseDouble(temp);
        double finalTemp = fahrenheitTemp;
        if(UserManager.getInstance().isUnitMetric())
        {
            finalTemp = (0.5556 * (fahrenheitTemp - 32));

        }

        return new DecimalFormat("#0.#").format(finalTemp) + (UserManager.getInstance().isUnitMetric() ? "\u02daC" : "\u02daF");
    }

    /**
     * Reverse direction: the input is Celsius and is converted to Fahrenheit only when imperial
     * units are selected, e.g. 20 gives "68" and 21.5 gives "70.7".
     */
    public static String getDoubleTempFromCelsius(String temp)
    {
        double celsiusTemp = Double.parseDouble(temp);
        double finalTemp = celsiusTemp;
        if(!UserManager.getInstance().isUnitMetric())
        {
            finalTemp = (celsiusTemp * 1.8 + 32);

        }

        return new DecimalFormat("#0.#").format(finalTemp) + (UserManager.getInstance().isUnitMetric() ? "\u02daC" : "\u02daF");
    }

    /**
     * Treats currentWindParam as miles per hour and returns it with one optional decimal and a
     * unit suffix; in metric mode 10 becomes "16.1 kmh" (10 * 1.60934 = 16.0934), in imperial mode
     * "10 mph". A null currentWindParam throws NullPointerException.
     */
    public String getFinalWindParam()
    {
        double mphWindParam = Double.parseDouble(getCurrentWindParam());
        String finalParam;
        if(UserManager.getInstance().isUnitMetric()) {
            double kmhConstant = 1.60934;
            double kmhWindParam = mphWindParam * kmhConstant;
            finalParam = new DecimalFormat("##.#").format(kmhWindParam);
        }
        else
        {
            finalParam = new DecimalFormat("##.#").format(mphWindParam);
        }
        return finalParam +(UserManager.getInstance().isUnitMetric() ? " kmh" : " mph");
    }
}
