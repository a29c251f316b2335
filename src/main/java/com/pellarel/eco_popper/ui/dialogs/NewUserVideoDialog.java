/*
 * Builds a title-less dialog from its layout with three buttons that each close it: the watch
 * button runs the caller's action first, the never button first clears the new-user flag in
 * UserManager, and cancel only dismisses.
 */
package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.managers.UserManager;

/**
 * Offers a new user the product video: watching runs the action; "don't show again" keeps the
 * dialog from coming back.
 */
public class NewUserVideoDialog extends Dialog {

    public NewUserVideoDialog(Context context, final Action onWatch) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_new_user_video);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismiss, while the dialog is still showing; it is only
                // called on this click, never at construction.
                onWatch.execute();
                dismiss();
            }
        });
        findViewById(R.id.never_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button writes the flag; cancel leaves it as it was.
                UserManager.getInstance().setShouldShowNewUserDialog(false);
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
