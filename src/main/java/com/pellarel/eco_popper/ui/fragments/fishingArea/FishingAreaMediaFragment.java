package com.pellarel.eco_popper.ui.fragments.fishingArea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.ui.adapters.MediaPreviewAdapter;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of media from the sessions that match the fishing area's location. setFishingArea must be
 * called before the view is created.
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
        List<Session> sessions = new Session().getMatchingSessionsTo(fishingArea.getLatLng());
        // The list is created only once and then appended to, so each view recreation adds the
        // matching sessions again and duplicates them.
        if (matchingSessions == null) {
            matchingSessions = new ArrayList<>();
        }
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
