package com.pellarel.eco_popper.ui.dialogs;

import android.content.Context;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;

/**
 * Asks to confirm deleting a fishing spot; confirming runs the action.
 */
public class DeleteSpotDialog extends DeleteDialog {

    public DeleteSpotDialog(Context context, Action onDelete) {
        // Only supplies the spot layout; the buttons behave as in DeleteDialog.
        super(context, onDelete, R.layout.dialog_delete_spot);
    }
}
