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

    /**
     * The app's font for a view of the layouts: the bold one where the layout asks for a bold
     * text style.
     */
    public static void setAppFont(TextView textView) {
        // The style is read before it is replaced. A view without a typeface, or one that is not
        // bold, gets the regular font.
        boolean bold = textView.getTypeface() != null && textView.getTypeface().isBold();
        setFont(textView, bold ? BOLD_FONT : REGULAR_FONT);
    }

    public static void setBoldFont(TextView textView) {
        setFont(textView, BOLD_FONT);
    }

    public static void setLightFont(TextView textView) {
        setFont(textView, LIGHT_FONT);
    }

    private static void setFont(TextView textView, String path) {
        // The new typeface replaces any style the view had. The asset path must exist, or
        // createFromAsset throws.
        textView.setTypeface(Typeface.createFromAsset(textView.getContext().getAssets(), path));
    }
}
