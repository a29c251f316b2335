/*
 * Builds three equal-width text options in a row and keeps one of them looking selected, starting
 * with the first. A tap restyles the options through setSelection and then passes the tapped index
 * to the action, if one is set. Calling setSelection directly only restyles the options and does
 * not run the action.
 */
package com.pellarel.eco_popper.ui.custom_views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.ui.fontable_views.abs.CustomFontGenerator;

/**
 * A three-way selector of the clip length: 1, 2 or 5 minutes. A tap selects its option and hands
 * its index (0, 1 or 2) to the selection action.
 */
public class TextSwitch3View extends LinearLayout {

    private static final String[] LABELS = {"1 min", "2 min", "5 min"};

    /**
     * One TextView per label, in label order, so an index means the same option in both arrays.
     */
    private final TextView[] options = new TextView[LABELS.length];
    private TAction<Integer> onSelectionAction;

    public TextSwitch3View(Context context) {
        super(context);
        init();
    }

    public TextSwitch3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // 8 dp in pixels; for example, 8 × 3.0 gives 24 px on a screen of density 3.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < LABELS.length; i++) {
            // A final copy of i for the listener to capture, since i itself keeps changing in the
            // loop.
            final int index = i;
            options[i] = new TextView(getContext());
            options[i].setText(LABELS[i]);
            options[i].setGravity(Gravity.CENTER);
            options[i].setPadding(padding, padding, padding, padding);
            options[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(index);
                    if (onSelectionAction != null) {
                        onSelectionAction.execute(index);
                    }
                }
            });
            // Width 0 with weight 1 splits the row equally among the three options.
            addView(options[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setSelection(0);
    }

    /**
     * Styles the option at the given index as selected and the others as unselected. A value
     * outside 0 to 2 leaves every option looking unselected.
     */
    public void setSelection(int selection) {
        for (int i = 0; i < options.length; i++) {
            boolean selected = i == selection;
            options[i].setBackgroundColor(selected ? Color.rgb(46, 125, 50) : Color.rgb(224, 224, 224));
            options[i].setTextColor(selected ? Color.WHITE : Color.rgb(51, 51, 51));
            if (selected) {
                CustomFontGenerator.setBoldFont(options[i]);
            } else {
                CustomFontGenerator.setLightFont(options[i]);
            }
        }
    }

    public void setOnSelectionAction(TAction<Integer> onSelectionAction) {
        this.onSelectionAction = onSelectionAction;
    }
}
