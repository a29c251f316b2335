package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;

/**
 * Asks to confirm a delete, in the layout the caller gives (with delete_btn and
 * cancel_btn). Confirming runs the action and closes the dialog.
 */
public class DeleteDialog extends Dialog {

    /**
     * The layout must contain delete_btn and cancel_btn; findViewById on a missing id returns null
     * and the constructor throws.
     */
    public DeleteDialog(Context context, final Action onDelete, int layout) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismiss; cancel, Back or a tap outside close the dialog
                // without running it.
                onDelete.execute();
                dismiss();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
