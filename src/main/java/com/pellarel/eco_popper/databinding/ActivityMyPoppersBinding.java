package com.pellarel.eco_popper.databinding;

import android.view.View;
import android.widget.ListView;

import com.pellarel.eco_popper.R;

/**
 * The views of activity_my_poppers, as data binding would generate them from the layout's ids.
 */
public final class ActivityMyPoppersBinding {

    public final ListView myPoppersListView;
    public final View myPoppersBackBtn;
    public final View myPopperNoPoppers;

    /**
     * Each view is looked up once here. An id missing from the layout leaves its field null, and a
     * view of another type fails the cast.
     */
    public ActivityMyPoppersBinding(View root) {
        myPoppersListView = (ListView) root.findViewById(R.id.my_poppers_list_view);
        myPoppersBackBtn = root.findViewById(R.id.my_poppers_back_btn);
        myPopperNoPoppers = root.findViewById(R.id.my_popper_no_poppers);
    }
}
