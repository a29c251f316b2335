/*
 * Shows the about screen: the terms text opens URL through an ACTION_VIEW intent, and the version
 * label is filled in. initUi is called only after super.onCreate so that findViewById can find the
 * layout's views.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;

public class AboutUsActivity extends PopperCallbackActivity {

    public final String URL = "https://termsfeed.com/terms-conditions/02e5c660608c4ec558bc5032f86725fe";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUi();
    }


    @Override
    protected int getLayout() {
        return R.layout.activity_about_us;
    }



    private void initUi() {
        TextView termsAndPrivacyTv = (TextView) findViewById(R.id.aboutUsAcrTermsBtn);
        termsAndPrivacyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands URL to whichever app handles web links; this screen stays on the back
                // stack underneath it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                startActivity(browserIntent);
            }
        });

        TextView versionTv = (TextView) findViewById(R.id.aboutUsActVersion);
        versionTv.setText("Version 2.4.1");
    }


}
