/*
 * Looks up each view of the popper info screen once from the inflated root and keeps it in a final
 * field, so the screen reads its views without repeated findViewById calls. The casts assume the
 * layout gives those ids the matching widget types: a mismatch throws ClassCastException when the
 * binding is built, and an id missing from the layout leaves its field null.
 */
package com.pellarel.eco_popper.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.eco_popper.R;

/**
 * The views of activity_popper_info, as data binding would generate them from the layout's ids.
 */
public final class ActivityPopperInfoBinding {

    public final View popperInfoBackBtn;
    public final ImageView popperInfoImg;
    public final TextView popperInfoDetails;
    public final TextView popperInfoMac;
    public final TextView popperInfoName;
    public final TextView popperInfoWorksBest;
    public final TextView popperInfoWeather;
    public final TextView popperInfoWater;
    public final TextView popperInfoTargetSpecies;

    /**
     * The root must already be inflated from activity_popper_info, since every lookup searches
     * below it.
     */
    public ActivityPopperInfoBinding(View root) {
        popperInfoBackBtn = root.findViewById(R.id.popper_info_back_btn);
        popperInfoImg = (ImageView) root.findViewById(R.id.popper_info_img);
        popperInfoDetails = (TextView) root.findViewById(R.id.popper_info_details);
        popperInfoMac = (TextView) root.findViewById(R.id.popper_info_mac);
        popperInfoName = (TextView) root.findViewById(R.id.popper_info_name);
        popperInfoWorksBest = (TextView) root.findViewById(R.id.popper_info_works_best);
        popperInfoWeather = (TextView) root.findViewById(R.id.popper_info_weather);
        popperInfoWater = (TextView) root.findViewById(R.id.popper_info_water);
        popperInfoTargetSpecies = (TextView) root.findViewById(R.id.popper_info_target_species);
    }
}
