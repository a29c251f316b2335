/*
 * Deletes one fishing area on the server by its id. When the delete succeeds, it starts a fresh
 * fetch of the current user's data and then calls onSuccess. The request runs inside a
 * ServerAction passed to setServerAction with onFail. Both callbacks are called without a null
 * check, so both are required.
 */
package com.pellarel.eco_popper.framework.serverapi.fishing_areas;

import android.content.Context;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.models.FishingArea;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.users.ApiGetMe;

public class ApiDeleteFishingArea extends AbstractServerApiConnector
{

    public ApiDeleteFishingArea(Context context) {
        super(context);
    }

    public synchronized void delete(final FishingArea fishingArea, final Action onSuccess, final Action onFail)
    {
        setServerAction(new ServerAction(new Action()
        {
            @Override
            public void execute()
            {
                // The id is appended straight to the path, so an area with id 42 targets
                // "fishing_areas/42".
                RemoteResponseString responseString = performHTTPDelete("fishing_areas/"+fishingArea.getId());
                if (responseString.isSuccess())
                {
                    // refresh the current user's data
                    new ApiGetMe(getContext()).request(new Action()
                    {
                        @Override
                        public void execute()
                        {

                        }
                    },new Action()
                    {
                        @Override
                        public void execute()
                        {

                        }
                    });

                    onSuccess.execute();
                }
                else
                {
                    onFail.execute();
                }
            }
        }),onFail);

    }
}
