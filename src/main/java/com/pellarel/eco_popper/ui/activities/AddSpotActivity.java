/*
 * Lets the user create a fishing spot or edit an existing one, with a location, name, description,
 * optional photo, water kind and set of fish types. A new spot's coordinates arrive through the
 * static latLngIn set by startWithLatLng, which onCreate takes once and clears. An edit is chosen
 * by a FISHING_AREA_ID long extra that is resolved through FishingAreaCache. initUi fills a
 * non-interactive MapBoxFragment, the form and the fish-type list, and the save button then
 * inserts a new FishingArea or updates the edited one, sets SPOT_ADDED or SPOT_EDITED as the
 * result and finishes. Photos come from the gallery on request 4096 or the camera on request 4097
 * and end up as a file path in imageFilePath.
 */
package com.pellarel.eco_popper.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.caches.FishingAreaCache;
import com.pellarel.eco_popper.framework.db.fishingArea.FishingAreaDbHandler;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.adapters.FishTypesAdapter;
import com.pellarel.eco_popper.ui.adapters.utils.SimpleDividerItemDecoration;
import com.pellarel.eco_popper.ui.dialogs.DeleteSpotDialog;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;
import com.pellarel.eco_popper.ui.fontable_views.abs.CustomFontGenerator;
import com.pellarel.eco_popper.ui.fragments.fishingArea.MapBoxFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class AddSpotActivity extends PopperCallbackActivity {

    /**
     * Intent extra key for the id of the spot to edit; a missing extra or the value -1 leaves the
     * screen in add mode.
     */
    private static final String FISHING_AREA_ID = "fishing_area_id";

    /**
     * Hand-off slot for startWithLatLng, static because the Intent it starts carries no
     * coordinates; onCreate copies it into latLng and then nulls it.
     */
    private static LatLng latLngIn;

    /**
     * Coordinates saved with the spot; null when the screen opens without startWithLatLng and
     * outside edit mode, and isFieldsValid refuses to save in that case.
     */
    private LatLng latLng;
    private MapBoxFragment mapFragment;
    /**
     * Non-null only in edit mode; it makes initUi run loadEditMode and loadFishingArea and makes
     * the save button update instead of insert.
     */
    private FishingArea editedFishingArea;

    private FishTypesAdapter adapter;
    /**
     * Selects both the list the adapter shows and the water kind that is saved; true by default
     * and overwritten from the edited spot before initFishTypes reads it.
     */
    private boolean isSaltyWater = true;
    private String imageUrl;
    /**
     * Path saved as the spot photo, where empty means no photo; it can also be null (an edited
     * spot without a photo, or a null DATA value from the gallery), which the save handler turns
     * into an empty string.
     */
    private String imageFilePath = "";
    /**
     * Pending camera target, copied into imageFilePath only when a capture returns RESULT_OK, so a
     * cancelled capture keeps the previous photo.
     */
    private String cameraFilePath;
    /**
     * Empty for a new spot; for an edit it holds the types parsed from the saved CSV, and it is
     * passed to the adapter as the initial selection.
     */
    private HashSet<FishType> selectedFishTypes = new HashSet<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the static after copying it stops a later launch without startWithLatLng from
        // picking up these coordinates.
        if (latLngIn != null) {
            latLng = latLngIn;
            latLngIn = null;
        }
        if (getIntent().hasExtra(FISHING_AREA_ID)) {
            long id = getIntent().getLongExtra(FISHING_AREA_ID, -1);
            // -1 is the default for an unreadable extra, so only a real id is looked up in the
            // cache.
            if (id != -1) {
                editedFishingArea = FishingAreaCache.getInstance().getObjectById(id);
            }
        }
        initUi();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_add_spot;
    }

    /**
     * Order matters. loadMap creates mapFragment before loadLatLng uses it. loadFishingArea
     * overwrites latLng, the location text and selectedFishTypes, so it must run after loadLatLng
     * and before initFishTypes hands that set to the adapter.
     */
    private void initUi() {
        loadMap();
        loadLatLng();
        if(editedFishingArea != null) {
            loadEditMode();
            loadFishingArea();
        }
        initButtons();
        initFishTypes();
    }

    /**
     * Builds the horizontal fish-type list, starting on salt-water fish, and wires the two water
     * toggles. Each toggle sets isSaltyWater, bolds its own label, lightens the other, highlights
     * its own background and swaps the adapter's list.
     */
    private void initFishTypes() {
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);



        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new FishTypesAdapter(this, UserManager.getInstance().getSaltWaterFish(), selectedFishTypes);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        findViewById(R.id.salt_water_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSaltyWater = true;
                CustomFontGenerator.setBoldFont((FontableTextView)AddSpotActivity.this.findViewById(R.id.salt_water_button));
                CustomFontGenerator.setLightFont((FontableTextView)AddSpotActivity.this.findViewById(R.id.sweet_water_button));
                findViewById(R.id.salt_water_button).setBackgroundColor(getResources().getColor(R.color.sign_up_green));
                findViewById(R.id.sweet_water_button).setBackgroundColor(getResources().getColor(R.color.black_70_alpha));

                // Jumps back to the first item before the list is replaced, so the new list is
                // shown from its start.
                recyclerView.scrollToPosition(0);
                adapter.setFishTypes(UserManager.getInstance().getSaltWaterFish());
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.sweet_water_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSaltyWater = false;
                CustomFontGenerator.setBoldFont((FontableTextView)AddSpotActivity.this.findViewById(R.id.sweet_water_button));
                CustomFontGenerator.setLightFont((FontableTextView)AddSpotActivity.this.findViewById(R.id.salt_water_button));
                findViewById(R.id.sweet_water_button).setBackgroundColor(getResources().getColor(R.color.sign_up_green));
                findViewById(R.id.salt_water_button).setBackgroundColor(getResources().getColor(R.color.black_70_alpha));

                recyclerView.scrollToPosition(0);
                adapter.setFishTypes(UserManager.getInstance().getSweetWaterFish());
                adapter.notifyDataSetChanged();

            }
        });
        // The adapter was built with the salt-water list, so an edited sweet-water spot clicks the
        // sweet button in code to switch the list and button styling; salt water needs no click
        // because that list is already loaded.
        if (!isSaltyWater) findViewById(R.id.sweet_water_button).performClick();





    }

    /**
     * Switches the form to edit mode: a new header, a visible delete button and an Update label on
     * the save button. Deletion runs only when the dialog executes its Action.
     */
    private void loadEditMode() {
        ((TextView) findViewById(R.id.header)).setText("Edit spot");
        findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteSpotDialog deleteSpotDialog = new DeleteSpotDialog(AddSpotActivity.this, new Action() {
                    @Override
                    public void execute() {
                        // Deletes the row by id and then reports SPOT_EDITED, the same code a
                        // saved edit returns.
                        new FishingAreaDbHandler(AddSpotActivity.this).delete(editedFishingArea.getId());
                        setResult(WhereToFishActivity.SPOT_EDITED);
                        finish();
                    }
                });
                deleteSpotDialog.show();
            }
        });
        ((TextView) findViewById(R.id.add_spot_btn)).setText("Update");
    }

    /**
     * Copies the edited spot into the screen state and form. Calling loadLatLng again replaces the
     * location text and map point that an earlier call may have set from latLngIn.
     */
    private void loadFishingArea() {
        latLng = editedFishingArea.getLatLng();
        loadLatLng();
        imageFilePath = editedFishingArea.getPhoto();
        isSaltyWater = editedFishingArea.isSaltyWater();
        EditText spotNameEditText = (EditText) findViewById(R.id.spot_name_edit_text);
        EditText descEditText = (EditText) findViewById(R.id.desc_edit_text);
        EditText locationEditText = (EditText) findViewById(R.id.location_edit_text);
        if(editedFishingArea.getName() != null) {
            spotNameEditText.setText(editedFishingArea.getName());
        }
        if(editedFishingArea.getAddress() != null) {
            locationEditText.setText(editedFishingArea.getAddress());
        }
        if(editedFishingArea.getDescription() != null) {
            descEditText.setText(editedFishingArea.getDescription());
        }
        // Fish types are stored as CSV and parsed together with the spot's water-kind flag; the
        // new HashSet gives the adapter a separate, mutable selection.
        selectedFishTypes = new HashSet<>(FishType.getFishTypesFromCsv(isSaltyWater, editedFishingArea.getFishTypesCsv()));
    }


    /**
     * Records the path in cameraFilePath before the camera opens, because the capture result
     * carries no path; request 4097 makes it the photo when the capture is kept.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile adds a unique part between this prefix and the .jpg suffix, so two
        // captures in the same second still get different files.
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        cameraFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Launches the camera only when some app resolves ACTION_IMAGE_CAPTURE and the target file
     * could be created; otherwise the tap does nothing. The file is shared as a FileProvider
     * content URI under the given authority so that the camera app can write into this app's
     * storage.
     */
    private void openCameraIntent() {

        Log.d("wowProvider", "file: " + getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // An IOException leaves photoFile null, so nothing is launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.pellarel.eco_popper.provider",
                        photoFile);
                // With EXTRA_OUTPUT the full-size image is written to the file, so the result on
                // 4097 is read from cameraFilePath rather than from the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, 4097);

            }
        }

    }

    /**
     * Wires the photo source sheet (camera or gallery), the save button and the back button; back
     * finishes without setting a result.
     */
    private void initButtons() {
        findViewById(R.id.addSpotAddPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BottomSheet.Builder(AddSpotActivity.this).sheet(R.menu.menu_multi_source_without_video).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.camera:
                                openCameraIntent();
                                break;
                            case R.id.gallery:
                                // Gallery pick through a chooser; the result comes back on request
                                // 4096 as a content URI, which onActivityResult resolves to a file
                                // path.
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(Intent.createChooser(intent, "Select Picture Or Videos"), 4096);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
            }
        });

        findViewById(R.id.add_spot_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved while validation fails; isFieldsValid has already set the error
                // background on each bad field.
                if (isFieldsValid()) {
                    EditText spotNameEditText = (EditText) findViewById(R.id.spot_name_edit_text);
                    EditText descEditText = (EditText) findViewById(R.id.desc_edit_text);
                    EditText locationEditText = (EditText) findViewById(R.id.location_edit_text);
                    String spotName = spotNameEditText.getText().toString();
                    String description = descEditText.getText().toString();
                    String location = locationEditText.getText().toString();
                    String image = imageFilePath == null ? "" : imageFilePath;
                    // Fish types are saved as the adapter's CSV of its current selection, so taps
                    // made in the list are included.
                    String fishTypesCsv = adapter.getSelectedFishTypeCsv();

                    if(editedFishingArea == null) {
                        findViewById(R.id.pb).setVisibility(View.VISIBLE);

                        FishingArea fishingArea = new FishingArea();
                        fishingArea.setName(spotName);
                        // latLng cannot be null here because isFieldsValid rejects a null latLng.
                        fishingArea.setLatLng(latLng.getLatitude(), latLng.getLongitude());
                        fishingArea.setDescription(description);
                        fishingArea.setPhoto(image);
                        fishingArea.setSaltyWater(isSaltyWater);
                        fishingArea.setFishTypesCsv(fishTypesCsv);
                        fishingArea.setAddress(location);

                        // Insert path: the new FishingArea built from the form is written to the
                        // database, and the caller receives SPOT_ADDED.
                        fishingArea.addFishingAreaToDb();
                        findViewById(R.id.pb).setVisibility(View.GONE);
                        setResult(WhereToFishActivity.SPOT_ADDED);
                        AnalyticsManager.getInstance().logEvent("eco_fishspot_created");
                        finish();
                    } else {
                        findViewById(R.id.pb).setVisibility(View.VISIBLE);

                        // Update path: every field of the edited spot is overwritten from the
                        // form, including location and water kind, then written back with
                        // updateFishingAreaInDb.
                        editedFishingArea.setName(spotName);
                        editedFishingArea.setLatLng(latLng.getLatitude(), latLng.getLongitude());
                        editedFishingArea.setDescription(description);
                        editedFishingArea.setPhoto(image);
                        editedFishingArea.setSaltyWater(isSaltyWater);
                        editedFishingArea.setFishTypesCsv(fishTypesCsv);
                        editedFishingArea.setAddress(location);
                        editedFishingArea.updateFishingAreaInDb();
                        findViewById(R.id.pb).setVisibility(View.GONE);
                        setResult(WhereToFishActivity.SPOT_EDITED);
                        finish();
                    }

                }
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
     * Checks both required inputs without stopping at the first failure, so on every attempt each
     * field gets either the error or the normal background. Description and photo are never
     * checked.
     */
    private boolean isFieldsValid() {
        EditText spotNameEditText = (EditText) findViewById(R.id.spot_name_edit_text);
        EditText descEditText = (EditText) findViewById(R.id.desc_edit_text);
        EditText locationEditText = (EditText) findViewById(R.id.location_edit_text);
        boolean isValid = true;
        // Location needs both coordinates and text; for example, an address typed on a screen
        // opened without coordinates still fails, because latLng is null.
        if (latLng == null || locationEditText.getText().toString().isEmpty()) {
            locationEditText.setBackground(getResources().getDrawable(R.drawable.edit_text_error_rect));
            isValid = false;
        } else {

            locationEditText.setBackground(getResources().getDrawable(R.drawable.edit_text_rect));
        }
        if (spotNameEditText.getText().toString().isEmpty()) {
            spotNameEditText.setBackground(getResources().getDrawable(R.drawable.edit_text_error_rect));
            isValid = false;
        } else {
            spotNameEditText.setBackground(getResources().getDrawable(R.drawable.edit_text_rect));
        }
        return isValid;
    }

    /**
     * Shows the coordinates as "lat, lng" text, so 32.1 and 34.8 become "32.1, 34.8", and passes
     * them to the map fragment; does nothing while latLng is null.
     */
    private void loadLatLng() {
        if (latLng != null) {
            ((EditText) findViewById(R.id.location_edit_text)).setText(latLng.getLatitude() + ", " + latLng.getLongitude());
            if (mapFragment != null)
                mapFragment.setCustomLocation(latLng);
        }
    }

    private void loadMap() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The map is created with isInteractive(false) and is only positioned from code through
        // setCustomLocation.
        mapFragment = new MapBoxFragment().isInteractive(false);
        transaction.add(R.id.map, mapFragment);
        transaction.commit();
    }





    /**
     * Passes the coordinates through the static latLngIn instead of an Intent extra and starts the
     * screen for a result with WhereToFishActivity.ADD_SPOT, so the calling activity receives
     * SPOT_ADDED or SPOT_EDITED.
     */
    public static void startWithLatLng(Activity activity, LatLng latLng) {
        latLngIn = latLng;
        activity.startActivityForResult(new Intent(activity, AddSpotActivity.class), WhereToFishActivity.ADD_SPOT);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two photo request codes are handled; any other code passes through the switch
        // with no effect.
        switch (requestCode) {
            case 4096:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    boolean hasRow = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // A row-less result or a provider without the DATA column keeps the photo as
                    // it was.
                    if (!hasRow || columnIndex == -1) {
                        cursor.close();
                        break;
                    }
                    // The file path, not the content URI, is kept as the photo; Glide loads it
                    // into the preview and the placeholder text is hidden.
                    imageFilePath = cursor.getString(columnIndex);
                    cursor.close();
                    Glide.with(this).load(imageFilePath).into((ImageView) findViewById(R.id.addSpotPhotoView));
                    findViewById(R.id.addSpotPhotoText).setVisibility(View.GONE);
                }
                break;
            case 4097:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera already wrote the image to cameraFilePath, so the returned intent
                    // is not read; any other result code keeps the current photo.
                    imageFilePath = cameraFilePath;
                    Glide.with(this).load(imageFilePath).into((ImageView) findViewById(R.id.addSpotPhotoView));
                    findViewById(R.id.addSpotPhotoText).setVisibility(View.GONE);
                }
                break;
        }
    }


}
