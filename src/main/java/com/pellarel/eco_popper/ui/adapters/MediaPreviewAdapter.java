package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;
import com.pellarel.eco_popper.ui.activities.MediaPreviewActivity;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for media items, built either from one session or merged from several sessions.
 */
public class MediaPreviewAdapter extends BaseAdapter {

    private Session session;
    private final Context context;
    private boolean isSingleSessionActivity = true;

    private ArrayList<MediaModel> currentFiles = new ArrayList<>();

    private int filterType = 0;

    public MediaPreviewAdapter(Context context, Session session) {
        this.context = context;
        this.session = session;
        // The list is copied, so later changes to the session's list show only after
        // setFilterType rebuilds it.
        currentFiles = new ArrayList<>(session.getMediaFiles());
        isSingleSessionActivity = true;
    }

    /**
     * Multi-session mode gathers the media of all the sessions into one session, which clicks pass
     * on. Cover badges are skipped in this mode.
     */
    public MediaPreviewAdapter(Context context, List<Session> sessions) {
        this.context = context;
        this.session = new Session();
        for (Session ses : sessions) {
            currentFiles.addAll(ses.getMediaFiles());
        }
        session.getMediaFiles().addAll(currentFiles);
        isSingleSessionActivity = false;
    }

    @Override
    public int getCount() {
        if (currentFiles != null) {
            return currentFiles.size();
        } else {
            return 0;
        }
    }

    @Override
    public MediaModel getItem(int i) {
        return currentFiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * 0 shows all media, 1 photos only, 2 videos only. Any other value stores the type but keeps
     * the previous list, and no redraw is requested.
     */
    public void setFilterType(int type) {
        filterType = type;
        switch (type) {
            case 0:
                currentFiles = new ArrayList<>(session.getMediaFiles());
                break;
            case 1:
                currentFiles = new ArrayList<>(session.getPhotosMediaFiles());
                break;
            case 2:
                currentFiles = new ArrayList<>(session.getVideosMediaFiles());
                break;
        }
    }

    public int getFilterType() {
        return filterType;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        BaseViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_media_preview, parent, false);
            holder = new BaseViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (BaseViewHolder) view.getTag();
        }

        final MediaModel mediaModel = getItem(i);
        // type 0 = image, type 1 = video
        if (mediaModel.getType() == MediaModel.IMAGE) {
            new ImageLoaderUtils().loadImageWithUrlVerify(mediaModel.getPath(), holder.itemSessionPhoto);
        } else if (mediaModel.getType() == MediaModel.VIDEO) {
            // The file URI prefix is stripped so the path can be opened as a plain file.
            String path = mediaModel.getPath().replace("file://", "");
            loadVideoThumbIfCan(path, holder.itemSessionPhoto);
        }
        // In multi-session mode the cover badge is never set, so it keeps whatever the layout or a
        // recycled view left.
        if (isSingleSessionActivity) {
            holder.itemSessionCoverPhoto.setVisibility(session.getCoverPhoto() != null && session.getCoverPhoto().equals(mediaModel.getPath()) ? View.VISIBLE : View.GONE);
        }
        holder.itemSessionPlayBtn.setVisibility(mediaModel.getType() == MediaModel.VIDEO ? View.VISIBLE : View.GONE);
        holder.itemSessionPhoto.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPreviewActivity.startWithMediaFile(context, mediaModel, session);
            }
        });

        return view;
    }

    /**
     * Thumbnails are cached as PNG files named after the video's path and name with its extension
     * swapped. A missing file is built in the background, then the whole grid is redrawn to pick
     * it up.
     */
    private void loadVideoThumbIfCan(final String path, final ImageView imageView) {
        // Clears the recycled view's old picture so it does not show while the thumbnail loads.
        imageView.setImageBitmap(null);
        final String thumbPath = Environment.getExternalStorageDirectory().toString() + "/Eco-Popper/thumbnails";
        final File videoFile = new File(path);
        // replace swaps every occurrence of the extension text in the name, not just the suffix.
        // For example, "mp4clip.mp4" becomes "pngclip.png".
        final File file = new File(thumbPath, path.hashCode() + "_" + videoFile.getName().replace(getFileExtension(videoFile.getName()), "png"));
        if (file.exists()) {
            new ImageLoaderUtils().loadImageWithUrlVerify("file://" + file.getAbsolutePath(), imageView);
        } else {
            //generate thumb
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    File thumbDir = new File(thumbPath + "/");
                    if (!thumbDir.exists()) {
                        thumbDir.mkdirs();
                    }
                    Bitmap bm = ThumbnailUtils.createVideoThumbnail(path.replace("file://", ""), MediaStore.Video.Thumbnails.MINI_KIND);
                    // createVideoThumbnail gives null for a video it cannot read; the task is then
                    // cancelled, which skips the redraw that would only try again.
                    if (bm == null) {
                        cancel(false);
                        return null;
                    }
                    try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath())) {
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No thumbnail was written, so a redraw would only start this task again.
                        cancel(false);
                    }
                    if (!bm.isRecycled()) {
                        bm.recycle();
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected void onPostExecute(Void result) {
                    // Rebinding each visible view finds the cached file through the file.exists
                    // branch.
                    notifyDataSetChanged();
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                }
            }.execute();
        }
    }

    /**
     * Returns the text after the last dot. A name with no dot returns the whole name, so the swap
     * above turns the name part of the thumbnail into just "png".
     */
    private String getFileExtension(String filename) {
        String[] parts = filename.split("\\.");
        return parts[parts.length - 1];
    }

    public static class BaseViewHolder {
        private ImageView itemSessionPhoto;
        private ImageView itemSessionPlayBtn;
        private FontableTextView itemSessionCoverPhoto;

        public BaseViewHolder(View view) {
            itemSessionPhoto = (ImageView) view.findViewById(R.id.item_session_photo);
            itemSessionPlayBtn = (ImageView) view.findViewById(R.id.item_session_play_btn);
            itemSessionCoverPhoto = (FontableTextView) view.findViewById(R.id.item_session_cover_photo);
        }
    }
}
