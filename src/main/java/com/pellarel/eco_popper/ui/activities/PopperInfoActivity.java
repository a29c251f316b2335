/*
 * Shows one popper's picture and details. startWithPopper passes the popper in a static field, and
 * onCreate takes it and clears the field. Only the colour survives a recreation, through the saved
 * state, and a blank popper holding that colour is then made. The image comes from its URL when
 * the device is online and a URL exists; otherwise it comes from a bundled resource id.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.databinding.ActivityPopperInfoBinding;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.utils.TextUtil;
import com.pellarel.eco_popper.ui.activities.abs.BaseActivity;

public class PopperInfoActivity extends BaseActivity {

    private ActivityPopperInfoBinding mBinding;

    private Popper popper;
    /**
     * Cleared once read, so a later launch without startWithPopper does not show a stale popper.
     */
    private static Popper popperStat;

    @Override
    protected int getLayout() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_popper_info);
        if (popperStat != null) {
            popper = popperStat;
            popperStat = null;
        }
        // On recreation popperStat has already been cleared, so popper is usually null here. A new
        // Popper carrying only the saved colour is then made, with every other field left at its
        // default.
        if (savedInstanceState != null && !TextUtil.isEmpty(savedInstanceState.getString("color"))) {
            if (popper == null) {
                popper = new Popper();
            }
            popper.setColor(savedInstanceState.getString("color"));
        }
        initUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the colour is saved, so every detail text shown in initUi is lost across a
        // recreation.
        if (popper != null) outState.putString("color", popper.getColor());
    }

    private void initUi() {
        mBinding.popperInfoBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        if (popper != null) {
            // The remote image is used only when the device is online and a URL is set. Otherwise
            // the offline image id is boxed to Integer so Glide loads it as a drawable resource.
            if(UserManager.getInstance().isInternetAvailable() && !TextUtil.isEmpty(popper.getImgUrl())) {
                Glide.with(PopperInfoActivity.this).load(popper.getImgUrl()).into(mBinding.popperInfoImg);

            } else {
                Glide.with(PopperInfoActivity.this).load(Integer.valueOf(popper.getImgOffline())).into(mBinding.popperInfoImg);
            }
            mBinding.popperInfoDetails.setText(popper.getPopperDescription());
            mBinding.popperInfoMac.setText(popper.getShortMacAddress());
            mBinding.popperInfoName.setText(popper.getName());
            mBinding.popperInfoWorksBest.setText(popper.getWorksBestIn());
            mBinding.popperInfoWeather.setText(popper.getWeatherConditions());
            mBinding.popperInfoWater.setText(popper.getWaterClarity());
            mBinding.popperInfoTargetSpecies.setText(popper.getTargetSpecies());
        }
    }

    public static void startWithPopper(Context context, Popper popper) {
        Intent intent = new Intent(context, PopperInfoActivity.class);
        popperStat = popper;
        context.startActivity(intent);
    }
}
