/*
 * Edits the four video values kept by UserManager: gopSize, bitrate, quant and idrInterval. The
 * fields are filled from the current values, Save writes the text back, and Reset calls
 * resetVideoParams. Either button then replaces the popper manager so the values take effect, and
 * closes the screen.
 */
package com.pellarel.eco_popper.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.fontable_views.FontableEditText;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;

public class VideoParamsActivity extends PopperCallbackActivity {

    private FrameLayout contentMySession;
    private FontableTextView saveBtn;
    private FontableTextView resetBtn;
    private FontableEditText gopSizeEditText;
    private FontableEditText bitrateEditText;
    private FontableEditText quantEditText;
    private FontableEditText intervalEditText;

    @Override
    protected int getLayout() {
        return R.layout.activity_video_params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }
    private void initUi() {
        contentMySession = findViewById(R.id.content_my_session);
        saveBtn = findViewById(R.id.save_btn);
        resetBtn = findViewById(R.id.reset_btn);
        gopSizeEditText = findViewById(R.id.gop_size_edit_text);
        bitrateEditText = findViewById(R.id.bitrate_edit_text);
        quantEditText = findViewById(R.id.quant_edit_text);
        intervalEditText = findViewById(R.id.interval_edit_text);

        // The int casts drop any fractional part, so a value of 2.9 would show as 2; bitrate is
        // shown as returned.
        gopSizeEditText.setText("" + (int)UserManager.getInstance().getGopSize());
        bitrateEditText.setText("" + UserManager.getInstance().getBitrate());
        quantEditText.setText("" + (int)UserManager.getInstance().getQuant());
        intervalEditText.setText("" + (int)UserManager.getInstance().getIdrInterval());


        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value goes to UserManager as the raw text of its field with no check here,
                // so an empty field is passed on as an empty string.
                UserManager.getInstance().setGopSize(gopSizeEditText.getText().toString());
                UserManager.getInstance().setBitrate(bitrateEditText.getText().toString());
                UserManager.getInstance().setQuant(quantEditText.getText().toString());
                UserManager.getInstance().setIdrInterval(intervalEditText.getText().toString());
                // The running manager is stopped and a new one, built with the new parameters,
                // takes its place.
                UserManager.getInstance().getPopperManager().stop();
                UserManager.getInstance().getPopperManager(true).start();
                finish();
            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetVideoParams runs before the restart so the new manager is built from the
                // restored values; the fields are not refilled because the screen closes.
                UserManager.getInstance().resetVideoParams();
                UserManager.getInstance().getPopperManager().stop();
                UserManager.getInstance().getPopperManager(true).start();
                finish();
            }
        });

    }


}
