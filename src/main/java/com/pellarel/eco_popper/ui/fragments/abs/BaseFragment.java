/*
 * Base for the app's fragments: it runs onLoaded once, on the first onStart, guarded by the
 * started flag. getView returns a context-backed placeholder when the fragment has no view, and
 * onBackPressed returns false unless a subclass overrides it.
 */
package com.pellarel.eco_popper.ui.fragments.abs;

import android.content.Context;
import androidx.fragment.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.pellarel.eco_popper.EcoApplication;

public abstract class BaseFragment extends Fragment {

    /**
     * Once set, it stays true for the instance's life, so later onStart calls skip onLoaded.
     */
    protected boolean started = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started)
            return;

        started = true;

        onLoaded();
    }

    public void onLoaded() {

    }

    public boolean onBackPressed() {
        return false;
    }

    // Returns a placeholder view instead of null when the fragment has no view
    @Override
    public View getView() {
        if (super.getView() == null) {
            return new DummyView(EcoApplication.getContext());
        }
        else {
            return super.getView();
        }
    }

    private class DummyView extends View {
        public DummyView(Context context) {
            super(context);
        }

        public DummyView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DummyView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }
}
