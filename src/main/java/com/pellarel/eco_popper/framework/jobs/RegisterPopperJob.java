/*
 * Runs as a scheduled JobService. onStartJob wraps the upload in a ServerAction whose first Action
 * posts the popper's details from the job extras to the register endpoint with the user's Firebase
 * token, parses the reply and inserts the popper. The second Action only finishes the job and asks
 * for a reschedule. Each path ends in jobFinished, which asks to run again unless a popper was
 * parsed and stored.
 */
package com.pellarel.eco_popper.framework.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.util.Log;

import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.framework.parsers.PopperParser;
import com.pellarel.eco_popper.framework.serverapi.abs.AbstractServerApiConnector;
import com.pellarel.eco_popper.framework.serverapi.abs.RemoteResponseString;
import com.pellarel.eco_popper.framework.serverapi.abs.ServerAction;
import com.pellarel.eco_popper.framework.serverapi.abs.params.ParamBuilder;

/**
 * Registers a connected popper with the backend, from the extras Popper.registerPopper puts, and
 * stores the popper the backend answers with (its colour included).
 */
public class RegisterPopperJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        // The connector is abstract, so an empty anonymous subclass is made just to use its HTTP
        // post, with the job as its context.
        final AbstractServerApiConnector connector = new AbstractServerApiConnector(this) { };
        connector.setServerAction(new ServerAction(new Action() {
            @Override
            public void execute() {
                ParamBuilder paramBuilder = new ParamBuilder()
                        .addText("color", extras.getString("color"))
                        .addText("created", extras.getString("created"))
                        .addText("externalSerialNumber", extras.getString("exteralSerialNumber"))
                        .addText("firmwareVersion", extras.getString("firmwareVersion"))
                        .addText("macAddress", extras.getString("macAddress"))
                        .addText("mcuVersion", extras.getString("mcuVersion"))
                        .addText("pcbSerialNumber", extras.getString("pcbSerialNumber"));
                RemoteResponseString responseString = connector.performHTTPPost(
                        "poppers/v1/register/", paramBuilder, UserManager.getInstance().getFireBaseToken());
                Log.d("wowRegister", "register popper: " + responseString.isSuccess());
                // A failed request and a reply that the parser cannot read both leave popper null,
                // because parseToSingle returns null on a JSON error.
                Popper popper = responseString.isSuccess() ? new PopperParser().parseToSingle(responseString.getMessage()) : null;
                if (popper != null) {
                    popper.insert();
                }
                // Passing true asks the scheduler to run the job again, so a registration that
                // stored nothing is tried again later.
                jobFinished(params, popper == null);
            }
        }), new Action() {
            @Override
            public void execute() {
                jobFinished(params, true);
            }
        });
        // True tells the system the work goes on after this method returns; the job counts as
        // running until one of the jobFinished calls runs.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if the system stops it before
        // jobFinished is called.
        return true;
    }
}
