/*
 * Signs a user up or logs them in with e-mail and password through FirebaseAuth, under a four-page
 * tutorial pager. Both paths end in createUser, which fetches the Firebase ID token, stores it in
 * UserManager and registers the user with the backend through ApiCreateUser. MainActivity starts
 * and this screen finishes only when that backend call succeeds. Each failure along the way, from
 * empty fields to Firebase or backend errors, is logged and shown as a long toast by showMessage.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.serverapi.auth.ApiCreateUser;
import com.pellarel.eco_popper.ui.activities.abs.BaseActivity;
import com.pellarel.eco_popper.ui.fragments.tutorial.Tutorial1Fragment;
import com.pellarel.eco_popper.ui.fragments.tutorial.Tutorial2Fragment;
import com.pellarel.eco_popper.ui.fragments.tutorial.Tutorial3Fragment;
import com.pellarel.eco_popper.ui.fragments.tutorial.Tutorial4Fragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

/**
 * Sign up and log in, under the four tutorial pages. A new account or a log in goes through
 * FirebaseAuth; its ID token then creates the user on the backend (ApiCreateUser), which stores
 * the user id and signs in, and MainActivity opens.
 */
public class SignUpActivity extends BaseActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_sign_up;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ViewPager) findViewById(R.id.tutorial_pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 2 each get their own fragment; every other position gets the
                // fourth.
                switch (position) {
                    case 0:
                        return new Tutorial1Fragment();
                    case 1:
                        return new Tutorial2Fragment();
                    case 2:
                        return new Tutorial3Fragment();
                    // With getCount at 4, this case is reached by position 3.
                    default:
                        return new Tutorial4Fragment();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

        findViewById(R.id.sign_up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Reads and trims an EditText by id. The password fields do not use this method, so spaces in
     * a password are kept.
     */
    private String fieldText(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void signUp() {
        final String firstName = fieldText(R.id.first_name_edit_text);
        final String lastName = fieldText(R.id.last_name_edit_text);
        final String email = fieldText(R.id.email_edit_text);
        String password = ((EditText) findViewById(R.id.password_edit_text)).getText().toString();
        // The three name and e-mail fields must be non-empty after trimming. The password is not
        // trimmed, so a password of spaces passes this check.
        if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || password.isEmpty()) {
            showMessage("Please fill in your first name, last name, e-mail and password");
            return;
        }

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = task.getResult().getUser();
                            // The verification e-mail is requested without waiting for it, its
                            // outcome is not checked, and createUser starts at once.
                            user.sendEmailVerification();
                            createUser(user, firstName, lastName, email);
                        } else {
                            showMessage(task.getException().getMessage());
                        }
                    }
                });
    }

    private void login() {
        final String email = fieldText(R.id.email_edit_text);
        String password = ((EditText) findViewById(R.id.password_edit_text)).getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showMessage("Please fill in your e-mail and password");
            return;
        }

        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Logging in also goes through createUser. The names are read from the
                            // sign-up fields when the task completes, so they may be empty.
                            createUser(task.getResult().getUser(), fieldText(R.id.first_name_edit_text),
                                    fieldText(R.id.last_name_edit_text), email);
                        } else {
                            showMessage(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * The Firebase ID token is kept for the server calls and sent with the user to the backend;
     * success opens MainActivity.
     */
    private void createUser(final FirebaseUser user, final String firstName, final String lastName, final String email) {
        // false asks Firebase for the cached token, refreshing it only if it has expired, rather
        // than forcing a new one.
        user.getIdToken(false).addOnCompleteListener(this, new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (!task.isSuccessful()) {
                    showMessage(task.getException().getMessage());
                    return;
                }
                String idToken = task.getResult().getToken();
                // The token is stored before the backend call, so it stays stored even if that
                // call fails.
                UserManager.getInstance().setFireBaseToken(idToken);
                // The Firebase uid is the user id sent to the backend, together with the names,
                // the e-mail and the token.
                new ApiCreateUser(SignUpActivity.this).createUser(user.getUid(), firstName, lastName, email, "", idToken, new Action() {
                    @Override
                    public void execute() {
                        // The thread the success action runs on is not known here, so navigation
                        // is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(SignUpActivity.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                }, new TAction<String>() {
                    @Override
                    public Boolean execute(String error) {
                        showMessage(error);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Can be called from any thread: the message is logged on the caller's thread, and the toast
     * is posted with runOnUiThread.
     */
    private void showMessage(final String message) {
        Log.d("wowSignUp", message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
