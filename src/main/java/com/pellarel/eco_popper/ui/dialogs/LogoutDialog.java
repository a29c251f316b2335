package com.pellarel.eco_popper.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.google.firebase.auth.FirebaseAuth;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.SplashActivity;

/**
 * Asks to confirm logging out. Confirming signs out of Firebase, clears the stored user and
 * settings, and starts the app again from the splash screen in a new task.
 */
public class LogoutDialog extends Dialog {

    public LogoutDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_logout);
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out and clearing run before the splash starts, so the splash finds no user.
                FirebaseAuth.getInstance().signOut();
                UserManager.getInstance().clearAll();
                dismiss();
                Intent intent = new Intent(context, SplashActivity.class);
                // CLEAR_TASK drops the current screens so Back cannot return to them. It works
                // only together with NEW_TASK, which also lets a non-activity context start the
                // splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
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
