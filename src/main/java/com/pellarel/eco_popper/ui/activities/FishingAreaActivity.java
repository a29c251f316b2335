package com.pellarel.eco_popper.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.caches.FishingAreaCache;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.fragments.fishingArea.FishingAreaInfoFragment;
import com.pellarel.eco_popper.ui.fragments.fishingArea.FishingAreaMediaFragment;

/**
 * A spot's page: its details (FishingAreaInfoFragment) and the media of the sessions near it
 * (FishingAreaMediaFragment), one at a time under two tabs. Edit opens AddSpotActivity on the spot;
 * its result (edited or deleted) is handed back to the map, which started this page for EDIT_SPOT.
 */
public class FishingAreaActivity extends PopperCallbackActivity {

    private static final String FISHING_AREA_ID = "fishing_area_id";

    private FishingArea fishingArea;

    /**
     * The spot goes through FishingAreaCache, found again by its local id.
     */
    public static void startWithFishingArea(Activity activity, FishingArea fishingArea) {
        FishingAreaCache.getInstance().addObject(fishingArea);
        Intent intent = new Intent(activity, FishingAreaActivity.class);
        intent.putExtra(FISHING_AREA_ID, (long) fishingArea.getId());
        activity.startActivityForResult(intent, WhereToFishActivity.EDIT_SPOT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fishingArea = FishingAreaCache.getInstance().getObjectById(getIntent().getLongExtra(FISHING_AREA_ID, -1));
        Log.d("wow", "FishingAreaActivity: " + fishingArea.getName());
        initUi();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_fishing_area;
    }

    private void initUi() {
        ((TextView) findViewById(R.id.header)).setText(fishingArea.getName());

        // A page the system recreates already has its fragments back.
        if (getSupportFragmentManager().findFragmentById(R.id.info_container) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.info_container, new FishingAreaInfoFragment().setFishingArea(fishingArea));
            transaction.add(R.id.media_container, new FishingAreaMediaFragment().setFishingArea(fishingArea));
            transaction.commit();
        }
        showTab(true);

        findViewById(R.id.info_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        findViewById(R.id.media_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FishingAreaCache.getInstance().addObject(fishingArea);
                Intent intent = new Intent(FishingAreaActivity.this, AddSpotActivity.class);
                intent.putExtra(FISHING_AREA_ID, (long) fishingArea.getId());
                startActivityForResult(intent, WhereToFishActivity.EDIT_SPOT);
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The tab shown is disabled, so it reads as the current one.
     */
    private void showTab(boolean isInfo) {
        findViewById(R.id.info_container).setVisibility(isInfo ? View.VISIBLE : View.GONE);
        findViewById(R.id.media_container).setVisibility(isInfo ? View.GONE : View.VISIBLE);
        findViewById(R.id.info_tab).setEnabled(!isInfo);
        findViewById(R.id.media_tab).setEnabled(isInfo);
    }

    public FishingArea getFishingArea() {
        return fishingArea;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WhereToFishActivity.EDIT_SPOT && resultCode == WhereToFishActivity.SPOT_EDITED) {
            setResult(WhereToFishActivity.SPOT_EDITED);
            finish();
        }
    }
}
