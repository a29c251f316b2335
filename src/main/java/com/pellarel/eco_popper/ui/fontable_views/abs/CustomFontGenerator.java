package com.pellarel.eco_popper.ui.fontable_views.abs;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets the app's fonts, kept in assets/fonts, on text views. Typeface.createFromAsset caches each
 * font by its path.
 */
public class CustomFontGenerator {

    private static final String REGULAR_FONT = "fonts/Nunito-Regular.ttf";
    private static final String BOLD_FONT = "fonts/Nunito-Bold.ttf";
    private static final String LIGHT_FONT = "fonts/Nunito-Light.ttf";

    public static void setRegularFont(TextView textView) {
        setFont(textView, REGULAR_FONT);
    }

    public static void setBoldFont(TextView textView) {
        setFont(textView, BOLD_FONT);
    }

    public static void setLightFont(TextView textView) {
        setFont(textView, LIGHT_FONT);
    }

    private static void setFont(TextView textView, String path) {
        textView.setTypeface(Typeface.createFromAsset(textView.getContext().getAssets(), path));
    }
}
