/*
 * Lists the user's saved poppers from the local database and shows an empty-state view when there
 * are none. The layout comes from data binding in onCreate, not from getLayout. The list is
 * redrawn when a popper disconnects, so its rows are built again.
 */
package com.pellarel.eco_popper.ui.activities;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.databinding.ActivityMyPoppersBinding;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.adapters.MyPoppersAdapter;

import java.util.List;

public class MyPoppersActivity extends PopperCallbackActivity {

    private ActivityMyPoppersBinding mBinding;
    private MyPoppersAdapter adapter;
    PopperCallbackActivity.StatusChangedReceiver statusChangedReceiver = new PopperCallbackActivity.StatusChangedReceiver();
    private String currentPopperMac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_my_poppers);

        UserManager.getInstance().getPopperManager();

        initUi();
    }

    @Override
    protected int getLayout() {
        // Returns 0 because the content view is set through DataBindingUtil in onCreate instead.
        return 0;
    }


    @Override
    protected void onPopperDisconnected() {
        Log.d("wowStatus - myPoppers","----onPopperDisconnected----");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    private void initUi() {
        // The adapter starts with a null list, and handleList fills it right after.
        adapter = new MyPoppersAdapter(MyPoppersActivity.this, null);
        mBinding.myPoppersListView.setAdapter(adapter);

        handleList(Popper.getMyPoppersFromDb());

        mBinding.myPoppersBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void handleList(List<Popper> poppers) {

        // With no poppers, the list is hidden and the empty message is shown. With some, only the
        // list is made visible, so the empty view keeps whatever visibility its layout gives it.
        if (poppers.size() > 0) {
            adapter.updateList(poppers);
            mBinding.myPoppersListView.setVisibility(View.VISIBLE);
        } else {
            mBinding.myPopperNoPoppers.setVisibility(View.VISIBLE);
            mBinding.myPoppersListView.setVisibility(View.GONE);
        }
    }
}
