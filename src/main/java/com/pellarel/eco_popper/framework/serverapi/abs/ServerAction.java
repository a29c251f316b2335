package com.pellarel.eco_popper.framework.serverapi.abs;

import com.pellarel.eco_popper.framework.interfaces.Action;

/**
 * The work of one server call, run by AbstractServerApiConnector off the main thread.
 */
public class ServerAction {

    private Action action;

    public ServerAction(Action action) {
        this.action = action;
    }

    public void run() {
        action.execute();
    }
}
