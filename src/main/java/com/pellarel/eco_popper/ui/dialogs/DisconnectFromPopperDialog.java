package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;

/**
 * Tells that the app is connected to the popper's Wi-Fi, which has no internet, so the user
 * disconnects from the popper first.
 */
public class DisconnectFromPopperDialog extends Dialog {

    public DisconnectFromPopperDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_disconnect_from_popper);
        // Only closes the dialog and does not change the Wi-Fi connection, so leaving the popper's
        // network is up to the user.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
