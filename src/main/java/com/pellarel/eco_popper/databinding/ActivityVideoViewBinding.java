package com.pellarel.eco_popper.databinding;

import android.view.View;
import android.webkit.WebView;

import com.pellarel.eco_popper.R;

/**
 * The views of activity_video_view, as data binding would generate them from the layout's ids.
 */
public final class ActivityVideoViewBinding {

    public final WebView webView;
    public final View backBtn;

    /**
     * An id missing from the layout leaves its field null, and a view that is not a WebView fails
     * the cast.
     */
    public ActivityVideoViewBinding(View root) {
        webView = (WebView) root.findViewById(R.id.web_view);
        backBtn = root.findViewById(R.id.back_btn);
    }
}
