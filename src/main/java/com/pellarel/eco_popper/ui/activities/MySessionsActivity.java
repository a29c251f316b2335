/*
 * Shows the user's sessions in a list backed by SessionsAdapter, with an empty view when there are
 * none. UserManager loads the data before the adapter is attached, and each resume redraws the
 * rows so changes made on other screens appear.
 */
package com.pellarel.eco_popper.ui.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.adapters.SessionsAdapter;

public class MySessionsActivity extends PopperCallbackActivity {

    private SessionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        UserManager.getInstance().loadAll();
        ListView lv = (ListView) findViewById(R.id.my_sessions_act_list_view);
        lv.setEmptyView(findViewById(R.id.empty_view));
        adapter = new SessionsAdapter(this);
        lv.setAdapter(adapter);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_my_sessions;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null only before initUi has run. Notifying it redraws the rows from the
        // adapter's own data source.
        if(adapter !=null){
            adapter.notifyDataSetChanged();
        }
    }
}
