/*
 * Sends create and update requests for a fishing area to the server's fishing_areas endpoint.
 * request() wraps its work in a ServerAction given to setServerAction together with failAction,
 * while edit() hands a Runnable to execute(). Both build the same form parameters from name,
 * description, address and coordinates, then POST them. On success each fires an ApiGetMe request,
 * replaces the UserManager user with one parsed from the POST response body, and then runs
 * successAction.
 */
package com.pellarel.eco_popper.framework.serverapi.fishing_areas;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.parsers.UserParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;
import com.pellarel.eco_popper.framework.serverapi.users.ApiGetMe;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class ApiPostFishingAreas extends AbstractServerApiConnector {


    public ApiPostFishingAreas(Context context) {
        super(context);
    }

    /**
     * Coordinates are read from latLng, so latLng must be non-null, while fishTypes may be null or
     * empty. failAction goes to ServerAction and is also called directly when the response is not
     * a success.
     */
    public synchronized void request(final String name, final String description, final String address, final LatLng latLng,
                                     final ArrayList<String> fishTypes,
                                     final Action successAction,
                                     Action failAction) {
        this.setServerAction(new ServerAction(new Action() {
            @Override
            public void execute() {
                ParamBuilder paramBuilder = new ParamBuilder()
                        .addText("name", name)
                        .addText("description", description)
                        .addText("address", address)
                        .addDouble("lat", latLng.getLatitude())
                        .addDouble("lng", latLng.getLongitude());
                // fish_type_ids is sent only when at least one id is present, so an empty list
                // leaves the field out of the request.
                if (fishTypes != null && !fishTypes.isEmpty()) {
                    paramBuilder.addArray("fish_type_ids", fishTypes);
                }
                // Creation posts to the collection path; edit() below posts to the item path
                // instead.
                RemoteResponseString responseString = performHTTPPost("fishing_areas", paramBuilder);
                if (responseString.isSuccess()) {
                    // Both ApiGetMe callbacks are empty, so its outcome does not decide whether
                    // successAction or failAction runs here.
                    new ApiGetMe(ApiPostFishingAreas.this.getContext()).request(new Action() {
                        @Override
                        public void execute() {
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                        }
                    });
                    // The POST response body is parsed as a user and stored in UserManager before
                    // successAction runs, so successAction already sees the updated user.
                    UserManager.getInstance().setUser(new UserParser().parseToSingle(responseString.getMessage()));
                    successAction.execute();
                } else {
                    failAction.execute();
                }
            }
        }), failAction);
    }

    /**
     * Unlike request(), failAction here receives the response message, and fishingArea only
     * supplies the id used in the path.
     */
    public synchronized void edit(FishingArea fishingArea,
                                  final String name, final String description, final String address, final LatLng latLng,
                                  final ArrayList<String> fishTypes,
                                  final Action successAction, final TAction<String> failAction) {
        execute(new Runnable() {
            @Override
            public void run() {
                ParamBuilder paramBuilder = new ParamBuilder()
                        .addText("name", name)
                        .addText("description", description)
                        .addText("address", address)
                        .addDouble("lat", latLng.getLatitude())
                        .addDouble("lng", latLng.getLongitude());
                if (fishTypes != null && !fishTypes.isEmpty()) {
                    paramBuilder.addArray("fish_type_ids", fishTypes);
                }
                // For an area whose getId() gives 42, the path becomes fishing_areas/42.
                RemoteResponseString responseString = performHTTPPost("fishing_areas/" + fishingArea.getId(), paramBuilder);
                if (responseString.isSuccess()) {
                    new ApiGetMe(ApiPostFishingAreas.this.getContext()).request(new Action() {
                        @Override
                        public void execute() {
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                        }
                    });
                    UserManager.getInstance().setUser(new UserParser().parseToSingle(responseString.getMessage()));
                    successAction.execute();
                } else {
                    // The failure callback gets the message text of the failed POST response.
                    failAction.execute(responseString.getMessage());
                }
            }
        });
    }
}
