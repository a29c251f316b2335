/*
 * Main menu with three entries: connecting the device, where-to-fish and my sessions. onResume
 * dims the where-to-fish button while UserManager reports the email as unverified, then binds all
 * three buttons. A where-to-fish press on a verified account goes straight to startWhereToFish.
 * Otherwise, when online, the press reloads the user and checks verification, then either
 * continues or shows a dialog whose action sends a Firebase verification email and reports the
 * result in a toast. startWhereToFish itself shows a disconnect dialog while the device is
 * connected, and opens the activity only when the internet is available.
 */
package com.pellarel.eco_popper.ui.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.MainActivity;
import com.pellarel.eco_popper.ui.activities.MySessionsActivity;
import com.pellarel.eco_popper.ui.activities.WhereToFishActivity;
import com.pellarel.eco_popper.ui.dialogs.DisconnectFromPopperDialog;
import com.pellarel.eco_popper.ui.dialogs.EmailVerificationDialog;
import com.pellarel.eco_popper.ui.dialogs.NoInternetDialog;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class MenuMainFragment extends BaseFragment {
    /**
     * Fetched only when the verification dialog's action runs.
     */
    private FirebaseAuth mAuth;
    private Boolean isEmailVerified = false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_menu,container,false);
    }

    /**
     * Listeners and button opacity are set on every resume, so the dimming follows the
     * verification status each time the user returns to the menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("wowMain","onResume");
        if (UserManager.getInstance().isUserEmailVerified()) {
            getView().findViewById(R.id.where_to_fish_btn).setAlpha(1f);
        } else {
            // The half opacity is only visual; the button stays clickable and its listener handles
            // the unverified case.
            getView().findViewById(R.id.where_to_fish_btn).setAlpha(0.5f);
        }
        getView().findViewById(R.id.connect_device_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).loadMenuFragment(new DeviceConnectionMainFragment(),MainActivity.DEVICE_CONNECTION_FRAGMENT);
            }
        });

        getView().findViewById(R.id.where_to_fish_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserManager.getInstance().isUserEmailVerified()){
                    startWhereToFish();
                } else {

                    // Reloading the user needs the network, so an unverified user who is offline
                    // gets the no-internet dialog instead.
                    if (UserManager.getInstance().isInternetAvailable()) {
                        //check if user email is verified
                        UserManager.getInstance().reloadUserAndCheckEmailVerification(new TAction<Boolean>() {
                            @Override
                            public Boolean execute(Boolean isVerified) {
                                // The menu may have given way to another fragment meanwhile.
                                if (getActivity() == null)
                                    return true;
                                if (isVerified){
                                    startWhereToFish();
                                }else {
                                    showVerificationDialog();
                                }
                                return true;
                            }
                        });
                    } else{
                        (new NoInternetDialog(getContext())).show();
                    }
                }
            }
        });

        getView().findViewById(R.id.my_sessions_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().logEvent("eco_screen_mysessions");
                // The analytics event is logged before the sessions activity starts, once per
                // press.
                startActivity(new Intent(MenuMainFragment.this.getActivity(),MySessionsActivity.class));
            }
        });
    }

    /**
     * Sets full opacity, since callers only get here once verification has passed. The
     * where-to-fish activity opens only when the device is not connected and the internet is
     * available.
     */
    public void startWhereToFish() {
        getView().findViewById(R.id.where_to_fish_btn).setAlpha(1f);
        if (!UserManager.getInstance().isPopperConnected()) {
            if (UserManager.getInstance().isInternetAvailable()) {
                startActivity(new Intent(getActivity(), WhereToFishActivity.class));
            } else {
                (new NoInternetDialog(getContext())).show();
            }
        } else {
            (new DisconnectFromPopperDialog(getActivity())).show();
        }
    }

    /**
     * The Handler is bound to the calling main thread, so both toasts are posted back to the UI
     * thread from the task listener.
     */
    public void showVerificationDialog()
    {
        final Handler handler = new Handler();
        // Kept for the toasts, which may come after the menu gave way to another fragment.
        final Context context = getContext();
        new EmailVerificationDialog(context, new Action() {
            @Override
            public void execute() {
                //send user verification email
                mAuth = FirebaseAuth.getInstance();
                final FirebaseUser user = mAuth.getCurrentUser();
                // Passing the activity scopes the listener to it: Play services drops an
                // activity-scoped listener when that activity stops.
                user.sendEmailVerification().addOnCompleteListener(getActivity(), new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast reports the address returned by getEmail on the
                                    // signed-in user.
                                    Toast.makeText(context, "Verification email sent to " + user.getEmail(), Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else {
                            Log.e("wowVerifiction", "sendEmailVerification", task.getException());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Failed to send verification email.",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }).show();
    }
}
