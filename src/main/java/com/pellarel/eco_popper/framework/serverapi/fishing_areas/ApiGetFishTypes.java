/*
 * Fetches the full fish type list and splits it into the salt and sweet lists stored in
 * UserManager. The raw response is also kept in shared preferences under "last_fish_types_result".
 * The work runs in a ServerAction given to setServerAction with onFail. Both callbacks may be
 * null, as in the signup flow, which passes nulls.
 */
package com.pellarel.eco_popper.framework.serverapi.fishing_areas;

import android.content.Context;
import android.util.Log;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.FishType;
import com.pellarel.eco_popper.framework.parsers.FishTypeParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiGetFishTypes extends AbstractServerApiConnector {

    public ApiGetFishTypes(Context context) {
        super(context);
    }

    public synchronized void request(final Action onSuccess, final Action onFail) {

        setServerAction(new ServerAction(new Action() {
            @Override
            public void execute() {
                ParamBuilder paramBuilder = new ParamBuilder();

                RemoteResponseString responseString = performHTTPPost("fishTypes/v1/getAll/", paramBuilder, UserManager.getInstance().getFireBaseToken());

                if (responseString.isSuccess()) {
                    Log.d("wowServer", "ApiGetFishTypes Success");

                    // The raw body is cached before parsing, so it is saved even when the parse
                    // below fails.
                    Prefs.putString("last_fish_types_result", responseString
                            .getMessage());

                    // The lists start empty, so a parse failure still leaves two valid lists to
                    // store.
                    List<FishType> salt = new ArrayList<>();
                    List<FishType> sweet = new ArrayList<>();

                    try {
                        JSONObject json = new JSONObject(responseString.getMessage());

                        JSONArray array = json.getJSONArray("fishTypesList");

                        List<FishType> fishTypes = new FishTypeParser().parseToList(array);

                        for (FishType fish : fishTypes) {
                            // Each type goes to exactly one list: isSaltWater true goes to salt,
                            // anything else to sweet.
                            if (fish.isSaltWater()) {
                                salt.add(fish);
                            } else
                                sweet.add(fish);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    // Both lists replace the stored ones even after a JSONException, in which case
                    // both are empty and onSuccess still runs.
                    UserManager.getInstance().setSaltWaterFish(salt);
                    UserManager.getInstance().setSweetWaterFish(sweet);

                    if (onSuccess != null)
                        onSuccess.execute();
                } else {
                    if (onFail != null)
                        onFail.execute();
                }
            }
        }), onFail);
    }


}
