/*
 * Edits one session handed over through a static slot: startWithSession stores the session and
 * starts the screen, and onCreate takes it, clears the slot and closes at once if the slot was
 * empty. Pressing search sends the typed address to GeocodingService, and the results are listed
 * on the UI thread. Tapping a result makes it the picked address and hides the list. Save writes
 * the trimmed name, the picked address if there is one, and the show-location flag to the session,
 * calls update and closes the screen.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.models.LatLngAddress;
import com.pellarel.eco_popper.framework.models.Session;
import com.pellarel.eco_popper.framework.serverapi.outer.GeocodingService;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.fontable_views.FontableEditText;
import com.pellarel.eco_popper.ui.fontable_views.FontableTextView;

import java.util.ArrayList;

/**
 * Edits a session's name, its place (an address typed, then one of the geocoded results picked)
 * and whether the place is shown. The session comes in through startWithSession, like
 * SingleSessionActivity's.
 */
public class SessionDetailsActivity extends PopperCallbackActivity {

    /**
     * Static so it carries the session from startWithSession to onCreate. It holds one pending
     * session, so a second start before the first onCreate replaces it.
     */
    private static Session sessionIn;
    private Session session;
    /**
     * Null until a result is tapped. While it stays null, save keeps the session's old place even
     * if the address text was edited.
     */
    private LatLngAddress pickedAddress;
    /**
     * The geocoded results in list order. Rows index into this list by position, so it is replaced
     * together with the adapter.
     */
    private ArrayList<LatLngAddress> addresses = new ArrayList<>();

    private FontableEditText nameEditText;
    private FontableEditText addressEditText;
    private ListView addressesListView;
    private CheckBox showLocationCheckBox;

    @Override
    protected int getLayout() {
        return R.layout.activity_session_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is taken and the slot cleared at once, so the static field does not go on
        // holding it after this screen has it.
        session = sessionIn;
        sessionIn = null;
        // Recreated after the slot was emptied: there is no session to edit.
        if (session == null) {
            finish();
            return;
        }
        initUi();
    }

    private void initUi() {
        nameEditText = findViewById(R.id.name_edit_text);
        addressEditText = findViewById(R.id.address_edit_text);
        addressesListView = findViewById(R.id.addresses_list_view);
        showLocationCheckBox = findViewById(R.id.show_location_check_box);
        FontableTextView searchBtn = findViewById(R.id.search_btn);
        FontableTextView saveBtn = findViewById(R.id.save_btn);

        nameEditText.setText(session.getName());
        // The field starts with the stored address, so search can be pressed on it unchanged.
        addressEditText.setText(session.getLatLngAddress().getAddress());
        showLocationCheckBox.setChecked(session.isShouldShowLocation());

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressEditText.getText().toString().trim();
                // A blank or whitespace-only address starts no search.
                if (address.isEmpty()) {
                    return;
                }
                new GeocodingService(SessionDetailsActivity.this).getFullLocationAndCoordsListFromAddress(address, new TAction<ArrayList<LatLngAddress>>() {
                    @Override
                    public Boolean execute(final ArrayList<LatLngAddress> found) {
                        // The list view may only be changed on the UI thread, so the results are
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAddresses(found);
                            }
                        });
                        return null;
                    }
                }, new TAction() {
                    @Override
                    public Boolean execute(Object error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SessionDetailsActivity.this, "Could not search for the place", Toast.LENGTH_SHORT).show();
                            }
                        });
                        return null;
                    }
                });
            }
        });

        addressesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches an index in addresses because showAddresses built the
                // adapter's texts from that same list, in the same order.
                pickedAddress = addresses.get(position);
                addressEditText.setText(pickedAddress.getAddress());
                // Removing the adapter hides the results until the next search.
                addressesListView.setAdapter(null);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.setName(nameEditText.getText().toString().trim());
                // Only a tapped result changes the place; text typed into the address field is not
                // saved by itself.
                if (pickedAddress != null) {
                    session.setLatLngAddress(pickedAddress);
                }
                session.setShouldShowLocation(showLocationCheckBox.isChecked());
                // update runs after all the setters so it writes every edited field, and then the
                // screen closes.
                session.update();
                finish();
            }
        });
    }

    /**
     * An empty result list still replaces the adapter, so the old rows disappear and the toast
     * explains why.
     */
    private void showAddresses(ArrayList<LatLngAddress> found) {
        if (found.isEmpty()) {
            Toast.makeText(this, "No place found", Toast.LENGTH_SHORT).show();
        }
        addresses = found;
        ArrayList<String> texts = new ArrayList<>();
        for (LatLngAddress latLngAddress : found) {
            texts.add(latLngAddress.getAddress());
        }
        addressesListView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, texts));
    }

    /**
     * The session is kept in the static slot for onCreate, as SingleSessionActivity does.
     */
    public static void startWithSession(Context context, Session session) {
        sessionIn = session;
        context.startActivity(new Intent(context, SessionDetailsActivity.class));
    }
}
