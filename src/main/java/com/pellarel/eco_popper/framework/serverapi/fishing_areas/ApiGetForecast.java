/*
 * Loads a weather forecast for a latitude and longitude given as strings and parses it into a
 * Forecast. It saves the raw JSON in UserManager and passes the Forecast to onSuccess. The request
 * runs inside a ServerAction given to setServerAction along with onFail. Neither callback is
 * null-checked, so both are required.
 */
package com.pellarel.eco_popper.framework.serverapi.fishing_areas;

import android.content.Context;
import android.util.Log;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.parsers.ForecastParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

public class ApiGetForecast extends AbstractServerApiConnector
{
    public ApiGetForecast(Context context) {
        super(context);
    }

    public synchronized void request(final String lat, final String lng, final TAction<Forecast> onSuccess, final Action onFail) {

        setServerAction(new ServerAction(new Action() {
            @Override
            public void execute()
            {
                ParamBuilder paramBuilder = new ParamBuilder();

                // The coordinates go to the dedicated forecast GET helper rather than to a server
                // path with form fields.
                RemoteResponseString responseString = performHTTPGetForecast(lat,lng);

                if (responseString.isSuccess()) {
                    Log.d("wow","foreeeecast: getForecast:" + responseString.isSuccess());
                    Forecast forecast = new ForecastParser().parseToSingle(responseString.getMessage());

                    // The raw body is stored after parsing, so the saved forecast JSON matches
                    // what onSuccess receives.
                    UserManager.getInstance().setLastForecastJSON(responseString.getMessage());

                    onSuccess.execute(forecast);

                } else {
                    onFail.execute();
                }
            }
        }), onFail);
    }
}
