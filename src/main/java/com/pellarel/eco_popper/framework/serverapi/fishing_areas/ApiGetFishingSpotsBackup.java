/*
 * Requests the same spots endpoint as ApiGetFishingSpots, with the same caching and parsing, but
 * runs through the inherited execute with a Runnable and reports failures as text. onFail receives
 * the raw response body, both when the request fails and when the body cannot be parsed. Either
 * callback may be null.
 */
package com.pellarel.eco_popper.framework.serverapi.fishing_areas;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.parsers.FishingAreaParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetFishingSpotsBackup extends AbstractServerApiConnector {

    public ApiGetFishingSpotsBackup(Context context) {
        super(context);
    }

    public synchronized void request(final TAction<List<FishingArea>> onSuccess, final TAction<String> onFail) {

        execute(new Runnable()
        {
            @Override
            public void run() {
                ParamBuilder paramBuilder = new ParamBuilder();

                RemoteResponseString responseString = performHTTPPost("spots/v1/getAll/", paramBuilder, UserManager.getInstance().getFireBaseToken());

                if (responseString.isSuccess()) {
                    try {
                        // The raw body is saved before parsing, so a failed parse still overwrites
                        // the stored spots JSON.
                        UserManager.getInstance().setLastFishingSpotsJSON(responseString.getMessage());
                        JSONObject json = new JSONObject(responseString.getMessage());

                        JSONArray array = json.getJSONArray("spotsList");

                        List<FishingArea> fishingAreas = new FishingAreaParser().parseToList(array);

                        if (onSuccess != null)
                            onSuccess.execute(fishingAreas);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Here the message is the whole body that failed to parse, such as a JSON
                        // object missing "spotsList".
                        if (onFail != null)
                            onFail.execute(responseString.getMessage());
                    }
                } else {
                    // On a failed request, the caller gets whatever message the response carries.
                    if (onFail != null)
                        onFail.execute(responseString.getMessage());
                }
            }
        });
    }


}
