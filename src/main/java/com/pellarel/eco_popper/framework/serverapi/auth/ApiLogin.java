/*
 * Logs a user in by email and password. On success it stores the returned user, saves
 * "in_app_token" as the user id, and then starts a sign-in with null callbacks. The work is
 * wrapped in a ServerAction passed to setServerAction together with onFail. Neither callback is
 * null-checked inside the action, so both must be given.
 */
package com.pellarel.eco_popper.framework.serverapi.auth;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.parsers.UserParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiLogin extends AbstractServerApiConnector {

    public ApiLogin(Context context) {
        super(context);
    }

    public synchronized void request(final String email, final String password,final Action onSuccess,final Action onFail )
    {

        setServerAction(new ServerAction(new Action()
        {
            @Override
            public void execute()
            {
                ParamBuilder paramBuilder = new ParamBuilder().addText("email" , email)
                        .addText("password" , password);

                // Same form layout as the signup request, two fields only, posted without a header
                // token.
                RemoteResponseString responseString = performHTTPPost("auth/mail/login", paramBuilder);

                if (responseString.isSuccess())
                {
                    UserManager.getInstance().setUser(new UserParser().parseToSingle(responseString.getMessage()));

                    // If the body lacks "in_app_token", the user id keeps its previous value, and
                    // ApiSignIn then sends that value.
                    try
                    {
                        JSONObject json = new JSONObject(responseString.getMessage());
                        if (json.has("in_app_token"))
                            UserManager.getInstance().setUserId(json.getString("in_app_token"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sign-in starts after the user id is set, so its userId field carries the new
                    // token.
                    new ApiSignIn(getContext()).request(null,null);
                    onSuccess.execute();
                }
                else
                {
                    try
                    {
                        JSONObject json = new JSONObject(responseString.getMessage());

                        // Any failure body reaches onFail, with or without an "error".
                        onFail.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFail.execute();
                    }
                }

            }
        }),onFail);
    }


}
