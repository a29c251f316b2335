package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;

/**
 * Tells that location is off and opens the location settings. The map screen closes it on its
 * next resume once location is on.
 */
public class LocationDisabledDialog extends Dialog {

    public LocationDisabledDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_location_disabled);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the location settings but leaves the dialog showing, so it is still up
                // when the user comes back.
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }
}
