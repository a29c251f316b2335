/*
 * Shows one recorded session: its cover photo, its name or creation time, average temperature,
 * date and place, and a grid of its media that a spinner filters. The caller hands the session in
 * through startWithSession, which parks it in a static slot that onCreate takes and empties. Edit
 * opens the details screen with the same object, and onResume reloads the views so those edits
 * appear on return. Delete calls the session's delete and drops it from the user's current list.
 * Adding media opens a picker, and the picked file becomes a stored MediaModel attached to the
 * session.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.MediaModel;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.services.MultiSourceMediaSetter;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.adapters.MediaPreviewAdapter;
import com.pellarel.eco_popper.ui.dialogs.DeleteDialog;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SingleSessionActivity extends PopperCallbackActivity {

    private FontableTextView title;
    private FontableTextView editBtn;
    private ImageView deleteBtn;
    private FontableTextView tempText;
    private FontableTextView oxygen;
    private FontableTextView itemSessionDate;
    private FontableTextView itemSessionPlace;
    private Spinner singleSessionSpinner;
    private GridView singleSessionActGridView;
    private MediaPreviewAdapter adapter;
    private ImageView coverImage;
    private TextView addMedia;
    /**
     * Handoff slot written by startWithSession and read once by onCreate; the object reaches the
     * new activity through this field, not through Intent extras.
     */
    private static Session sessionIn;
    /**
     * The session this screen shows; every handler below reads and changes this same object.
     */
    private Session session;

    /**
     * Lower-case suffixes that getType treats as images; every other path counts as video.
     */
    private final String[] okFileExtensions = new String[]{ "jpg", "png", "gif","jpeg" };


    @Override
    protected int getLayout() {
        return R.layout.activity_single_session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is copied out and the static cleared so the next launch cannot pick up a
        // stale session. If the activity is recreated after the slot was cleared, session stays
        // null and the screen, with nothing to show, closes.
        session = sessionIn;
        sessionIn = null;
        if (session == null) {
            finish();
            return;
        }
        initUi();
    }

    /**
     * Binds the views, fills them from the session, then wires the buttons; loadSession must run
     * after every findViewById here because it writes into these fields.
     */
    private void initUi() {
        title = findViewById(R.id.title);
        editBtn = findViewById(R.id.edit_btn);
        deleteBtn = findViewById(R.id.delete_btn);
        tempText = findViewById(R.id.temp);
        oxygen = findViewById(R.id.oxygen);
        itemSessionDate = findViewById(R.id.item_session_date);
        itemSessionPlace = findViewById(R.id.item_session_place);
        singleSessionSpinner = findViewById(R.id.single_session_spinner);
        singleSessionActGridView = findViewById(R.id.single_session_act_grid_view);
        coverImage = findViewById(R.id.cover_image);
        addMedia = findViewById(R.id.add_media_btn);

        loadSession();

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().logEvent("eco_screen_session_edit");
                // Passes the live session object, so whatever that screen changes on it shows up
                // when onResume reloads this one.
                SessionDetailsActivity.startWithSession(SingleSessionActivity.this, session);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete runs only from the dialog's confirm action; after it the session is
                // gone from the UserManager list and the screen closes, so no view touches it
                // again.
                new DeleteDialog(SingleSessionActivity.this, new Action() {
                    @Override
                    public void execute() {
                        AnalyticsManager.getInstance().logEvent("eco_session_deleted");
                        session.delete();
                        UserManager.getInstance().getCurrentSessions().remove(session);
                        finish();
                    }
                }, R.layout.dialog_delete_session).show();
            }
        });

        // Looks up the same spinner as singleSessionSpinner; its rows come from the media_type
        // array resource, and the selected row index is the filter type handed to the media
        // adapter.
        Spinner spinner = findViewById(R.id.single_session_spinner);
        ArrayAdapter<CharSequence> mediaTypeAdapter = ArrayAdapter.createFromResource(this, R.array.media_type, R.layout.simple_spinner_item);
        mediaTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(mediaTypeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // adapter already exists here because initUi ran loadSession above; the spinner
                // also reports its initial selection, index 0, once it is laid out.
                adapter.setFilterType(i);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("*/*");
                galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(Intent.createChooser(galleryIntent, "בחר אפליקציה"), MultiSourceMediaSetter.GALLERY_REQUEST);
            }
        });

    }


    /**
     * Writes the session into the views and can run repeatedly, as onResume does: each run
     * overwrites the views, and loadMedia only refreshes an adapter that already exists.
     */
    private void loadSession() {
        if(session != null) {
            // A null or empty cover clears the image, so a previous picture does not linger.
            if(session.getCoverPhoto() != null && !session.getCoverPhoto().isEmpty()){
                ImageLoaderUtils imageLoaderUtils = new ImageLoaderUtils();
                imageLoaderUtils.loadImageWithUrlVerify(session.getCoverPhoto(), coverImage);
            } else
                coverImage.setImageDrawable(null);
            // Both formats use the default locale; an unnamed session is titled with month, day,
            // year and hour with AM/PM, while the date line leaves out the hour.
            SimpleDateFormat timeDateFormat = new SimpleDateFormat("MMM d, yyyy, h a");
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
            title.setText(session.getName() != null && !session.getName().isEmpty() ? session.getName() : timeDateFormat.format(session.getCreatedAt()));
            tempText.setText(session.getAvrTemp() + "°");
            itemSessionDate.setText(dateFormat.format(session.getCreatedAt()));
            if (session.getLatLngAddress() != null){
                // Prefers the stored address; with none, shows the coordinates rounded to three
                // decimals, so lat 12.34567 and lng 45.67891 become "12.346, 45.679". With no
                // LatLngAddress at all, the text keeps whatever it held before.
                itemSessionPlace.setText(session.getLatLngAddress().getAddress() != null && !session.getLatLngAddress().getAddress().isEmpty() ? session.getLatLngAddress().getAddress() : String.format("%.3f", session.getLatLngAddress().getLat())+", "+String.format("%.3f", session.getLatLngAddress().getLng()));
            }
            // INVISIBLE rather than GONE keeps the place line's space in the layout when the
            // location is hidden.
            itemSessionPlace.setVisibility(!session.isShouldShowLocation() ? View.INVISIBLE : View.VISIBLE);

            loadMedia();
        }
    }

    /**
     * Builds the grid adapter on the first call only; later calls reapply the current filter and
     * notify, so media added to the session appear while the spinner's filter is kept.
     */
    private void loadMedia(){

        if(adapter == null){
            adapter = new MediaPreviewAdapter(this,session);
            singleSessionActGridView.setAdapter(adapter);
        } else {
            adapter.setFilterType(adapter.getFilterType());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the session in sessionIn before starting the activity so onCreate finds it there.
     */
    public static void startWithSession(Context context, Session session) {
        sessionIn = session;
        context.startActivity(new Intent(context, SingleSessionActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // session is null only when onCreate found none and closed the screen; on the first start
        // this reload follows the one initUi already did, which only refreshes the adapter created
        // there.
        if(session != null){
            loadSession();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This exact pair of request and result codes closes this screen as well, and such a
        // result never reaches the media handling below.
        if (requestCode == 1211 && resultCode == 1122) {
            finish();
            return;
        }

        MultiSourceMediaSetter.onActivityResultURL(this, requestCode, resultCode, data, new TAction<String>() {
            @Override
            public Boolean execute(String path) {
                if (!path.startsWith("file://")) {
                    path = "file://" + path;
                }
                // The type comes from the file suffix. The model is added to the session's list,
                // linked by session id, time-stamped and inserted, and then the session is updated
                // so its stored state includes it.
                MediaModel mediaModel = new MediaModel(path, getType(path), false);
                session.getMediaFiles().add(mediaModel);
                mediaModel.setSessionId(session.getId());
                mediaModel.setCreatedAt(new Date());
                mediaModel.insert();
                session.update();

                // Refreshes the grid through the existing adapter, keeping the current filter.
                loadMedia();

                return null;
            }
        }, new Action() {
            @Override
            public void execute() {

            }
        });
    }

    // 0 for image files, 1 for anything else
    private int getType(String path) {
        for (String okFileExtension : okFileExtensions) {
            if (path.toLowerCase().endsWith(okFileExtension)) {
                return MediaModel.IMAGE;
            }
        }
        return MediaModel.VIDEO;
    }


}
