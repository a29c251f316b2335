/*
 * Loads every stored fishing area once when the screen is created and lists them, narrowing the
 * list as the search text changes. The full list stays in fishingAreas, and the adapter is given
 * each filtered subset, so erasing text widens the results again. Choosing an entry returns its id
 * in the result Intent and closes the screen. The back button closes it without setting a result.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.adapters.FishingAreasAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Search of the user's own spots by name, address or description. A tap answers LOCATION_SELECTED
 * with the spot's local id, and the map moves there.
 */
public class SearchFishingAreasActivity extends PopperCallbackActivity {

    /**
     * The unfiltered list from the database; filter always scans this list, never the adapter's
     * current subset.
     */
    private List<FishingArea> fishingAreas;
    private FishingAreasAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fishingAreas = FishingArea.getFishingAreaFromDb();
        initUi();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_search_fishing_areas;
    }

    private void initUi() {
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty_view));
        // The adapter starts on the full list; the action runs when an entry is chosen.
        adapter = new FishingAreasAdapter(this, fishingAreas, new TAction<FishingArea>() {
            @Override
            public Boolean execute(FishingArea fishingArea) {
                Log.d("wow", "search selected: " + fishingArea.getId());
                Intent data = new Intent();
                // The id is cast to long, so the extra is stored as a long and the receiver must
                // read it as a long under FISHING_AREA_ID.
                data.putExtra(WhereToFishActivity.FISHING_AREA_ID, (long) fishingArea.getId());
                setResult(WhereToFishActivity.LOCATION_SELECTED, data);
                finish();
                return null;
            }
        });
        listView.setAdapter(adapter);

        ((EditText) findViewById(R.id.search_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, and each run starts again from the full list.
                filter(s.toString());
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
     * Builds a new list of the areas whose contains(text) is true, keeping their stored order, and
     * swaps it into the adapter. For example, with three stored areas of which one matches, one
     * row shows; with no match, the ListView shows its empty view.
     */
    private void filter(String text) {
        List<FishingArea> found = new ArrayList<>();
        for (FishingArea fishingArea : fishingAreas) {
            if (fishingArea.contains(text)) {
                found.add(fishingArea);
            }
        }
        adapter.setFishingAreas(found);
        // Without this notify, the ListView keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }
}
