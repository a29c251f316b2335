/*
 * Registers a new account with the server, either by email and password or by an id with profile
 * fields sent under a header token. Each method builds a ParamBuilder form inside a Runnable given
 * to the inherited execute, then posts it. On success it writes user data into the UserManager
 * singleton and starts follow-up requests with null callbacks. Failure bodies are read as JSON for
 * an "error" text that goes to onFail, falling back to the fixed "Error". Both callbacks are
 * called with no null check, so callers must supply both.
 */
package com.pellarel.eco_popper.framework.serverapi.auth;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.parsers.UserParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishTypes;
import com.pellarel.eco_popper.framework.serverapi.users.ApiGetMe;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCreateUser extends AbstractServerApiConnector {

    public ApiCreateUser(Context context) {
        super(context);
    }

    public synchronized void request(final String firstName, final String lastName, final String email,
                                     final String password, final Action onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable()
        {
            @Override
            public void run() {
                ParamBuilder paramBuilder = new ParamBuilder()
                        .addText("first_name" , firstName)
                        .addText("last_name" , lastName)
                        .addText("email" , email)
                        .addText("password" , password);

                // The form goes to the mail signup path; the response body is used both for the
                // user parse and for the token lookup below.
                RemoteResponseString responseString = performHTTPPost("auth/mail/signup", paramBuilder);
                if (responseString.isSuccess())
                {
                    UserManager.getInstance().setUser(new UserParser().parseToSingle(responseString.getMessage()));
                    // A token lookup that fails only prints the stack trace; the user id then
                    // keeps its previous value and onSuccess still runs.
                    try
                    {
                        JSONObject json = new JSONObject(responseString.getMessage());
                        if (json.has("in_app_token"))
                            UserManager.getInstance().setUserId(json.getString("in_app_token"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The profile fetch gets null callbacks, so its outcome never reaches this
                    // caller.
                    new ApiGetMe(getContext()).request(null,null);
                    onSuccess.execute();
                }
                else
                {
                    try
                    {
                        JSONObject json = new JSONObject(responseString.getMessage());

                        // A failure body with no "error" key, or a null one, is reported as the
                        // fixed text "Error" too.
                        onFail.execute(json.isNull("error") ? "Error" : json.getString("error"));
                    } catch (JSONException e) {
                        // A failure body that is not JSON, such as an HTML error page, lands here
                        // and still reports "Error", so onFail still fires.
                        e.printStackTrace();
                        onFail.execute("Error");
                    }
                }

            }
        });
    }

    public synchronized void createUser(final String id, final String firstName, final String lastName, final String email,
                                        final String facebookId,
                                        final String headerToken,
                                        final Action onSuccess, final TAction<String> onFail)
    {
        execute(new Runnable()
        {
            @Override
            public void run() {
                // Field names here are camelCase, unlike the snake_case names of the signup form
                // above; the id travels as a plain text field.
                ParamBuilder paramBuilder = new ParamBuilder()
                        .addText("id" , id)
                        .addText("firstName" , firstName)
                        .addText("lastName" , lastName)
                        .addText("facebookId" , facebookId)
                        .addText("email" , email);


                // headerToken is passed as the extra argument to performHTTPPost, unlike the
                // signup call, which sends none.
                RemoteResponseString responseString = performHTTPPost("users/v1/create/", paramBuilder,headerToken);
                if (responseString.isSuccess())
                {
                    // The caller-supplied id becomes the stored user id before sign-in starts,
                    // because ApiSignIn reads the user id from UserManager when it builds its
                    // device fields.
                    UserManager.getInstance().setUserId(id);
                    new ApiSignIn(getContext()).request(null,null);
                    new ApiGetFishTypes(getContext()).request(null,null);
                    onSuccess.execute();
                }
                else
                {


                    try
                    {
                        JSONObject json = new JSONObject(responseString.getMessage());

                        // Example: a body {"error":"email exists"} reports that text, while
                        // {"error":null} or {} reports "Error".
                        onFail.execute(json.isNull("error") ? "Error" : json.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFail.execute("Error");
                    }
                }

            }
        });
    }


}
