package com.pellarel.eco_popper.framework.utils;

import java.text.DecimalFormat;

public class TextUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * At most three decimals, e.g. 32.08512 gives "32.085".
     */
    public static String getShortDouble(double value) {
        return new DecimalFormat("#.###").format(value);
    }
}
