/*
 * Shows the privacy screen from a static layout. initUi sets nothing up, so the screen adds no
 * behaviour beyond its base activity.
 */
package com.pellarel.eco_popper.ui.activities;

import android.os.Bundle;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;

public class PrivacyActivity extends PopperCallbackActivity{

    @Override
    protected int getLayout() {
        return R.layout.activity_privacy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }

    private void initUi(){

    }
}
