/*
 * Displays one media item of a session, staged by setPage before the page resumes. An image goes
 * through ImageLoaderUtils and a video plays in a VideoView with a MediaController. onResume
 * copies the staged fields into the working fields, looks up the views and routes to loadImage or
 * loadVideo, each of which wires the share button for its own type; the delete button is wired for
 * both. A confirmed delete drops the model from the session, clears the cover if it named this
 * path, saves the session and has MediaPreviewActivity rebuild its slides. onPause pauses
 * playback, and onSaveInstanceState stores the video position under SEEK_TIME.
 */
package com.pellarel.eco_popper.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;
import com.pellarel.eco_popper.ui.activities.MediaPreviewActivity;
import com.pellarel.eco_popper.ui.dialogs.DeleteDialog;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;

import java.io.File;

/**
 * Shows one image or video of a session with share, delete and make-cover buttons. The page data
 * arrives through setPage.
 */
public class SingleMediaFragment extends BaseFragment {

    // Constants
    private static final String SEEK_TIME = "seek_time";

    /**
     * Staged by setPage and copied into mediaModel and session on each onResume, so a page set
     * before its view exists still gets its data.
     */
    private MediaModel pageMediaModel;
    private Session pageSession;

    // Instance fields
    private MediaModel mediaModel;
    /**
     * May be null; loadImage then keeps the make-cover button hidden.
     */
    private Session session;
    private VideoView videoView;
    private ImageView imageView, shareBtn, deleteBtn;
    private View makeCoverBtn;
    /**
     * Playback position in milliseconds that onPrepared seeks to when it is non-zero.
     */
    private int seekTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_single_media, container, false);

        // A first creation has no saved state, so seekTime keeps its initial 0.
        if (savedInstanceState != null) {
            seekTime = savedInstanceState.getInt(SEEK_TIME);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Copied on every resume so the page shows whatever setPage last staged.
        session = pageSession;
        mediaModel = pageMediaModel;

        Log.d("wowMedia", "SingleMediaFrag resume");
        // BaseFragment overrides getView to return a placeholder instead of null when no view
        // exists.
        videoView = (VideoView) getView().findViewById(R.id.video_view);
        imageView = (ImageView) getView().findViewById(R.id.image_view);

        shareBtn = (ImageView) getView().findViewById(R.id.share_btn);
        deleteBtn = (ImageView) getView().findViewById(R.id.delete_btn);
        makeCoverBtn = getView().findViewById(R.id.make_cover_btn);

        // type 0 is an image, type 1 is a video
        if (mediaModel != null) {
            if (mediaModel.getType() == MediaModel.IMAGE) {
                loadImage();
            }
            else if (mediaModel.getType() == MediaModel.VIDEO) {
                // Ends any earlier playback before loadVideo sets a new URI on the same VideoView.
                videoView.stopPlayback();
                loadVideo();
            }
        }

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaModel != null) {
                    if (mediaModel.getType() == MediaModel.VIDEO) {
                        // Pauses the video so it does not keep playing behind the confirmation
                        // dialog.
                        stopVideoIfNeeded();
                    }

                    (new DeleteDialog(getContext(), new Action() {
                        @Override
                        public void execute() {
                            mediaModel.delete();
                            session.getMediaFiles().remove(mediaModel);
                            // The null check avoids calling equals on a missing cover; only a
                            // cover equal to this model's path is cleared.
                            if (session.getCoverPhoto() != null && session.getCoverPhoto().equals(mediaModel.getPath())) {
                                session.setCoverPhoto(null);
                            }
                            // Persists the list and cover changes before the activity rebuilds its
                            // slides from the same session.
                            session.update();
                            ((MediaPreviewActivity)getActivity()).refreshSlide(session);
                        }
                    }, R.layout.dialog_delete_media)).show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        Log.d("wowMedia", "SingleMediaFrag onPause");
        // pause keeps the VideoView's position, unlike stopPlayback, while the page is off screen.
        stopVideoIfNeeded();
        super.onPause();
    }

    /**
     * Acts only on a playing video; a paused video or an image page is left as is.
     */
    private void stopVideoIfNeeded() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void loadVideo() {

        seekTime = 0;

        Log.d("wowMedia", "loadVideo starting: " + seekTime);
        videoView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        makeCoverBtn.setVisibility(View.GONE);

        Uri video = Uri.parse(mediaModel.getPath().replace("file://", ""));
        videoView.setVideoURI(video);

        // The progress bar stays visible until onPrepared hides it.
        getView().findViewById(R.id.pb).setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("wowMedia", "onPrepared");
                getView().findViewById(R.id.pb).setVisibility(View.GONE);
                // Skips starting playback when the activity is already finishing by the time
                // preparation completes.
                if (!getActivity().isFinishing()) {
                    if (seekTime != 0) {
                        mp.seekTo(seekTime);
                        Log.d("wowMedia", "loadVideo seekTo: " + seekTime);
                    }
                    else {
                        Log.d("wowMedia", "loadVideo from 0");
                        // With no stored position, the video starts from 1 ms, just past the
                        // beginning.
                        mp.seekTo(1);
                    }
                    // A new MediaController is built on each preparation and anchored to the
                    // VideoView, giving play, pause and seek controls.
                    MediaController mediaController = new MediaController(getContext());
                    mediaController.setAnchorView(videoView);
                    mediaController.setMediaPlayer(videoView);
                    videoView.setMediaController(mediaController);

                    videoView.start();
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Analytics
                AnalyticsManager.getInstance().logEvent("eco_video_shared");

                Uri uri = FileProvider.getUriForFile(getContext(), "com.pellarel.eco_popper.provider", new File(mediaModel.getPath().replace("file://", "")));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("video/mp4");
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // An ActivityNotFoundException from startActivity is caught and dropped, so the
                // tap then has no effect.
                try {
                    startActivity(Intent.createChooser(sendIntent, "Share Video"));
                }
                catch (ActivityNotFoundException ex) {
                }
            }
        });
    }

    /**
     * Looks up a video's MediaStore row by its DATA column and returns the external video content
     * Uri with that row id appended, or null when nothing matches. The path is passed as a LIKE
     * pattern, so % or _ in it act as wildcards; for example, id 42 gives the base Uri string
     * followed by /42.
     */
    public static String getVideoContentUriFromFilePath(Context ctx, String filePath) {
        final ContentResolver contentResolver = ctx.getContentResolver();

        Log.d("first log", "Loading file " + filePath);

        Uri videosUri = MediaStore.Video.Media.getContentUri("external");

        Log.d("second log", "videosUri = " + videosUri.toString());

        String[] projection = { MediaStore.Video.VideoColumns._ID };

        Cursor cursor = contentResolver.query(videosUri, projection, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[] { filePath }, null);

        // -1 when the file has no entry in the MediaStore
        long videoId = -1;
        // Only the first matching row is read when the pattern matches several files.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            videoId = cursor.getLong(columnIndex);
        }

        Log.d("third log", "Video ID is " + videoId);

        cursor.close();

        if (videoId != -1) {
            return videosUri.toString() + "/" + videoId;
        }

        return null;
    }

    /**
     * Shows the image view and loads the path through ImageLoaderUtils. The make-cover button
     * appears only with a session and is enabled only when this path is not already the cover.
     */
    private void loadImage() {
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);

        if (session != null) {
            makeCoverBtn.setVisibility(View.VISIBLE);
        }

        Log.d("wowMediaFrag", "curPath: "+mediaModel.getPath());

        ImageLoaderUtils imageLoader = new ImageLoaderUtils();
        imageLoader.loadImageWithUrlVerify(mediaModel.getPath(), imageView);

        // A null session also takes this branch, but only a non-null session made the button
        // visible above.
        if (session == null || session.getCoverPhoto() == null || !session.getCoverPhoto().equals(mediaModel.getPath())) {
            makeCoverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this path as the cover and greys out the button so it cannot be set
                    // twice, then saves the session.
                    session.setCoverPhoto(mediaModel.getPath());
                    disableMakeCoverBtn();
                    session.update();
                }
            });
            // Restores full opacity and clickability, since an earlier load may have disabled the
            // same button.
            makeCoverBtn.setAlpha(1f);
            makeCoverBtn.setClickable(true);
        }
        else {
            disableMakeCoverBtn();
        }
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Analytics
                AnalyticsManager.getInstance().logEvent("eco_image_shared");

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                Uri uri = FileProvider.getUriForFile(getContext(), "com.pellarel.eco_popper.provider", new File(mediaModel.getPath().replace("file://", "")));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, "Share Image"));
            }
        });
        if (session != null && mediaModel.getPath().equals(session.getCoverPhoto())) {
            disableMakeCoverBtn();
        }
    }

    /**
     * Half opacity and no clicks mark the shown image as the current cover.
     */
    private void disableMakeCoverBtn() {
        makeCoverBtn.setAlpha(0.5f);
        makeCoverBtn.setClickable(false);
    }

    /**
     * Stores the arguments in this page's fields, which onResume reads.
     */
    public SingleMediaFragment setPage(MediaModel mediaModel, Session session) {
        pageMediaModel = mediaModel;
        pageSession = session;
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the position only for a video page whose VideoView was looked up; image pages
        // store nothing, so getInt later reads back 0.
        if (mediaModel != null && mediaModel.getType() == MediaModel.VIDEO && videoView != null) {
            outState.putInt(SEEK_TIME, videoView.getCurrentPosition());
        }
        super.onSaveInstanceState(outState);
    }
}
