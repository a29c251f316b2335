/*
 * Shows a list of poppers, each row with an image, a name and a short MAC, and marks as connected
 * the row whose MAC matches the current popper MAC from the user manager. That MAC is read when
 * the adapter is built and again on every notifyDataSetChanged, so each refresh re-checks which
 * row is connected. Tapping a row opens the info screen for that popper.
 */
package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.utils.TextUtil;
import com.pellarel.eco_popper.ui.activities.PopperInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class MyPoppersAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Compared against each row's MAC in getView; it is refreshed only in the constructor and in
     * notifyDataSetChanged.
     */
    private String currentPopperMac = "";
    private List<Popper> poppers;

    public MyPoppersAdapter(Context context, List<Popper> list) {
        this.context = context;
        currentPopperMac = UserManager.getInstance().getCurrentPopperMac();
        // A null list leaves poppers null, so getCount returns 0 until updateList creates a list.
        if (list != null) {
            this.poppers = list;
        }
    }

    @Override
    public int getCount() {
        if (poppers != null) {
            return poppers.size();
        } else {
            return 0;
        }
    }

    public void updateList(List<Popper> poppers) {
        if (this.poppers == null) {
            this.poppers = new ArrayList<>();
        } else {
            this.poppers.clear();
        }
        this.poppers.addAll(poppers);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-reading the MAC before the redraw means any refresh, including one from updateList,
        // picks up a change of connected popper.
        currentPopperMac = UserManager.getInstance().getCurrentPopperMac();
        super.notifyDataSetChanged();
    }

    @Override
    public Popper getItem(int i) {
        return poppers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // This new holder is only kept for a freshly inflated row; a recycled view swaps in the
        // holder from its tag.
        BaseViewHolder holder = new BaseViewHolder();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (view == null) {
            view = inflater.inflate(R.layout.item_popper, parent, false);

            holder.bkg = (LinearLayout) view.findViewById(R.id.popperItemBkg);
            holder.img = (ImageView) view.findViewById(R.id.popperItemImg);
            holder.name = (TextView) view.findViewById(R.id.popperItemName);
            holder.macAddress = (TextView) view.findViewById(R.id.popperItemMac);
            holder.status = (TextView) view.findViewById(R.id.popperItemStatus);
            holder.isConnected = (TextView) view.findViewById(R.id.popperItemConnected);

            view.setTag(holder);
        } else {
            holder = (BaseViewHolder) view.getTag();
        }

        final Popper currItem = getItem(i);

        // The remote image is used only when the internet is available and the URL is not empty;
        // otherwise the offline image is loaded.
        if (UserManager.getInstance().isInternetAvailable() && !TextUtil.isEmpty(currItem.getImgUrl())) {
            Glide.with(context).load(currItem.getImgUrl()).into(holder.img);
        } else {
            Glide.with(context).load(currItem.getImgOffline()).into(holder.img);
        }

        holder.name.setText(currItem.getName());
        holder.macAddress.setText(currItem.getShortMacAddress());

        holder.bkg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopperInfoActivity.startWithPopper(context, currItem);
            }
        });

        // The badge shows only when the row's MAC passes the empty check and equals the current
        // MAC. Hiding it in every other case also resets recycled rows.
        if (TextUtil.isEmpty(currItem.getMacAddress()) || !currItem.getMacAddress().equals(currentPopperMac)) {
            holder.isConnected.setVisibility(View.GONE);
        } else {
            holder.isConnected.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Built once per inflated row and kept as the view's tag, so later binds skip the findViewById
     * lookups.
     */
    public static class BaseViewHolder {
        LinearLayout bkg;
        ImageView img;
        TextView name, status, macAddress, isConnected;
    }
}
