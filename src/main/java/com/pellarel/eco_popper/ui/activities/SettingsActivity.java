/*
 * Shows the user's settings from UserManager and lets the user change them. The unit choice is
 * written as soon as a radio button changes. The two limits are written only when save finds that
 * both fields hold whole numbers, and then the screen closes. Three buttons each open another
 * screen through startOnClick.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;

/**
 * The units (saved on each change), the max session time in hours and distance in meters (saved
 * with the save button), and the way to About us, Privacy and the product video.
 */
public class SettingsActivity extends PopperCallbackActivity {

    private EditText timeEditText;
    private EditText distanceEditText;

    @Override
    protected int getLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        RadioGroup unitsGroup = (RadioGroup) findViewById(R.id.units_group);
        // The saved unit is checked before the listener is attached, so this first check does not
        // write the value back.
        unitsGroup.check(UserManager.getInstance().isUnitMetric() ? R.id.metric_btn : R.id.us_btn);
        unitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked button other than metric counts as US.
                UserManager.getInstance().setUnits(checkedId == R.id.metric_btn ? UserManager.METRIC : UserManager.US);
            }
        });

        timeEditText = (EditText) findViewById(R.id.max_time_edit_text);
        distanceEditText = (EditText) findViewById(R.id.max_distance_edit_text);
        // Prefixing "" turns the value into a String, so setText receives text; an int argument
        // would be taken as a string resource id.
        timeEditText.setText("" + UserManager.getInstance().getMaxSessionTime());
        distanceEditText.setText("" + UserManager.getInstance().getMaxSessionDistance());

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read, so each invalid one is marked; nothing is saved until both
                // are whole numbers.
                Integer maxTime = readNumber(timeEditText);
                Integer maxDistance = readNumber(distanceEditText);
                if (maxTime == null || maxDistance == null) {
                    return;
                }
                // Both limits are written only after both fields have parsed.
                UserManager.getInstance().setMaxSessionTime(maxTime);
                UserManager.getInstance().setMaxSessionDistance(maxDistance);
                finish();
            }
        });

        startOnClick(R.id.about_us_btn, AboutUsActivity.class);
        startOnClick(R.id.privacy_btn, PrivacyActivity.class);
        startOnClick(R.id.product_video_btn, VideoViewActivity.class);
    }

    /**
     * Returns the trimmed text as an int, or null, and sets the field's background to match. For
     * example, " 12 " gives 12 with the normal background. "1.5", "" or a number beyond the int
     * range throws NumberFormatException and gets the error background. "-3" parses and is
     * accepted.
     */
    private Integer readNumber(EditText editText) {
        try {
            int number = Integer.parseInt(editText.getText().toString().trim());
            editText.setBackground(getResources().getDrawable(R.drawable.edit_text_rect));
            return number;
        } catch (NumberFormatException e) {
            editText.setBackground(getResources().getDrawable(R.drawable.edit_text_error_rect));
            return null;
        }
    }

    /**
     * Each call wires one button to start the given activity class.
     */
    private void startOnClick(int viewId, final Class<?> screen) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, screen));
            }
        });
    }
}
