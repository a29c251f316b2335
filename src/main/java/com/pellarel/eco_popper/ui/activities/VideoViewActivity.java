/*
 * Plays one fixed YouTube video in a data-bound WebView, with a back button that closes the
 * screen.
 */
package com.pellarel.eco_popper.ui.activities;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.databinding.ActivityVideoViewBinding;

/**
 * Extends plain Activity and sets its own content view through data binding, unlike the other
 * screens, which use the app's base activities.
 */
public class VideoViewActivity extends Activity {

    private static final String ECO_POPPER_URL = "https://www.youtube.com/watch?v=VjtMl7kNH34";
    private ActivityVideoViewBinding mbinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mbinding = DataBindingUtil.setContentView(this, R.layout.activity_video_view);
        initUi();
    }

    private void initUi() {

        // JavaScript is switched on because the video page needs it for its player; the empty
        // WebChromeClient leaves every callback at its default.
        mbinding.webView.getSettings().setJavaScriptEnabled(true);
        mbinding.webView.loadUrl(ECO_POPPER_URL);

        mbinding.webView.setWebChromeClient(new WebChromeClient() {
        });

        mbinding.backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
