/*
 * Backs a RecyclerView of snapshots, stored oldest first and shown newest first by mapping each
 * adapter position to the mirrored list index. Callers add or replace snapshots and must notify
 * the adapter themselves, because these mutators do not. Each row shows the saved file when a path
 * is set, otherwise an in-memory bitmap, otherwise a progress percentage.
 */
package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Snapshot;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

public class SnapshotsAdapter extends RecyclerView.Adapter<SnapshotsAdapter.MyViewHolder> {

    private List<Snapshot> snapshots = new ArrayList<>();
    private final Context context;

    public SnapshotsAdapter(Context context) {
        this.context = context;
    }

    public void addSnapshot(Snapshot snapshot) {
        snapshots.add(snapshot);
    }

    /**
     * Returns the live list, so changes made through it show up on the next bind.
     */
    public List<Snapshot> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(List<Snapshot> currentSnapshots) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        snapshots = new ArrayList<>(currentSnapshots);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_snapshot, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The divider is hidden on the bottom row, which holds the oldest snapshot.
        if (position == getItemCount()-1) { // the last
            holder.div.setVisibility(View.GONE);
        } else {
            holder.div.setVisibility(View.VISIBLE);
        }
        // newest snapshot first
        final int realPosition = getItemCount() -1 - position;
        final Snapshot snapshot = snapshots.get(realPosition);
        holder.image.setImageBitmap(null);
        // type 1 is a video
        holder.playBtn.setVisibility(snapshot.getProgress() == 100 && snapshot.getType() == MediaModel.VIDEO ? View.VISIBLE : View.INVISIBLE);
        if (snapshot.getFilePath() != null) {
            holder.progressText.setVisibility(View.GONE);
            holder.pb.setVisibility(View.GONE);
            // When the first callback runs, the bitmap held in memory is recycled and dropped,
            // since the file now supplies the picture; the second callback shows a short error
            // toast.
            ImageLoaderUtils.loadSmallImageWithUrlVerifyUserImage("file://" + snapshot.getFilePath(), holder.image, new Action() {
                @Override
                public void execute() {
                    if (snapshot.getBitmap() != null) {
                        snapshot.getBitmap().recycle();
                        snapshot.setBitmap(null);
                    }
                }
            }, new Action() {
                @Override
                public void execute() {
                    Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (snapshot.getBitmap() != null) {
            holder.progressText.setVisibility(View.GONE);
            holder.image.setImageBitmap(snapshot.getBitmap());
            holder.pb.setVisibility(View.GONE);
        } else if (snapshot.getProgress() != 100) {
            holder.pb.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.VISIBLE);
            // The cast truncates the progress, so 42.7 shows as "42%".
            holder.progressText.setText((int) snapshot.getProgress() + "%");
        } else {
            holder.progressText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (snapshots != null) {
            return snapshots.size();
        }
        return 0;
    }

    /**
     * Keeps a row's views, found once when the holder is created and reused on every bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View div;
        ProgressBar pb;
        TextView progressText;
        ImageView playBtn;

        public MyViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            div = view.findViewById(R.id.div);
            pb = (ProgressBar) view.findViewById(R.id.pb);
            progressText = (TextView) view.findViewById(R.id.progress_text);
            playBtn = (ImageView) view.findViewById(R.id.item_play_btn);
        }
    }
}
