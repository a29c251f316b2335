package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;

/**
 * The first visit's tips for the map: a long press adds a spot, a tap on a marker shows it.
 */
public class TutorialMapDialog extends Dialog {

    public TutorialMapDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tutorial_map);
        // The button only closes; this dialog stores nothing about having been seen.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
