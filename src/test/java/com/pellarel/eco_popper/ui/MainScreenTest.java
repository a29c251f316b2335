/*
 * Drives MainActivity as a user would, against a local backend started once for the class and, in
 * the lure tests, a device stub. Each test builds a fresh AppRun, which resets the app's static
 * state and grants permissions. It closes that run afterwards, ending its activities and the lure
 * connection before the next test. Most steps click a view and then await on the main looper,
 * because e-mail checks, connection status and uploads arrive there as callbacks. nextIntent then
 * confirms which screen the app asked to open.
 */
package com.pellarel.eco_popper.ui;

import static com.pellarel.eco_popper.ui.AppRun.await;
import static com.pellarel.eco_popper.ui.AppRun.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.ui.activities.LiveActivity;
import com.pellarel.eco_popper.ui.activities.MainActivity;
import com.pellarel.eco_popper.ui.activities.MyPoppersActivity;
import com.pellarel.eco_popper.ui.activities.MySessionsActivity;
import com.pellarel.eco_popper.ui.activities.VideoParamsActivity;
import com.pellarel.eco_popper.ui.activities.WhereToFishActivity;
import com.pellarel.eco_popper.ui.custom_views.TextSwitch3View;
import com.pellarel.eco_popper.ui.dialogs.DisconnectFromPopperDialog;
import com.pellarel.eco_popper.ui.dialogs.EmailVerificationDialog;
import com.pellarel.eco_popper.ui.dialogs.NewUserVideoDialog;
import com.pellarel.eco_popper.ui.dialogs.NoInternetDialog;
import com.pellarel.popperapilib.PopperDB;
import com.pellarel.TestBackend;
import com.pellarel.stubs.backend.BackendServer;
import com.pellarel.stubs.device.PopperDeviceStub;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its drawer and menu, connecting to the lure and the background upload. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String MAC = "02:50:4F:50:50:52"; // PopperDeviceStub.MAC as the app writes it
    /**
     * Shared by every test in the class; its events map is keyed by the uploaded file's name.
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
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void theDrawerGatesMyPoppersOnAVerifiedEmailAndHidesVideoParameters() throws Exception {
        run.signedIn("eve@example.com", false);
        MainActivity main = run.start(MainActivity.class);
        // A new user first sees the introduction video dialog, and pressing never stores that it
        // should not be shown again.
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video instanceof NewUserVideoDialog);
        video.findViewById(R.id.never_btn).performClick();
        assertFalse(UserManager.getInstance().shouldShowNewUserDialog());

        // With an unverified address, the poppers button shows the verification dialog instead of
        // opening the screen; the check answers asynchronously, hence the await.
        click(main, R.id.poppers_btn);
        await(() -> ShadowDialog.getLatestDialog() instanceof EmailVerificationDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // OK asks for a verification mail, and a toast confirms it; that toast also comes through
        // a callback.
        await(() -> "Verification email sent to eve@example.com".equals(ShadowToast.getTextOfLatestToast()));
        FirebaseAuth.markEmailVerified("eve@example.com");
        // Once the account is marked verified, the same button opens My Poppers.
        click(main, R.id.poppers_btn);
        run.nextIntent(MyPoppersActivity.class);

        // Five taps on the version number are the hidden way into the video parameters screen.
        for (int i = 0; i < 5; i++) {
            click(main, R.id.version_num);
        }
        run.nextIntent(VideoParamsActivity.class);
    }

    @Test
    public void theMenuGatesWhereToFishOnAVerifiedEmailAndInternetAndOpensMySessions() throws Exception {
        run.signedIn("fay@example.com", false);
        MainActivity main = run.start(MainActivity.class);
        // The e-mail check answers after the menu gave way to the connection screen: nothing follows.
        main.findViewById(R.id.where_to_fish_btn).performClick();
        main.findViewById(R.id.connect_device_btn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Back returns to the menu, and idling delivers the late answer; the next tap on the
        // button must still lead to the verification dialog as usual.
        main.onBackPressed();
        AppRun.idle(0);
        click(main, R.id.where_to_fish_btn);
        await(() -> ShadowDialog.getLatestDialog() instanceof EmailVerificationDialog);

        FirebaseAuth.markEmailVerified("fay@example.com");
        // The current network is kept so that it can be restored after the offline check.
        ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the no-internet dialog is already showing right after the click,
        // with no await needed.
        click(main, R.id.where_to_fish_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoInternetDialog);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back and the address verified, the button opens Where to Fish, and My
        // Sessions also opens from the menu.
        click(main, R.id.where_to_fish_btn);
        run.nextIntent(WhereToFishActivity.class);
        click(main, R.id.my_sessions_btn);
        run.nextIntent(MySessionsActivity.class);
    }

    @Test
    public void connectsToTheLureRegistersItOpensTheLiveViewAndShowsTheDisconnect() throws Exception {
        run.signedIn("gil@example.com", true);
        MainActivity main = run.start(MainActivity.class);
        PopperDeviceStub device = new PopperDeviceStub();
        try {
            ((TextSwitch3View) main.findViewById(R.id.length_selector)).getChildAt(2).performClick();
            assertEquals(5, Prefs.getInt(MainActivity.LENGTH, 2));

            // The stub is already listening, so connecting should reach the detected state; the
            // await covers the time the connection takes.
            click(main, R.id.connect_device_btn);
            await(() -> main.findViewById(R.id.device_detected_layout).getVisibility() == View.VISIBLE);
            run.app.sendBroadcast(new Intent(UserManager.POPPER_STATUS_CHANGED)); // a second one only redraws
            // After connecting, the lure is the current popper and has been added to the registry.
            assertEquals(MAC, UserManager.getInstance().getCurrentPopperMac());
            assertTrue(Popper.getMyPoppersFromDb().stream().anyMatch(p -> MAC.equals(p.getMacAddress())));
            // The connection schedules job 1, whose extras carry the lure's MAC.
            JobInfo job = ((JobScheduler) run.app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
            assertEquals(MAC, job.getExtras().getString("macAddress"));
            // Connecting opens the live view; once the main fragment is back, a further second of
            // looper time must start no other activity.
            run.nextIntent(LiveActivity.class);
            await(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT) != null);
            AppRun.idle(1000);
            assertNull(shadowOf(run.app).peekNextStartedActivity());
            // The clip length went to the lure's telemetry report.
            await(() -> report() != null && read(report()).contains("\"recTimeMinutes\":5"));

            // While a lure is connected, Where to Fish asks to disconnect first instead of
            // opening.
            click(main, R.id.where_to_fish_btn);
            assertTrue(ShadowDialog.getLatestDialog() instanceof DisconnectFromPopperDialog);

            // Stopping the stream makes the app see the lure as gone; await's limit covers how
            // long the app takes to notice.
            device.stopStreaming();
            await(() -> main.findViewById(R.id.popper_message_layout).getVisibility() == View.VISIBLE);
            assertEquals("Eco-Popper Disconnected", ((TextView) main.findViewById(R.id.connected_text)).getText().toString());
        } finally {
            // Closing in finally frees the stub even when an assertion fails, so the next test can
            // open its own.
            device.close();
        }
    }

    @Test
    public void aLureThatDoesNotAnswerShowsTheFailureViewUntilTryAgainConnects() throws Exception {
        // No stub is running yet, so the first attempt fails and shows the failure view with its X
        // icon.
        run.signedIn("hal@example.com", true);
        MainActivity main = run.start(MainActivity.class);
        click(main, R.id.connect_device_btn);
        await(() -> main.findViewById(R.id.device_failed_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.x_icon).getVisibility());

        // The stub starts only now, so it is try again that connects.
        PopperDeviceStub device = new PopperDeviceStub();
        try {
            click(main, R.id.try_again_btn);
            await(() -> main.findViewById(R.id.device_detected_layout).getVisibility() == View.VISIBLE);
            // Back from the live screen, go live again, back twice: the menu, no crash a second on.
            run.nextIntent(LiveActivity.class);
            click(main, R.id.go_live_btn);
            run.nextIntent(LiveActivity.class);
            main.onBackPressed();
            AppRun.idle(1000);
            // After the final back press, the main fragment must still be resumed a second later.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAGMENT).isResumed());
        } finally {
            device.close();
        }
    }

    @Test
    public void oneUploaderTakesTelemetryToTheBackendWhateverTheResumes() throws Exception {
        run.signedIn("ivy@example.com", true);
        // A report is written to the folder and in the JSON form the uploader reads, then
        // registered in PopperDB like a file the app wrote.
        File dir = new File(Environment.getExternalStorageDirectory(), "pellarel");
        dir.mkdirs();
        File report = new File(dir, "popper900.json");
        Files.write(report.toPath(), ("{\"meta\":{\"created\":1,\"type\":\"POPPER_DATA\",\"ver\":1},"
                + "\"popperDevice\":{\"firmwareVer\":\"4.2\",\"id\":\"02:50:4f:50:50:52\",\"mcuVer\":\"1.7\"},"
                + "\"data\": [{\"connected\":true,\"strike\":false,\"sensorTemp\":18250,\"voltage\":3900}]}")
                .getBytes(StandardCharsets.UTF_8));
        PopperDB db = new PopperDB(run.app);
        db.insertNewFile(report.getName());
        db.close();

        ActivityController<MainActivity> main = run.controller(MainActivity.class, new Intent(run.app, MainActivity.class));
        // setup resumes once and this line twice more, so onResume runs three times in all, and
        // the upload must still happen only once.
        main.pause().resume().pause().resume();
        // Done when the backend has an event under the file's name and the file is gone, so a sent
        // report is deleted.
        await(() -> backend.events.containsKey(report.getName()) && !report.exists());
        // Counts live threads with DataUploaderThread.run on their stack; exactly one means the
        // extra resumes started no further uploader.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().endsWith("DataUploaderThread") && f.getMethodName().equals("run"))).count());
    }

    /**
     * Returns the first popper*.json in the folder, or null when the folder is missing (listFiles
     * gives null) or empty, so it can be polled before the report exists.
     */
    private static File report() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "pellarel")
                .listFiles((dir, name) -> name.startsWith("popper") && name.endsWith(".json"));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * Wraps the checked read failure in an AssertionError so the call can sit inside an await
     * lambda.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
