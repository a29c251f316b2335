/*
 * Fetches every fishing spot from the server and hands the parsed list to onSuccess. The raw body
 * is stored in UserManager as the last spots JSON before parsing, and then the "spotsList" array
 * is turned into FishingArea objects. A failed request, or a body without that array, calls
 * onFail; both callbacks may be null. The work runs in a ServerAction handed to setServerAction
 * with onFail.
 */
package com.pellarel.eco_popper.framework.serverapi.fishing_areas;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.parsers.FishingAreaParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetFishingSpots extends AbstractServerApiConnector {

    public ApiGetFishingSpots(Context context) {
        super(context);
    }

    public synchronized void request(final TAction<List<FishingArea>> onSuccess, final Action onFail) {

        setServerAction(new ServerAction(new Action() {
            @Override
            public void execute() {
                ParamBuilder paramBuilder = new ParamBuilder();

                RemoteResponseString responseString = performHTTPPost("spots/v1/getAll/", paramBuilder, UserManager.getInstance().getFireBaseToken());

                if (responseString.isSuccess()) {
                    try {
                        // Stored first, so even a body that later fails to parse replaces the
                        // saved spots JSON.
                        UserManager.getInstance().setLastFishingSpotsJSON(responseString.getMessage());
                        JSONObject json = new JSONObject(responseString.getMessage());

                        JSONArray array = json.getJSONArray("spotsList");

                        List<FishingArea> fishingAreas = new FishingAreaParser().parseToList(array);

                        if (onSuccess != null)
                            onSuccess.execute(fishingAreas);

                    } catch (JSONException e) {
                        // A parse failure is reported the same way as a failed request, with no
                        // detail passed on.
                        e.printStackTrace();
                        if (onFail != null)
                            onFail.execute();
                    }
                } else {
                    if (onFail != null)
                        onFail.execute();
                }
            }
        }), onFail);
    }


}
