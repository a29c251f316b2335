/*
 * Converts dp to the nearest whole pixel count for the context's display density; for example, 10
 * dp at density 2.625 gives 26.25, which rounds to 26.
 */
package com.monkeytechy.commonutils;

import android.content.Context;
import android.util.TypedValue;

public class DpUtils {

    public static int getPixelsFromDP(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
