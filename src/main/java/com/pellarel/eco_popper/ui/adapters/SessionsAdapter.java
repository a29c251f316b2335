/*
 * Feeds a list view with the user's sessions, newest first, taken from the user manager when the
 * adapter is built. Each row shows a cover photo, a title, a date and a place, up to four media
 * tiles and a counter for the rest. Recycled rows keep a holder of their child views in the row's
 * tag. Image tiles go through the image loader, while video tiles use PNG thumbnails cached in a
 * folder on external storage. A missing thumbnail is built by a background task, which then
 * redraws the list so the next bind picks up the file. Tapping a row opens the single-session
 * screen for the session that row shows.
 */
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;
import com.pellarel.eco_popper.ui.activities.SingleSessionActivity;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SessionsAdapter extends BaseAdapter {

    /**
     * Used to get the layout inflater in getView and to start the session screen when a row is
     * tapped.
     */
    private final Context context;
    /**
     * The sessions in display order, read by getCount, getItem and getView; getCount treats null
     * as an empty list.
     */
    private List<Session> sessions;

    public SessionsAdapter(Context context) {
        this.context = context;
        // Collections.reverse works in place on the list handed back here, so the adapter's order
        // is the reverse of the order the manager returned.
        ArrayList<Session> currentSessions = UserManager.getInstance().getCurrentSessions();
        // newest sessions first
        Collections.reverse(currentSessions);
        sessions = currentSessions;
    }

    /**
     * Builds six sample sessions with fixed coordinates and remote media URLs. Each creation time
     * lies a fixed span before now, and each id is that time in milliseconds.
     */
    private List<Session> getExampleSessions() {
        List<Session> sessions = new ArrayList<>();
        Session session = new Session();
        session.setName("Fun day");
        session.setLatLngAddress(new LatLngAddress(34.22, 12.22, null));
        // 1000 * 60 * 60 * 24 is one day in milliseconds (86,400,000), so this session dates from
        // four days ago.
        session.setCreatedAt(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 * 4));
        session.getMediaFiles().add(new MediaModel("http://images.rapgenius.com/1fb9141f08b049ed961581652936db58.1000x750x1.jpg", 0));
        session.setId(session.getCreatedAt().getTime());
        sessions.add(session);

        session = new Session();
        session.setLatLngAddress(new LatLngAddress(34.22, 12.22, "Under the sea"));
        // Twelve days plus four hours earlier: 1,036,800,000 + 14,400,000 = 1,051,200,000 ms
        // before now.
        session.setCreatedAt(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 * 12 - 1000 * 60 * 60 * 4));
        session.getMediaFiles().add(new MediaModel("http://www.valestour.it/wp-content/uploads/2015/09/diving.jpg", 0));
        session.getMediaFiles().add(new MediaModel("https://s-media-cache-ak0.pinimg.com/236x/3a/ce/b6/3aceb66602a650d94e03e38badc04b75.jpg", 0));
        session.setId(session.getCreatedAt().getTime());
        sessions.add(session);

        session = new Session();
        session.setLatLngAddress(new LatLngAddress(32.22, 22.22, null));
        session.setCreatedAt(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 * 5 - 1000 * 60 * 60 * 4));
        session.getMediaFiles().add(new MediaModel("http://images1.ynet.co.il/PicServer4/2014/08/12/5518755/55187300980100650504no.jpg", 0));
        session.getMediaFiles().add(new MediaModel("https://www.teva.org.il/_uploads/imagesgallery/_cut/F0_0300_0000_guyshachar.jpg", 1));
        session.getMediaFiles().add(new MediaModel("http://www.nrg.co.il/images/archive/300x225/1/277/592.jpg", 0));
        session.setId(session.getCreatedAt().getTime());
        sessions.add(session);

        session = new Session();
        session.setLatLngAddress(new LatLngAddress(14.22, 32.22, "Little puddle"));
        session.setCreatedAt(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 * 7));
        session.getMediaFiles().add(new MediaModel("http://www.israelhayom.co.il/sites/default/files/styles/566x349/public/images/articles/2016/06/30/1467301000765_b.jpg", 0));
        session.getMediaFiles().add(new MediaModel("http://www.diving.org.il/loadedFiles/sayarim%20(3).jpg", 0));
        session.getMediaFiles().add(new MediaModel("http://www.ynet.co.il/PicServer2/20122005/784972/ae5216-001_wa.jpg", 0));
        session.getMediaFiles().add(new MediaModel("https://i.ytimg.com/vi/m5VrYSCZm98/hqdefault.jpg", 1));
        session.setId(session.getCreatedAt().getTime());
        sessions.add(session);

        session = new Session();
        session.setName("Fun day 2!");
        session.setLatLngAddress(new LatLngAddress(10.22, 12.22, null));
        session.setCreatedAt(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 * 3 - 1000 * 60 * 60 * 4));
        session.getMediaFiles().add(new MediaModel("http://www.israelhayom.co.il/sites/default/files/styles/566x349/public/images/articles/2016/06/30/1467301000765_b.jpg", 0));
        session.getMediaFiles().add(new MediaModel("http://www.diving.org.il/loadedFiles/sayarim%20(3).jpg", 0));
        session.getMediaFiles().add(new MediaModel("http://www.ynet.co.il/PicServer2/20122005/784972/ae5216-001_wa.jpg", 0));
        session.getMediaFiles().add(new MediaModel("https://i.ytimg.com/vi/m5VrYSCZm98/hqdefault.jpg", 1));
        session.getMediaFiles().add(new MediaModel("http://images1.ynet.co.il/PicServer4/2014/08/12/5518755/55187300980100650504no.jpg", 0));
        session.getMediaFiles().add(new MediaModel("https://www.teva.org.il/_uploads/imagesgallery/_cut/F0_0300_0000_guyshachar.jpg", 1));
        session.getMediaFiles().add(new MediaModel("http://www.nrg.co.il/images/archive/300x225/1/277/592.jpg", 0));
        session.getMediaFiles().add(new MediaModel("http://www.valestour.it/wp-content/uploads/2015/09/diving.jpg", 0));
        session.getMediaFiles().add(new MediaModel("https://s-media-cache-ak0.pinimg.com/236x/3a/ce/b6/3aceb66602a650d94e03e38badc04b75.jpg", 0));
        session.getMediaFiles().add(new MediaModel("http://images.rapgenius.com/1fb9141f08b049ed961581652936db58.1000x750x1.jpg", 0));
        session.setId(session.getCreatedAt().getTime());
        sessions.add(session);

        // This session gets no media files, so it takes the empty-media path in getView.
        session = new Session();
        session.setLatLngAddress(new LatLngAddress(4.22, 2.22, "Dead sea"));
        session.setCreatedAt(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 - 1000 * 60 * 60 * 4));
        session.setId(session.getCreatedAt().getTime());
        sessions.add(session);
        return sessions;
    }

    @Override
    public int getCount() {
        if (sessions != null) {
            return sessions.size();
        } else return 0;
    }

    @Override
    public Session getItem(int position) {
        // There is no bounds check; the list view asks only for positions 0 to getCount() - 1.
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id, so ids shift whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BaseViewHolder viewHolder;
        // A null convertView means no row is free for reuse: a new one is inflated and its holder
        // is stored in the tag, which the else branch reads back on later binds.
        if (convertView == null) {
            // base views
            convertView = inflater.inflate(R.layout.item_session, parent, false);
            viewHolder = new BaseViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BaseViewHolder) convertView.getTag();

        }

        final Session session = getItem(position);
        // When there is no cover photo, the photo and its overlay view use INVISIBLE rather than
        // GONE, so they still take up their space in the row.
        if (session.getCoverPhoto() != null) {
            // main cover photo
            new ImageLoaderUtils().loadImageWithUrlVerify(session.getCoverPhoto(), viewHolder.itemSessionMainPhoto);
            viewHolder.itemSessionMainPhoto.setVisibility(View.VISIBLE);
            viewHolder.itemSessionMainPhotoAlpha.setVisibility(View.VISIBLE);
        } else {
            viewHolder.itemSessionMainPhoto.setVisibility(View.INVISIBLE);
            viewHolder.itemSessionMainPhotoAlpha.setVisibility(View.INVISIBLE);
        }
        // texts
        SimpleDateFormat sdfFullWithTime = new SimpleDateFormat("MMM d yyyy h a");
        SimpleDateFormat sdfShort = new SimpleDateFormat("MMM d yyyy");
        // A null or empty name falls back to the formatted creation time, so every row has a
        // title.
        viewHolder.itemSessionTitle.setText(session.getName() == null || session.getName().isEmpty() ? sdfFullWithTime.format(session.getCreatedAt()) : session.getName());
        viewHolder.itemSessionDate.setText(sdfShort.format(session.getCreatedAt()));
        // Without an address the place shows the coordinates rounded to three decimals; for
        // example, lat 34.22 and lng 12.22 give "34.220, 12.220", and the decimal separator
        // follows the default locale.
        viewHolder.itemSessionPlace.setText(session.getLatLngAddress().getAddress() == null || session.getLatLngAddress().getAddress().isEmpty() ? String.format("%.3f", session.getLatLngAddress().getLat()) + ", " + String.format("%.3f", session.getLatLngAddress().getLng()) : session.getLatLngAddress().getAddress());
        viewHolder.itemSessionPlace.setVisibility(session.isShouldShowLocation() ? View.VISIBLE : View.INVISIBLE);

        // media photos
        viewHolder.itemSessionPhoto1.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPhoto2.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPhoto3.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPhoto4.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionCoverPhoto1.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionCoverPhoto2.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionCoverPhoto3.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionCoverPhoto4.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPlayBtn1.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPlayBtn2.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPlayBtn3.setVisibility(View.INVISIBLE);
        viewHolder.itemSessionPlayBtn4.setVisibility(View.INVISIBLE);
        // With no media the whole tile strip collapses.
        viewHolder.itemSessionPhotosLayout.setVisibility(session.getMediaFiles().isEmpty() ? View.GONE : View.VISIBLE);

        // media type 0 is an image, 1 is a video
        int i = 0;
        // Walks the media in list order and fills tile i + 1 from the i-th file; i counts the
        // iterations.
        for (MediaModel mediaModel : session.getMediaFiles()) {
            if (i == 0) {
                if (mediaModel.getType() == MediaModel.IMAGE) {
                    new ImageLoaderUtils().loadImageWithUrlVerify(mediaModel.getPath(), viewHolder.itemSessionPhoto1);
                } else if (mediaModel.getType() == MediaModel.VIDEO) {
                    loadVideoThumbIfCan(mediaModel.getPath().replace("file://", ""), viewHolder.itemSessionPhoto1);
                }
                // The cover marker shows on the tile whose path string equals the session's cover
                // photo, compared before any scheme is stripped; other tiles use GONE.
                viewHolder.itemSessionCoverPhoto1.setVisibility(session.getCoverPhoto() != null && session.getCoverPhoto().equals(mediaModel.getPath()) ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPlayBtn1.setVisibility(mediaModel.getType() == MediaModel.VIDEO ? View.VISIBLE : View.GONE);
                // The tile is made visible whatever the type; a type that is neither image nor
                // video starts no load.
                viewHolder.itemSessionPhoto1.setVisibility(View.VISIBLE);

            } else if (i == 1) {
                if (mediaModel.getType() == MediaModel.IMAGE) {
                    new ImageLoaderUtils().loadImageWithUrlVerify(mediaModel.getPath(), viewHolder.itemSessionPhoto2);
                } else if (mediaModel.getType() == MediaModel.VIDEO) {
                    loadVideoThumbIfCan(mediaModel.getPath().replace("file://", ""), viewHolder.itemSessionPhoto2);
                }
                viewHolder.itemSessionCoverPhoto2.setVisibility(session.getCoverPhoto() != null && session.getCoverPhoto().equals(mediaModel.getPath()) ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPlayBtn2.setVisibility(mediaModel.getType() == MediaModel.VIDEO ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPhoto2.setVisibility(View.VISIBLE);

            } else if (i == 2) {
                if (mediaModel.getType() == MediaModel.IMAGE) {
                    new ImageLoaderUtils().loadImageWithUrlVerify(mediaModel.getPath(), viewHolder.itemSessionPhoto3);
                } else if (mediaModel.getType() == MediaModel.VIDEO) {
                    loadVideoThumbIfCan(mediaModel.getPath().replace("file://", ""), viewHolder.itemSessionPhoto3);
                }
                viewHolder.itemSessionCoverPhoto3.setVisibility(session.getCoverPhoto() != null && session.getCoverPhoto().equals(mediaModel.getPath()) ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPlayBtn3.setVisibility(mediaModel.getType() == MediaModel.VIDEO ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPhoto3.setVisibility(View.VISIBLE);

            } else if (i == 3) {
                if (mediaModel.getType() == MediaModel.IMAGE) {
                    new ImageLoaderUtils().loadImageWithUrlVerify(mediaModel.getPath(), viewHolder.itemSessionPhoto4);
                } else if (mediaModel.getType() == MediaModel.VIDEO) {
                    loadVideoThumbIfCan(mediaModel.getPath().replace("file://", ""), viewHolder.itemSessionPhoto4);
                }
                viewHolder.itemSessionCoverPhoto4.setVisibility(session.getCoverPhoto() != null && session.getCoverPhoto().equals(mediaModel.getPath()) ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPlayBtn4.setVisibility(mediaModel.getType() == MediaModel.VIDEO ? View.VISIBLE : View.GONE);
                viewHolder.itemSessionPhoto4.setVisibility(View.VISIBLE);
                // Stops the walk after the fourth file; the remaining files are only counted
                // below.
                break;
            }
            i++;
        }

        // additional photos
        if (session.getMediaFiles().size() > 4) {
            viewHolder.itemSessionAdditionalPhotosCounter.setVisibility(View.VISIBLE);
            viewHolder.itemSessionAdditionalPhotosCounter.setText("+" + (session.getMediaFiles().size() - 4));
        } else {
            viewHolder.itemSessionAdditionalPhotosCounter.setVisibility(View.GONE);
        }
        // The no-media text mirrors the photo strip: it is visible only when the media list is
        // empty.
        viewHolder.itemSessionNoMediaText.setVisibility(!session.getMediaFiles().isEmpty() ? View.INVISIBLE : View.VISIBLE);

        // A new listener is set on every bind and captures this bind's session, so a recycled row
        // opens the session it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleSessionActivity.startWithSession(context, session);
            }
        });

        return convertView;
    }

    /**
     * Fills the tile with a video's thumbnail, using a cached PNG when one exists and otherwise
     * starting a background task to create it; until then the tile stays blank.
     */
    private void loadVideoThumbIfCan(final String path, ImageView imageView) {
        // Clears the tile first, so a recycled row does not keep another video's picture while
        // this thumbnail is missing.
        imageView.setImageBitmap(null);
        // The thumbnail cache folder sits under the root of external storage and is shared by
        // every row.
        final String thumbPath = Environment.getExternalStorageDirectory().toString() + "/Eco-Popper/thumbnails";
        final File videoFile = new File(path);
        String fileName = videoFile.getName();
        // The thumbnail is named after the video's path and name with its extension replaced by
        // "png", so "/a/clip.mp4" becomes "<hash of the path>_clip.png" and videos of the same name
        // in different folders get a file each. replace swaps every occurrence of the extension
        // text in the name, not just the suffix.
        final File thumbFile = new File(thumbPath, path.hashCode() + "_" + fileName.replace(getFileExtension(fileName), "png"));
        if (thumbFile.exists()) {
            new ImageLoaderUtils().loadImageWithUrlVerify("file://" + thumbFile.getAbsolutePath(), imageView);
        } else {
            // no cached thumbnail yet: create it in the background, then redraw the list
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // mkdirs also creates any missing parent folders. If it fails, opening the
                    // stream below throws, and the catch cancels the task.
                    File videoThumbsDirectory = new File(thumbPath + "/");
                    if (!videoThumbsDirectory.exists()) {
                        videoThumbsDirectory.mkdirs();
                    }

                    // MINI_KIND asks for a small thumbnail; the scheme is stripped again in case
                    // the path still carries one.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path.replace("file://", ""), MediaStore.Video.Thumbnails.MINI_KIND);
                    // createVideoThumbnail gives null for a video it cannot read; the task is then
                    // cancelled, which skips the redraw that would only try again.
                    if (bitmap == null) {
                        cancel(false);
                        return null;
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(thumbFile.getAbsolutePath())) {
                        // PNG is lossless, so the quality argument of 100 does not change the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No thumbnail was written, so a redraw would only start this task again.
                        cancel(false);
                    }
                    // Frees the bitmap's pixel memory once it is written; the tile is later filled
                    // from the file, not from this bitmap.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                }

                @Override
                protected void onPostExecute(Void result) {
                    // After the file is written, the whole list is redrawn so that the next bind
                    // finds the cached thumbnail. If writing failed, the task was cancelled and
                    // this is skipped; a later bind starts another task.
                    notifyDataSetChanged();
                }
            }.execute();

        }
    }

    /**
     * Returns the text after the last dot. A name without a dot yields the whole name, so the
     * thumbnail name ends in just "png".
     */
    private String getFileExtension(String fileName) {
        // split takes a regular expression, so the dot is escaped; for example, "clip.mp4" gives
        // ["clip", "mp4"] and the method returns "mp4".
        String[] bits = fileName.split("\\.");
        return bits[bits.length - 1];
    }

    /**
     * Holds a row's child views, looked up once when the row is inflated and reused on every later
     * bind through the row's tag.
     */
    public static class BaseViewHolder {
        private ImageView itemSessionPhotoPlaceholder;
        private ImageView itemSessionMainPhoto;
        private View itemSessionMainPhotoAlpha;
        private FontableTextView itemSessionTitle;
        private FontableTextView itemSessionNoMediaText;
        private FontableTextView itemSessionDate;
        private FontableTextView itemSessionPlace;
        private FrameLayout itemSessionPhotoLayout1;
        private ImageView itemSessionPhoto1;
        private ImageView itemSessionPlayBtn1;
        private FontableTextView itemSessionCoverPhoto1;
        private FrameLayout itemSessionPhotoLayout2;
        private ImageView itemSessionPhoto2;
        private ImageView itemSessionPlayBtn2;
        private FontableTextView itemSessionCoverPhoto2;
        private FrameLayout itemSessionPhotoLayout3;
        private ImageView itemSessionPhoto3;
        private ImageView itemSessionPlayBtn3;
        private FontableTextView itemSessionCoverPhoto3;
        private FrameLayout itemSessionPhotoLayout4;
        private ImageView itemSessionPhoto4;
        private ImageView itemSessionPlayBtn4;
        private FontableTextView itemSessionCoverPhoto4;
        private FontableTextView itemSessionAdditionalPhotosCounter;
        private View itemSessionPhotosLayout;

        /**
         * Each lookup is cast to the type item_session is expected to hold there; a different view
         * type in the layout would throw ClassCastException here.
         */
        public BaseViewHolder(View convertView) {
            itemSessionPhotoPlaceholder = (ImageView) convertView.findViewById(R.id.item_session_photo_placeholder);
            itemSessionMainPhoto = (ImageView) convertView.findViewById(R.id.item_session_main_photo);
            itemSessionMainPhotoAlpha = convertView.findViewById(R.id.item_session_main_photo_alpha);
            itemSessionTitle = (FontableTextView) convertView.findViewById(R.id.item_session_title);
            itemSessionNoMediaText = (FontableTextView) convertView.findViewById(R.id.item_session_no_media_text);
            itemSessionDate = (FontableTextView) convertView.findViewById(R.id.item_session_date);
            itemSessionPlace = (FontableTextView) convertView.findViewById(R.id.item_session_place);
            itemSessionPhotoLayout1 = (FrameLayout) convertView.findViewById(R.id.item_session_photo_layout_1);
            itemSessionPhoto1 = (ImageView) convertView.findViewById(R.id.item_session_photo_1);
            itemSessionPlayBtn1 = (ImageView) convertView.findViewById(R.id.item_session_play_btn_1);
            itemSessionCoverPhoto1 = (FontableTextView) convertView.findViewById(R.id.item_session_cover_photo_1);
            itemSessionPhotoLayout2 = (FrameLayout) convertView.findViewById(R.id.item_session_photo_layout_2);
            itemSessionPhoto2 = (ImageView) convertView.findViewById(R.id.item_session_photo_2);
            itemSessionPlayBtn2 = (ImageView) convertView.findViewById(R.id.item_session_play_btn_2);
            itemSessionCoverPhoto2 = (FontableTextView) convertView.findViewById(R.id.item_session_cover_photo_2);
            itemSessionPhotoLayout3 = (FrameLayout) convertView.findViewById(R.id.item_session_photo_layout_3);
            itemSessionPhoto3 = (ImageView) convertView.findViewById(R.id.item_session_photo_3);
            itemSessionPlayBtn3 = (ImageView) convertView.findViewById(R.id.item_session_play_btn_3);
            itemSessionCoverPhoto3 = (FontableTextView) convertView.findViewById(R.id.item_session_cover_photo_3);
            itemSessionPhotoLayout4 = (FrameLayout) convertView.findViewById(R.id.item_session_photo_layout_4);
            itemSessionPhoto4 = (ImageView) convertView.findViewById(R.id.item_session_photo_4);
            itemSessionPlayBtn4 = (ImageView) convertView.findViewById(R.id.item_session_play_btn_4);
            itemSessionCoverPhoto4 = (FontableTextView) convertView.findViewById(R.id.item_session_cover_photo_4);
            itemSessionAdditionalPhotosCounter = (FontableTextView) convertView.findViewById(R.id.item_session_additional_photos_counter);
            itemSessionPhotosLayout = convertView.findViewById(R.id.item_session_photos_layout);
        }
    }
}
