/*
 * Registers the current device with the server for the logged-in user and stores the settings it
 * returns. request posts device and app details, authorised by the Firebase token held in
 * UserManager. On success it hands the body to parseJSONAndSaveData, which saves the strike-spot
 * flag and the map and weather keys, then inserts each returned popper. Both callbacks may be
 * null, which is how the login and signup flows call it.
 */
package com.pellarel.eco_popper.framework.serverapi.auth;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.parsers.PopperParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiSignIn extends AbstractServerApiConnector {

    public ApiSignIn(Context context) {
        super(context);
    }

    public synchronized void request(final Action onSuccess, final Action onFail)
    {
        setServerAction(new ServerAction(new Action()
        {
            @Override
            public void execute() {
                ParamBuilder paramBuilder = new ParamBuilder();
                addDeviceInfoToParams(paramBuilder);

                RemoteResponseString responseString = performHTTPPost("users/v1/signin/", paramBuilder,UserManager.getInstance().getFireBaseToken());

                if (responseString.isSuccess())
                {
                    parseJSONAndSaveData(responseString.getMessage());
                    Log.d("wowServer","ApiSignIn Success");

                    if (onSuccess != null)
                        onSuccess.execute();
                }
                else
                {
                    try
                    {
                        JSONObject json = new JSONObject(responseString.getMessage());

                        // Any failure body reaches onFail, with or without an "error".
                        if (onFail != null)
                            onFail.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (onFail != null)
                            onFail.execute();
                    }
                }
            }
        }),onFail);
    }

    /**
     * Reads the keys one after another with getBoolean and getString, which throw when a key is
     * missing or has the wrong type. The outer catch then stops the rest, so a missing
     * "darkSkyKey" still leaves canCreateStrikeSpot saved but skips the map key and all poppers.
     */
    private void parseJSONAndSaveData(String userJSON)
    {
        try {
            JSONObject jsonObj = new JSONObject(userJSON);
            UserManager.getInstance().setCanCreateStrikeSpot(jsonObj.getBoolean("canCreateStrikeSpot"));
            UserManager.getInstance().setDarkSkyKey(jsonObj.getString("darkSkyKey"));

            Log.d("wow","apiSignin: darkKey received");
            UserManager.getInstance().setMapBoxKey(jsonObj.getString("mapboxKey"));
            Log.d("wow","apiSignin: MapBoxKey received");

            List<Popper> poppers = new ArrayList<>();

            // Poppers get their own catch, so a missing "userPoppers" array or a failed insert is
            // only logged and the keys saved above stay in place.
            try
            {

                JSONObject json = new JSONObject(userJSON);
                JSONArray array = json.getJSONArray("userPoppers");

                List<Popper> list = new PopperParser().parseToList(array);
                for (Popper popper : list)
                {
                    // Poppers are inserted one at a time; if one insert throws, those already
                    // inserted remain and the rest are skipped.
                    popper.insert();
                }
            } catch (Exception e) {
                Log.d("wowEx","error: " +e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    private void addDeviceInfoToParams(ParamBuilder params) {

        // The app version is fixed here, not read from the package, so the appVersion field is
        // always "2.4.1(12)".
        int appVersionCode = 12;
        String appVersionName = "2.4.1";

        params.addText("appId", "com.pellarel.eco_popper");
        params.addText("appVersion", appVersionName + "("+appVersionCode + ")");
        params.addText("deviceName",android.os.Build.MODEL);
        params.addText("deviceToken",UserManager.getInstance().getDeviceToken());
        // Example: a device whose DEVICE is "abc" and MODEL is "X1" sends "abc - X1".
        params.addText("deviceType",android.os.Build.DEVICE+ " - " +android.os.Build.MODEL);
        // Only the language code is sent, such as "en" for an English locale, without the country.
        params.addText("locale", Locale.getDefault().getLanguage());
        params.addText("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.addText("platform", "Android");
        params.addText("timezone", TimeZone.getDefault().getID());
        // Reads the id stored by the login or signup flow, which sets it before starting this
        // request.
        params.addText("userId", UserManager.getInstance().getUserId());
    }
}
