/*
 * Base for every screen here. It sets the content view from getLayout when that is nonzero. It
 * also keeps EcoApplication.runningActivities as a count of started activities and calls
 * UserManager.checkSessions each time that count rises from zero.
 */
package com.pellarel.eco_popper.ui.activities.abs;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.framework.managers.UserManager;

public abstract class BaseActivity extends FragmentActivity {

    protected abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that returns 0 skips setContentView and can build its own view.
        if (getLayout() != 0) {
            setContentView(getLayout());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check comes before the increment, so only the start that takes the count from 0 to 1
        // triggers the session check.
        if (EcoApplication.runningActivities == 0) {
            UserManager.getInstance().checkSessions();
        }
        EcoApplication.runningActivities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        EcoApplication.runningActivities--;
    }
}
