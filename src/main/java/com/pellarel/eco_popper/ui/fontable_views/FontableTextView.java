package com.pellarel.eco_popper.ui.fontable_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pellarel.eco_popper.ui.fontable_views.abs.CustomFontGenerator;

/**
 * A TextView in the app's font: the bold one where the layout asks for a bold text style.
 */
public class FontableTextView extends TextView {

    public FontableTextView(Context context) {
        super(context);
        // Set after super, so a textStyle from the layout is already on the typeface and selects
        // the bold font.
        CustomFontGenerator.setAppFont(this);
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontGenerator.setAppFont(this);
    }

    public FontableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CustomFontGenerator.setAppFont(this);
    }
}
