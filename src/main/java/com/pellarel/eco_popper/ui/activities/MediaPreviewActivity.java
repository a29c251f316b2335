/*
 * Shows a swipeable full-screen pager over the media of one session, opened at a chosen item.
 * startWithMediaFile passes the session and item through static fields, and onCreate copies them
 * into instance fields. The start index is found by matching file paths. The adapter builds one
 * page fragment per media file, and the header title follows the page on screen. refreshSlide
 * swaps in a new session and rebuilds the pager around the same item.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.custom_views.CustomViewPager;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;
import com.pellarel.eco_popper.ui.fragments.SingleMediaFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MediaPreviewActivity extends PopperCallbackActivity {

    private static final String SEEK_TIME = "seek_time";

    private RelativeLayout header, bottomBar;
    private FontableTextView title;
    private VideoView videoView;
    private ImageView imageView;
    private MediaModel mediaModel;
    private Session session;
    /**
     * Static hand-off slots written by startWithMediaFile just before the activity starts. Reading
     * them in onCreate does not clear them.
     */
    private static Session sessionIn;
    private static MediaModel mediaModelIn;
    private int seekTime = 0;

    private CustomViewPager viewPager;
    private MyPagerAdapter adapterViewPager;

    List<MediaModel> mediaList;
    /**
     * Index of the opening item. -1 means no search has run yet; it must be reset to -1 before
     * initUi runs again, because the loop only counts upward.
     */
    private int curMediaPosition = -1;

    @Override
    protected int getLayout() {
        return R.layout.activity_media_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = sessionIn;
        mediaModel = mediaModelIn;
        initUi();
    }

    private void initUi() {
        // A new process restores this screen without the session and media handed to it; with
        // nothing to show it closes.
        if (session == null || mediaModel == null) {
            finish();
            return;
        }

        // A snapshot of the session's files. The adapter reads its count and pages from this list,
        // not from the session.
        mediaList = new ArrayList<>(session.getMediaFiles());
        // The index counts up until a path matches, so a match at the third file leaves 2. If
        // nothing matches, the loop ends on the last index.
        for (MediaModel media : session.getMediaFiles()) {
            curMediaPosition++;
            if (mediaModel.getPath().equals(media.getPath())) {
                Log.d("wowMedia", "start pos: " + curMediaPosition);
                break;
            }
        }

        header = (RelativeLayout) findViewById(R.id.header);
        title = (FontableTextView) findViewById(R.id.title);

        videoView = (VideoView) findViewById(R.id.video_view);
        imageView = (ImageView) findViewById(R.id.image_view);

        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);

        viewPager = (CustomViewPager) findViewById(R.id.view_pager);

        // The title shows the month abbreviation, day, year and hour with AM/PM for the opening
        // item; setPrimaryItem then replaces it as pages change.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy h a");
        title.setText(sdf.format(mediaModel.getCreatedAt().getTime()) + "");

        initPager();
    }

    private void initPager() {
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);
        // The pager opens on the item found by the path search in initUi.
        viewPager.setCurrentItem(curMediaPosition);
        // 0 is below the ViewPager minimum, so the pager still keeps one page on each side.
        viewPager.setOffscreenPageLimit(0);
    }

    /**
     * Clears the start index so initUi searches again. The current mediaModel is kept and looked
     * up in the new session.
     */
    public void refreshSlide(Session session) {
        this.session = session;
        curMediaPosition = -1;
        initUi();
    }

    public static void startWithMediaFile(Context context, MediaModel mediaModelIn, Session sessionIn) {
        MediaPreviewActivity.sessionIn = sessionIn;
        MediaPreviewActivity.mediaModelIn = mediaModelIn;
        Intent intent = new Intent(context, MediaPreviewActivity.class);
        context.startActivity(intent);
    }


    /**
     * Strips the directories and the last extension, so "/a/clip.mp4" gives "clip". A name with no
     * dot, or whose only dot is its first character like ".nomedia", gives an empty string.
     */
    private String getFileName(String path) {
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        int dotLoc = fileName.lastIndexOf(".");
        if (dotLoc > 0) {
            return fileName.substring(0, dotLoc);
        }
        return "";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // type 1 is a video
        if (mediaModel != null && mediaModel.getType() == MediaModel.VIDEO && videoView != null) {
            savedInstanceState.putInt(SEEK_TIME, videoView.getCurrentPosition());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapter {
        int stam = 0;
        /**
         * The item count is fixed when the adapter is built, from mediaList at that moment.
         * refreshSlide builds a new adapter rather than updating this one.
         */
        private int NUM_ITEMS = mediaList.size();
        SimpleDateFormat titleDateFormat = new SimpleDateFormat("MMM d yyyy h a");

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            Log.d("wowMedia", "items: " + NUM_ITEMS);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d("wowMedia", "pager pos: " + position);
            // Each page gets its own media item together with the whole session.
            return new SingleMediaFragment().setPage(mediaList.get(position), session);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Pages are built ahead of time, so the title follows the page on screen instead.
            title.setText(titleDateFormat.format(mediaList.get(position).getCreatedAt().getTime()) + "");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
