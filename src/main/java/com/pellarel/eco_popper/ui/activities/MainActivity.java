/*
 * Runs the app's home screen. On each resume it makes sure an upload worker exists, starts
 * location updates again, and rebuilds the side drawer and the main fragment. onDestroy stops the
 * upload worker, the popper manager and both location sources. The drawer leads to the poppers
 * list (only after email verification), settings and logout. It also holds a three-way recording
 * length selector: the choice is stored in preferences under LENGTH and sent to the connected
 * popper. currentTag lets the back key go to the last loaded fragment first.
 */
package com.pellarel.eco_popper.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.interfaces.Action;
import com.pellarel.eco_popper.framework.interfaces.TAction;
import com.pellarel.eco_popper.framework.managers.AnalyticsManager;
import com.pellarel.eco_popper.framework.managers.EcoLocationManager;
import com.pellarel.eco_popper.framework.managers.LocManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.abs.PopperCallbackActivity;
import com.pellarel.eco_popper.ui.custom_views.TextSwitch3View;
import com.pellarel.eco_popper.ui.dialogs.EmailVerificationDialog;
import com.pellarel.eco_popper.ui.dialogs.LogoutDialog;
import com.pellarel.eco_popper.ui.dialogs.NewUserVideoDialog;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;
import com.pellarel.eco_popper.ui.fragments.main.DeviceConnectionMainFragment;
import com.pellarel.eco_popper.ui.fragments.main.MenuMainFragment;
import com.pellarel.popperapilib.PopperAppInfo;
import com.pellarel.popperapilib.UploadManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * Main screen. Location work is started on every resume, upload work on the first; both are torn
 * down only in onDestroy.
 */
public class MainActivity extends PopperCallbackActivity {

    /**
     * Fragment tags given to loadMenuFragment, and used later to find the same fragment again
     * through the fragment manager.
     */
    public static final String MAIN_FRAGMENT = "main_fragment";
    public static final String DEVICE_CONNECTION_FRAGMENT = "device_connection_fragment";
    /**
     * Preference key for the recording length in seconds-style units; the stored values are 1, 2
     * or 5, and 2 is used when nothing has been saved yet.
     */
    public static final String LENGTH = "length";

    private UploadManager uploadManager;

    /**
     * Tag of the fragment last committed by loadMenuFragment. While it is still empty, the back
     * key finds no fragment and falls through to the default handling.
     */
    private String currentTag = "";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private static final String ECO_POPPER_URL = "https://www.youtube.com/watch?v=VjtMl7kNH34";

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A verification check starts only when the cached state says the email is not yet
        // verified.
        if (!UserManager.getInstance().isUserEmailVerified()) {
            UserManager.getInstance().checkUserVerification();
        }
    }

    /**
     * Runs from onResume, so it runs again on each return to the screen. The UploadManager is made
     * and started on the first call only, and stopped in onDestroy.
     */
    private void loadPopperStuff() {
        if (uploadManager == null) {
            uploadManager = new UploadManager(getApplicationContext());
            uploadManager.setAuthToken(UserManager.getInstance().getFireBaseToken());
            uploadManager.start();
        }

        // These start again on every resume even though the upload worker is created only once;
        // both are removed in onDestroy.
        LocManager.getInstance().initUpdates();
        EcoLocationManager.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("wowStatus- MainActivity", "onDestroy");
        if (uploadManager != null) {
            uploadManager.stop();
        }
        // UserManager owns the popper manager, but this screen stops and destroys it when it ends.
        // The manager may not exist yet, hence the null check.
        if (UserManager.getInstance().getPopperManager() != null) {
            UserManager.getInstance().getPopperManager().stop();
            UserManager.getInstance().getPopperManager().destroy();
        }
        LocManager.getInstance().removeUpdates();
        EcoLocationManager.getInstance().removeLocationUpdate();
        super.onDestroy();
    }

    private void initUi() {
        initSideMenu();
        loadMenuFragment(new MenuMainFragment(), MAIN_FRAGMENT);
        // The intro video dialog appears at most once per first load, because the flag is cleared
        // before the dialog is shown and later resumes skip this branch.
        if (UserManager.getInstance().shouldShowNewUserDialog()
                && UserManager.getInstance().isFirstAppLoading()) {
            UserManager.getInstance().setFirstAppLoading(false);
            new NewUserVideoDialog(MainActivity.this, new Action() {
                @Override
                public void execute() {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ECO_POPPER_URL));
                    startActivity(i);
                }
            }).show();
        }
    }

    private void initSideMenu() {
        final DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View menuBtn = findViewById(R.id.menu_btn);
        View popperBtn = findViewById(R.id.poppers_btn);
        View settingsBtn = findViewById(R.id.settings_btn);
        View logoutBtn = findViewById(R.id.logout_btn);


        // Half opacity marks the poppers entry as locked. The button stays clickable, and its
        // click handler does the real verification check.
        if (UserManager.getInstance().isUserEmailVerified()) {
            popperBtn.setAlpha(1.0f);
        } else {
            popperBtn.setAlpha(0.5f);
        }

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        popperBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                // A cached verified flag opens the list at once. Otherwise the user is reloaded,
                // and the callback either opens the list or offers to resend the verification
                // email.
                if (UserManager.getInstance().isUserEmailVerified()) {
                    startActivity(new Intent(MainActivity.this, MyPoppersActivity.class));
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    UserManager.getInstance().reloadUserAndCheckEmailVerification(new TAction<Boolean>() {
                        @Override
                        public Boolean execute(Boolean data) {
                            // The reload result decides the branch; the returned true is not used
                            // for anything shown here.
                            if (data) {
                                startActivity(new Intent(MainActivity.this, MyPoppersActivity.class));
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                            } else {
                                showVerificationDialog();
                            }
                            return true;
                        }
                    });
                }
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LogoutDialog(MainActivity.this).show();
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        // Maps stored lengths to selector positions: 1→0, 2→1, 5→2. Any other stored value leaves
        // the selector at its own default position.
        int savedLength = Prefs.getInt(LENGTH, 2);
        switch (savedLength) {
            case 1:
                ((TextSwitch3View) findViewById(R.id.length_selector)).setSelection(0);
                break;
            case 2:
                ((TextSwitch3View) findViewById(R.id.length_selector)).setSelection(1);
                break;
            case 5:
                ((TextSwitch3View) findViewById(R.id.length_selector)).setSelection(2);
                break;
        }
        ((TextSwitch3View) findViewById(R.id.length_selector)).setOnSelectionAction(new TAction<Integer>() {
            @Override
            public Boolean execute(Integer data) {
                // This is the reverse of the mapping above. For example, position 1 stores 2 and
                // logs an analytics event with "2" as its parameter.
                switch (data) {
                    case 0:
                        Prefs.putInt(LENGTH, 1);
                        AnalyticsManager.getInstance().logEventWithParam("eco_rectime_updated", "length", "1");
                        break;
                    case 1:
                        Prefs.putInt(LENGTH, 2);
                        AnalyticsManager.getInstance().logEventWithParam("eco_rectime_updated", "length", "2");
                        break;
                    case 2:
                        Prefs.putInt(LENGTH, 5);
                        AnalyticsManager.getInstance().logEventWithParam("eco_rectime_updated", "length", "5");
                        break;
                }
                // The length is read back from preferences, so an unmatched position sends
                // whatever was stored before, or 2 if nothing was.
                UserManager.getInstance().getPopperManager().sendAppInfo(new PopperAppInfo("2.4.1", Prefs.getInt(LENGTH, 2)));
                return null;
            }
        });

        ((TextView) findViewById(R.id.version_num)).setText("v2.4.1");
        ((TextView) findViewById(R.id.version_num)).setOnClickListener(new View.OnClickListener() {
            // The counter lives inside this listener. The fifth tap opens the video parameters
            // screen and resets the count. The listener is rebuilt on each resume, so the count
            // starts again from zero.
            int clickCounter = 0;

            @Override
            public void onClick(View view) {
                clickCounter++;
                if (clickCounter == 5) {
                    clickCounter = 0;
                    startActivity(new Intent(MainActivity.this, VideoParamsActivity.class));
                }
            }
        });
    }

    public void showVerificationDialog() {
        // The handler is created on the calling UI thread, so the toasts posted from the
        // completion callback run on that thread.
        final Handler handler = new Handler();

        new EmailVerificationDialog(MainActivity.this, new Action() {
            @Override
            public void execute() {
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                user.sendEmailVerification()
                        .addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this,
                                                    "Verification email sent to " + user.getEmail(),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    Log.e("wowVerifiction", "sendEmailVerification", task.getException());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this,
                                                    "Failed to send verification email.",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back first closes an open drawer. Next, the current fragment may consume the key by
        // returning true from its own onBackPressed. Only when neither happens does the activity
        // handle it.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(findViewById(R.id.menu_layout))) {
            mDrawerLayout.closeDrawer(findViewById(R.id.menu_layout));
        } else {
            if (getSupportFragmentManager().findFragmentByTag(currentTag) instanceof BaseFragment) {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(currentTag);
                if (!fragment.onBackPressed()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }


    public void loadMenuFragment(Fragment fragment, String tag) {
        try {
            View container = findViewById(R.id.menu_navigation_fragment_container);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Without the container view the transaction commits with no change, but currentTag
            // and the menu button are still updated to the new fragment.
            if (container != null) {
                fragmentTransaction.replace(R.id.menu_navigation_fragment_container, fragment, tag);
            }
            fragmentTransaction.commit();
            currentTag = tag;
            // The menu button is hidden and made unclickable while the device connection fragment
            // is shown, and restored for any other fragment.
            findViewById(R.id.menu_btn).setVisibility(fragment instanceof DeviceConnectionMainFragment ? View.INVISIBLE : View.VISIBLE);
            findViewById(R.id.menu_btn).setClickable(!(fragment instanceof DeviceConnectionMainFragment));
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("fragmentLoader", "Error : " + (e != null ? e.getMessage() : ""));
            }
        }
    }


    @Override
    protected void showMessage() {
        // Messages from the parent class are shown only while a fragment tagged MAIN_FRAGMENT is
        // in the fragment manager.
        if (getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT) != null) {
            super.showMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("wow", "mainActivity onResume");
        // Background work starts before the UI is built. initUi replaces the menu fragment and
        // rebuilds every drawer listener on each resume.
        loadPopperStuff();
        initUi();
    }
}
