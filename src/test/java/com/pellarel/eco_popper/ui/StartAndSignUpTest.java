/*
 * Robolectric tests of the app's start: the splash screen's permission requests, the sign-up
 * tutorial and form, log-in and its failure toasts, and log-out with its restart. A fresh AppRun
 * is made before each test and closed after it; through it the tests launch screens, follow each
 * started activity in order, and set up a signed-in account. Permission requests are answered by
 * hand. Each test reads the start request from the application's queue and returns a result
 * holding the names and a grant or denial for each, which is what moves the splash on to its next
 * step. Asserts check both the screens and the user state kept by FirebaseAuth and UserManager.
 */
package com.pellarel.eco_popper.ui;

import static com.pellarel.eco_popper.ui.AppRun.await;
import static com.pellarel.eco_popper.ui.AppRun.click;
import static com.pellarel.eco_popper.ui.AppRun.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.ui.activities.MainActivity;
import com.pellarel.eco_popper.ui.activities.MyPoppersActivity;
import com.pellarel.eco_popper.ui.activities.SignUpActivity;
import com.pellarel.eco_popper.ui.activities.SplashActivity;
import com.pellarel.eco_popper.ui.dialogs.EmailVerificationDialog;
import com.pellarel.eco_popper.ui.dialogs.LogoutDialog;
import com.pellarel.eco_popper.ui.fragments.tutorial.Tutorial4Fragment;
import com.pellarel.TestBackend;
import com.pellarel.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The start, sign up and log in, and log out, as a user runs them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignUpTest {
    /**
     * One backend serves every test in the class; it is started before the first and stopped after
     * the last.
     */
    private static BackendServer backend;
    private AppRun run;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own run and closes it in tearDown.
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    /**
     * A new user grants all three permission groups, pages to the tutorial's last page, and signs
     * up, which opens the main screen.
     */
    @Test
    public void aNewUserStartsAtSignUpPagesThroughTheTutorialAndCreatesAnAccount() throws Exception {
        // a new install: location, then storage, then the camera are asked for and granted
        String[][] asked = {{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, {Manifest.permission.CAMERA}};
        // Denying every group first makes the splash ask for each one in turn.
        for (String[] permissions : asked) {
            shadowOf(run.app).denyPermissions(permissions);
        }
        Activity splash = run.launch();
        assertTrue(splash instanceof SplashActivity);
        // The groups are asked for one at a time in this order. The next request appears only
        // after the previous one is answered.
        for (String[] permissions : asked) {
            Intent request = shadowOf(run.app).getNextStartedActivity();
            assertArrayEquals(permissions, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            shadowOf(run.app).grantPermissions(permissions);
            // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every name in the group is
            // reported as granted.
            shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[permissions.length]));
        }
        SignUpActivity signUp = run.next(SignUpActivity.class);
        // After sign-up opens, nothing else was started.
        assertNull(shadowOf(run.app).getNextStartedActivity());
        ViewPager pager = signUp.findViewById(R.id.tutorial_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The fourth and last page of the tutorial, index 3.
        pager.setCurrentItem(3);
        AppRun.idle(0);
        assertTrue(signUp.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof Tutorial4Fragment && f.isResumed()));

        type(signUp, R.id.first_name_edit_text, "Ana");
        type(signUp, R.id.last_name_edit_text, "Lima");
        type(signUp, R.id.email_edit_text, "ana@example.com");
        type(signUp, R.id.password_edit_text, "secret1");
        click(signUp, R.id.sign_up_btn);
        // Signing up opens MainActivity and finishes the sign-up screen.
        run.nextIntent(MainActivity.class);
        assertTrue(signUp.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // UserManager takes its user id from the Firebase user and builds its token from a fixed
        // prefix and that id.
        assertEquals(uid, UserManager.getInstance().getUserId());
        assertEquals("stand-in:" + uid, UserManager.getInstance().getFireBaseToken());
        // The mail sent to verify the new address is seen only in the log under the FirebaseAuth
        // tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").stream()
                .anyMatch(log -> log.msg.contains("verification mail to ana@example.com")));
    }

    /**
     * Checks how the splash handles denials: a denied camera is not asked for again, and location
     * denied for good ends the start.
     */
    @Test
    public void aDeniedCameraIsNotAskedAgainAndLocationDeniedForGoodEndsTheStart() throws Exception {
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION, fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // the camera is optional: denied, it is not asked for again and the start goes on
        shadowOf(run.app).denyPermissions(Manifest.permission.CAMERA);
        // Only the camera is still denied, so the one request names only CAMERA.
        deny(run.launch(), Manifest.permission.CAMERA);
        // Although the camera was refused, the start goes on to sign-up.
        run.next(SignUpActivity.class);

        // location denied: asked for again while the system still shows its dialog
        shadowOf(run.app).denyPermissions(coarse, fine);
        // A second start in the same test, this time with location denied.
        Activity splash = run.launch();
        // A rationale of true stands for the system still being willing to show its dialog, so the
        // splash asks again.
        shadowOf(run.app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse, true);
        // After this denial the splash sends a second request for the same two permissions; the
        // second deny call below expects it.
        deny(splash, coarse, fine);
        // then denied for good: no dialog would show, so the splash closes instead of asking on
        shadowOf(run.app.getPackageManager()).setShouldShowRequestPermissionRationale(coarse, false);
        // With no rationale left, this denial ends the start.
        deny(splash, coarse, fine);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }

    /** Answers the splash's next permission request with a denial of these permissions. */
    private void deny(Activity splash, String... permissions) {
        // Fails unless the next start request asks for exactly these names in this order.
        Intent request = shadowOf(run.app).getNextStartedActivity();
        assertArrayEquals(permissions, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        int[] denied = new int[permissions.length];
        // PERMISSION_DENIED is -1, so every name in the request is reported as refused.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
    }

    /**
     * A user already signed in goes straight to the main screen, which then signs in with the
     * backend.
     */
    @Test
    public void aSignedInUserStartsAtTheMainScreenAndIsSignedInWithTheBackend() throws Exception {
        // The second argument marks the account's e-mail as verified.
        run.signedIn("ben@example.com", true);
        run.launch();
        run.next(MainActivity.class);
        // The weather key and the salt-water fish list are filled only after the backend's answers
        // arrive, so this waits for both.
        await(() -> UserManager.getInstance().getDarkSkyKey() != null
                && !UserManager.getInstance().getSaltWaterFish().isEmpty());
        assertTrue(UserManager.getInstance().isUserEmailVerified());
    }

    /**
     * Walks the sign-up and log-in buttons through missing fields, an address already in use, and
     * a wrong password, then logs in.
     */
    @Test
    public void signUpAndLogInRefuseEmptyFieldsAndShowFailuresThenLogIn() throws Exception {
        // The account already exists but nobody is signed in, so the sign-up below fails with the
        // in-use message.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cy@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        SignUpActivity signUp = run.start(SignUpActivity.class);

        type(signUp, R.id.email_edit_text, "cy@example.com");
        type(signUp, R.id.password_edit_text, "secret1");
        // The first and last names are missing, so sign-up only shows a toast.
        click(signUp, R.id.sign_up_btn);
        assertEquals("Please fill in your first name, last name, e-mail and password", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.first_name_edit_text, "Cy");
        type(signUp, R.id.last_name_edit_text, "Park");
        click(signUp, R.id.sign_up_btn);
        // The error text is FirebaseAuth's message for an address already registered.
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());

        type(signUp, R.id.password_edit_text, "");
        // Log-in needs only the e-mail and password, and here the password is empty.
        click(signUp, R.id.login_btn);
        assertEquals("Please fill in your e-mail and password", ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.password_edit_text, "wrong");
        click(signUp, R.id.login_btn);
        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        // The failed log-in left nobody signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        type(signUp, R.id.password_edit_text, "secret1");
        click(signUp, R.id.login_btn);
        run.nextIntent(MainActivity.class);
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), UserManager.getInstance().getUserId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn
    public void logOutSignsOutAndTheAppStartsAgainAtSignUp() throws Exception {
        run.signedIn("dee@example.com", true);
        MainActivity main = run.start(MainActivity.class);
        // For a verified account the poppers button opens My poppers directly.
        click(main, R.id.poppers_btn);
        run.nextIntent(MyPoppersActivity.class);
        click(main, R.id.menu_btn);
        click(main, R.id.logout_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LogoutDialog);
        // Each dialog button must fit its text on a single line, which needs the native graphics
        // mode set on this test.
        for (int button : new int[]{R.id.cancel_btn, R.id.ok_btn}) {
            assertEquals(1, ((TextView) dialog.findViewById(button)).getLineCount());
        }
        dialog.findViewById(R.id.ok_btn).performClick();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After log-out the user id is the empty string, not null.
        assertEquals("", UserManager.getInstance().getUserId());
        Intent restart = run.nextIntent(SplashActivity.class);
        // The restart clears the task, so no earlier screen stays under the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The splash is built from the restart intent and, with nobody signed in, moves on to
        // sign-up.
        run.controller(SplashActivity.class, restart);
        run.next(SignUpActivity.class);

        // the next account has not verified its e-mail: My poppers asks it to
        run.signedIn("eli@example.com", false);
        // The next account is signed in without a verified e-mail, and its poppers tap shows a
        // verification dialog instead of opening My poppers.
        MainActivity next = run.start(MainActivity.class);
        click(next, R.id.poppers_btn);
        await(() -> ShadowDialog.getLatestDialog() instanceof EmailVerificationDialog);
    }
}
