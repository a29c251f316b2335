package com.pellarel.eco_popper.framework.models;

/**
 * One day or one hour of a forecast, as the API gives it: the icon name, the time in epoch
 * seconds and the temperatures in Fahrenheit (high and low for a day, temp1 alone for an hour).
 */
public class ForecastSingle {

    private String icon;
    /**
     * Epoch seconds as text. Multiply by 1000 for Java milliseconds: "1500000000" becomes
     * 1500000000000.
     */
    private String time;
    /**
     * The temperatures are text as the API sends them; parse them before doing any arithmetic.
     */
    private String temp1;
    private String temp2;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTemp1() {
        return temp1;
    }

    public void setTemp1(String temp1) {
        this.temp1 = temp1;
    }

    public String getTemp2() {
        return temp2;
    }

    public void setTemp2(String temp2) {
        this.temp2 = temp2;
    }
}
