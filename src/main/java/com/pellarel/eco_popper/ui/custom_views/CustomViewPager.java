/*
 * A ViewPager with only the two standard constructors and unchanged behaviour, so layouts can
 * declare it by this name.
 */
package com.pellarel.eco_popper.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager the media preview pages through.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
