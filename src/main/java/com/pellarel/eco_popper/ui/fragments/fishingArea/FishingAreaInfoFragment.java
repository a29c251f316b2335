/*
 * Fills the info layout from a FishingArea. This covers the name, the coordinates shortened by
 * TextUtil, the description, a Glide-loaded photo or a no-photo view, and a salt or sweet water
 * label. onCreateView calls initUi, which resolves the area before any field is read, then places
 * a MapBoxFragment given the area's coordinates into the map container. It also lists the area's
 * fish types horizontally through FishTypesAdapter. setFishingArea stages the area before the view
 * is built and returns this for chaining.
 */
package com.pellarel.eco_popper.ui.fragments.fishingArea;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.utils.TextUtil;
import com.pellarel.eco_popper.ui.activities.FishingAreaActivity;
import com.pellarel.eco_popper.ui.adapters.FishTypesAdapter;
import com.pellarel.eco_popper.ui.adapters.utils.SimpleDividerItemDecoration;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;

/**
 * Shows a fishing area's details, fish types and a non-interactive map. Without a setFishingArea
 * call, as when the system recreates it, it shows the area of its FishingAreaActivity.
 */
public class FishingAreaInfoFragment extends BaseFragment {

    /**
     * initUi needs this to be non-null; it comes from setFishingArea or, when still null, from the
     * hosting activity.
     */
    private FishingArea fishingArea;
    private FishTypesAdapter adapter;
    /**
     * Rebuilt by each loadMap call.
     */
    private MapBoxFragment mapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fishing_area_info, container, false);
        initUi(rootView);

        return rootView;
    }

    private void initUi(View rootView) {
        // A fragment the system recreates gets no setFishingArea call; the page still holds the area.
        if (fishingArea == null) {
            // Casts the host, so without a setFishingArea call the fragment must sit in a
            // FishingAreaActivity.
            fishingArea = ((FishingAreaActivity) getActivity()).getFishingArea();
        }
        ((TextView)rootView.findViewById(R.id.fishingAreaInfoName)).setText(fishingArea.getName());
        ((TextView)rootView.findViewById(R.id.fishingAreaInfoAddress)).setText(TextUtil.getShortDouble(fishingArea.getLatLng().getLatitude()) + ", " + TextUtil.getShortDouble(fishingArea.getLatLng().getLongitude()));
        ((TextView)rootView.findViewById(R.id.fishingAreaInfoDescription)).setText(fishingArea.getDescription());

        // A photo that TextUtil reports as empty shows the no-photo view instead of loading an
        // image.
        if (!TextUtil.isEmpty(fishingArea.getPhoto())) {
            Glide.with(this)
                .load(fishingArea.getPhoto())
                .into((ImageView) rootView.findViewById(R.id.fishingAreaInfoPhoto));

            rootView.findViewById(R.id.fishingAreaInfoNoPhoto).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.fishingAreaInfoNoPhoto).setVisibility(View.VISIBLE);
        }

        ((TextView)rootView.findViewById(R.id.fishingAreaInfoIsSalty)).setText(
            fishingArea.isSaltyWater() ? "Salt Water" : "Sweet Water");

        // Called from onCreateView; each view recreation replaces the map fragment in the container.
        loadMap();

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.fishingAreaInfoRecyclerView);
        // A fixed size lets the RecyclerView skip re-measuring itself when its contents change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets the fish types as one CSV string plus the salt-water flag.
        adapter = new FishTypesAdapter(getActivity(), fishingArea.getFishTypesCsv(), fishingArea.isSaltyWater());
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    private void loadMap() {
        // The child fragment manager ties the map fragment's lifetime to this fragment, and replace
        // leaves one map fragment in the container.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Built non-interactive and given the area's coordinates through its chained setters.
        mapFragment = new MapBoxFragment()
                .isInteractive(false)
                .setCustomLocation(fishingArea.getLatLng());

        transaction.replace(R.id.fishingAreaInfoMap, mapFragment);
        // commit is asynchronous, so the map fragment is attached after this method returns.
        transaction.commit();
    }

    /**
     * Takes effect only when called before onCreateView, the point at which initUi reads the
     * field.
     */
    public FishingAreaInfoFragment setFishingArea(FishingArea fishingArea) {
        this.fishingArea = fishingArea;
        return this;
    }

    public FishingArea getFishingArea() {
        return fishingArea;
    }
}
