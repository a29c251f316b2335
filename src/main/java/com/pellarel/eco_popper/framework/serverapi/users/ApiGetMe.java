package com.pellarel.eco_popper.framework.serverapi.users;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.User;
import com.pellarel.eco_popper.framework.parsers.UserParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

/**
 * Fetches the current user, with its fishing areas, and sets it on UserManager. Either callback
 * may be null.
 */
public class ApiGetMe extends AbstractServerApiConnector {

    public ApiGetMe(Context context) {
        super(context);
    }

    public synchronized void request(final Action onSuccess, final Action onFail) {
        setServerAction(new ServerAction(new Action() {
            @Override
            public void execute() {
                RemoteResponseString responseString = performHTTPPost("users/v1/me/", new ParamBuilder(), UserManager.getInstance().getFireBaseToken());
                User user = responseString.isSuccess() ? new UserParser().parseToSingle(responseString.getMessage()) : null;
                if (user != null) {
                    UserManager.getInstance().setUser(user);
                    if (onSuccess != null)
                        onSuccess.execute();
                } else if (onFail != null) {
                    onFail.execute();
                }
            }
        }), onFail);
    }
}
