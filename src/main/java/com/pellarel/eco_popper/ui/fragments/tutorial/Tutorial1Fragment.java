/*
 * Static first tutorial page: it inflates fragment_signup_tutorial1 with the container used only
 * for layout parameters, leaving attachment to the host, and has no behaviour of its own.
 */
package com.pellarel.eco_popper.ui.fragments.tutorial;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellarel.eco_popper.R;

public class Tutorial1Fragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup_tutorial1,container,false);
    }
}
