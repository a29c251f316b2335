package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;

/**
 * Tells that the feature needs a verified e-mail address and offers to send the verification
 * e-mail again, which runs the action.
 */
public class EmailVerificationDialog extends Dialog {

    public EmailVerificationDialog(Context context, final Action onResend) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_email_verification);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend first, then close; cancel closes without sending anything.
                onResend.execute();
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
