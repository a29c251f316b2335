package com.pellarel.eco_popper.framework.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * The job Popper.registerPopper schedules to register a popper with the backend. The server call
 * belongs to the server layer, which is not in the build yet; until it is, the job ends at once.
 */
public class RegisterPopperJob extends JobService {

    private static final String TAG = "RegisterPopperJob";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob: " + params.getExtras().getString("macAddress"));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
