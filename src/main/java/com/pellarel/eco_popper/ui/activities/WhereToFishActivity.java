/*
 * Shows a map of fishing spots and keeps it in step with the device's location setting and with
 * the results of the screens it opens. onCreate logs an analytics event, wires the search button
 * and shows the map tutorial the first time, remembered through Prefs. Each onResume checks the
 * location setting. If location is on, it dismisses the location dialog and creates the
 * MapBoxFragment once. If location is off, it shows that dialog. Search results move the map
 * camera. Add and edit results redraw the markers through the same fragment.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.LocManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.dialogs.LocationDisabledDialog;
import com.pellarel.eco_popper.ui.dialogs.TutorialMapDialog;
import com.pellarel.eco_popper.ui.fragments.fishingArea.MapBoxFragment;
import com.pixplicity.easyprefs.library.Prefs;

public class WhereToFishActivity extends PopperCallbackActivity {

    public static final String FISHING_AREA_ID = "fishing_area_id";
    /**
     * onActivityResult moves the camera only when a SEARCH_LOCATION request comes back with this
     * exact resultCode and a FISHING_AREA_ID extra.
     */
    public static final int LOCATION_SELECTED = 1923;
    private static final int SEARCH_LOCATION = 1922;

    /**
     * Request and result codes work as pairs. A redraw happens only when both match, for example
     * ADD_SPOT with SPOT_ADDED, or EDIT_SPOT with SPOT_EDITED.
     */
    public static final int ADD_SPOT = 1010;
    public static final int SPOT_ADDED = 1011;

    public static final int EDIT_SPOT = 2010;
    public static final int SPOT_EDITED = 2011;

    private MapBoxFragment mapFragment;
    /**
     * Makes the fragment load once per activity instance. Without it, every resume would replace
     * the fragment and rebuild the map.
     */
    private boolean mapLoaded = false;

    private LocationDisabledDialog locationDisabledDialog;
    /**
     * Prefs key that nothing here resets, so once it is true the tutorial never shows again.
     */
    private static final String WAS_MAP_TUTORIAL_SHOWN = "was_map_tutorial_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().logEvent("eco_screen_spotsmap");
        initUi();
    }

    private void initUi() {
        initButtons();
        showTutorialIfNeeded();
    }

    private void showTutorialIfNeeded() {
        if (!wasTutorialShown()) {
            new TutorialMapDialog(this).show();
            // The flag is stored as soon as the dialog opens, so leaving the screen while the
            // tutorial is still up still counts it as shown.
            setTutorialShown();
        }
    }

    private void setTutorialShown() {
        Prefs.putBoolean(WAS_MAP_TUTORIAL_SHOWN, true);
    }

    private boolean wasTutorialShown() {
        return Prefs.getBoolean(WAS_MAP_TUTORIAL_SHOWN, false);
    }

    private void initButtons() {
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(WhereToFishActivity.this, SearchFishingAreasActivity.class), SEARCH_LOCATION);
            }
        });
    }

    private void loadMapFrag() {
        Log.d("wow", "loadMapFrag");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mapFragment = new MapBoxFragment();
        ft.replace(R.id.map, mapFragment);
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("wow", "WhereToFish OnResume");
        // The setting is read on every resume, so a user who turns location on elsewhere and comes
        // back gets the dialog dismissed and the map loaded right away.
        if (LocManager.getInstance().isLocationEnabled()) {
            if (locationDisabledDialog != null && locationDisabledDialog.isShowing()) {
                locationDisabledDialog.dismiss();
            }
            if (!mapLoaded) {
                loadMapFrag();
                // Set only after a successful load, so a screen resumed with location off keeps
                // trying on later resumes.
                mapLoaded = true;
            }
        } else {
            // One dialog is created lazily and reused, and the isShowing check keeps repeated
            // resumes from stacking copies.
            if (locationDisabledDialog == null) {
                locationDisabledDialog = new LocationDisabledDialog(this);
            }
            if (!locationDisabledDialog.isShowing()) {
                locationDisabledDialog.show();
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_where_to_fish;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is the "no id" default. mapFragment is null while no map is loaded (location off, or
        // the screen made anew and not resumed yet); the result is then dropped, and the map that
        // onResume loads draws every spot.
        if (mapFragment == null) return;
        if (requestCode == SEARCH_LOCATION && resultCode == LOCATION_SELECTED) {
            long fishingAreaId = data.getLongExtra(FISHING_AREA_ID, -1);
            if (fishingAreaId == -1) return;
            FishingArea fishingArea = FishingArea.getFishingAreaById(fishingAreaId);
            mapFragment.moveMapCamera(fishingArea.getLatLng(), true);
        }
        if (requestCode == ADD_SPOT && resultCode == SPOT_ADDED) {
            reloadFishingAreas();
        }
        if (requestCode == EDIT_SPOT && resultCode == SPOT_EDITED) {
            reloadFishingAreas();
        }
    }

    /**
     * Redraws all markers, the backend's spots with the user's own, after a spot is added, edited
     * or deleted, so the change shows without reloading the fragment.
     */
    private void reloadFishingAreas() {
        mapFragment.initAllMarkers(true, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("wow", "onBackPressed");
    }
}
