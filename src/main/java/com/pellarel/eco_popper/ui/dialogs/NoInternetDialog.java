/*
 * Builds a title-less dialog from its layout whose single button only dismisses it; it keeps no
 * state, so showing it again is left to whoever creates it.
 */
package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;

/**
 * Tells that there is no internet connection.
 */
public class NoInternetDialog extends Dialog {

    public NoInternetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_no_internet);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
