/*
 * Feeds a ListView with fishing areas. Each row shows the area's name and its latitude and
 * longitude shortened by TextUtil.getShortDouble. A tap passes the row's FishingArea to an
 * optional TAction. Rows are recycled, and their TextViews are kept in a holder stored as the
 * view's tag.
 */
package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.utils.TextUtil;

import java.util.List;

public class FishingAreasAdapter extends BaseAdapter {

    /**
     * Replaced by setFishingAreas, which does not notify, so the caller must call
     * notifyDataSetChanged after swapping lists.
     */
    private List<FishingArea> fishingAreas;
    private final Context context;
    private final TAction<FishingArea> onClickAction;

    public FishingAreasAdapter(Context context, List<FishingArea> fishingAreas, TAction<FishingArea> onClickAction) {
        this.context = context;
        this.fishingAreas = fishingAreas;
        this.onClickAction = onClickAction;
    }

    @Override
    public int getCount() {
        if (fishingAreas != null) return fishingAreas.size();
        return 0;
    }

    @Override
    public FishingArea getItem(int position) {
        return fishingAreas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is built on every call, but it is kept only for a freshly inflated row.
        // Recycled rows take theirs from the tag.
        BaseViewHolder holder = new BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_location, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        final FishingArea currItem = getItem(position);

        holder.name.setText(currItem.getName());
        // Shown as "lat, lng", each part formatted by TextUtil.getShortDouble.
        holder.address.setText(TextUtil.getShortDouble(currItem.getLatLng().getLatitude()) + ", " + TextUtil.getShortDouble(currItem.getLatLng().getLongitude()));

        // The listener is replaced on every bind, so a recycled row reports the area it shows now,
        // not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null action, rows take taps but do nothing.
                if (onClickAction != null) {
                    onClickAction.execute(currItem);
                }
            }
        });
        return convertView;
    }

    public void setFishingAreas(List<FishingArea> fishingAreas) {
        this.fishingAreas = fishingAreas;
    }

    public static class BaseViewHolder {
        TextView name;
        TextView address;
    }
}
