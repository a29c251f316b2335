package com.pellarel.eco_popper.ui.fragments.fishingArea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.ui.activities.FishingAreaActivity;
import com.pellarel.eco_popper.ui.adapters.MediaPreviewAdapter;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of media from the sessions that match the fishing area's location. Without a setFishingArea
 * call, as when the system recreates it, it shows the area of its FishingAreaActivity.
 */
public class FishingAreaMediaFragment extends BaseFragment {

    public FishingArea fishingArea;
    private MediaPreviewAdapter adapter;
    private List<Session> matchingSessions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        View rootView = inflater.inflate(R.layout.fragment_fishing_area_media, container, false);

        initMatchingData();
        initMediaGridView(rootView);

        return rootView;
    }

    public void initMatchingData() {
        // A fragment the system recreates gets no setFishingArea call; the page still holds the area.
        if (fishingArea == null) {
            fishingArea = ((FishingAreaActivity) getActivity()).getFishingArea();
        }
        List<Session> sessions = new Session().getMatchingSessionsTo(fishingArea.getLatLng());
        // The list is created only once and refilled, so a view recreation shows each matching
        // session once.
        if (matchingSessions == null) {
            matchingSessions = new ArrayList<>();
        }
        matchingSessions.clear();
        matchingSessions.addAll(sessions);
    }

    private void initMediaGridView(View rootView) {
        GridView gridView = (GridView) rootView.findViewById(R.id.fishingAreaMediaGrid);
        adapter = new MediaPreviewAdapter(getActivity(), matchingSessions);
        gridView.setAdapter(adapter);
    }

    public FishingAreaMediaFragment setFishingArea(FishingArea fishingArea) {
        this.fishingArea = fishingArea;
        return this;
    }

    public FishingArea getFishingArea() {
        return fishingArea;
    }
}
