/*
 * Binds fish types into a RecyclerView in one of two modes. The CSV constructor builds a read-only
 * list through FishType.getFishTypesFromCsv. The list-and-set constructor makes rows tappable, and
 * each tap toggles that fish type in the HashSet supplied by the caller. Each row shows the name,
 * a background that marks selection and an image: first a fixed placeholder, then the fish type's
 * URL if it has one. The selected ids can be read back as a list or as a comma-terminated string.
 */
package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;
import com.pellarel.eco_popper.framework.utils.TextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FishTypesAdapter extends RecyclerView.Adapter<FishTypesAdapter.MyViewHolder> {

    private final Context context;
    /**
     * In selectable mode this is the caller's set, stored as given, so every toggle changes the
     * set the caller holds.
     */
    private final HashSet<FishType> selectedFishTypes;
    private boolean isSelectable = true;
    /**
     * Replaced by each constructor. setFishTypes can replace it later.
     */
    private List<FishType> fishTypes = new ArrayList<>();

    public FishTypesAdapter(Context context, String fishTypesCsv, boolean isSaltWater) {
        this.context = context;
        // In CSV mode selectedFishTypes is null. isSelectable guards every use, but the
        // getSelected* methods would throw here.
        this.selectedFishTypes = null;
        fishTypes = FishType.getFishTypesFromCsv(isSaltWater, fishTypesCsv);
        isSelectable = false;
    }

    public FishTypesAdapter(Context context, List<FishType> fishTypes, final HashSet<FishType> selectedFishTypes) {
        this.context = context;
        this.fishTypes = fishTypes;
        this.selectedFishTypes = selectedFishTypes;
        isSelectable = true;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must call it for the rows to redraw.
     */
    public void setFishTypes(List<FishType> fishTypes) {
        this.fishTypes = fishTypes;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fish_type, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final FishType fishType = fishTypes.get(position);
        holder.name.setText(fishType.getName());
        if (isSelectable && selectedFishTypes.contains(fishType)) {
            holder.layout.setBackgroundResource(R.drawable.fish_type_selected);
        } else {
            holder.layout.setBackgroundResource(R.drawable.fish_type_unselected);
        }

        // isSelectable is fixed for each adapter, so a recycled row never keeps a click listener
        // from the other mode.
        if (isSelectable) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle depends on FishType's equals and hashCode. notifyDataSetChanged
                    // then rebinds every row so backgrounds match the set.
                    if (selectedFishTypes.contains(fishType)) {
                        selectedFishTypes.remove(fishType);
                    } else {
                        selectedFishTypes.add(fishType);
                    }
                    notifyDataSetChanged();
                }
            });
        }
        // The placeholder is set before the URL check, so a recycled row whose fish type has no
        // URL does not keep the previous fish's image.
        holder.image.setImageResource(R.drawable.bass_fish);
        // Checks for null first, then for empty text. Either one leaves the placeholder in place.
        if (fishType.getImageUrl() == null || TextUtil.isEmpty(fishType.getImageUrl())) {
            return;
        }
        ImageLoaderUtils.loadSmallImageWithUrlVerifyUserImage(fishType.getImageUrl(), holder.image, null, null);
    }

    @Override
    public int getItemCount() {
        if (fishTypes != null) return fishTypes.size();
        return 0;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        LinearLayout mainLayout;
        LinearLayout layout;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            layout = (LinearLayout) view.findViewById(R.id.layout);
            mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
        }
    }

    /**
     * The order follows HashSet iteration, not the displayed list. Appending "" turns getIdStr's
     * value into a String.
     */
    public ArrayList<String> getSelectedFishTypeStringArray() {
        ArrayList<String> selectedFishTypeStringArray = new ArrayList<>();
        for (FishType fishType : selectedFishTypes) {
            selectedFishTypeStringArray.add(fishType.getIdStr() + "");
        }
        return selectedFishTypeStringArray;
    }

    /**
     * Every id is followed by a comma. For example, ids 3 and 7 give "3,7," or "7,3,", and an
     * empty selection gives "".
     */
    public String getSelectedFishTypeCsv() {
        String selectedFishTypeCsv = "";
        for (String fishTypeStr : getSelectedFishTypeStringArray()) {
            selectedFishTypeCsv += fishTypeStr + ",";
        }
        return selectedFishTypeCsv;
    }

}
