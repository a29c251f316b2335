package com.pellarel.eco_popper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.pellarel.eco_popper.framework.db.sessions.DbOpenHelper;
import com.pellarel.eco_popper.framework.managers.UserManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as a user runs it, for the screen tests: a new process's state, the permissions granted,
 * the lure's Wi-Fi (gateway 127.0.0.1), each activity the app starts brought to the front.
 */
class AppRun {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    AppRun() throws Exception {
        // UserManager and the database helper are static; a new process starts without them.
        Field userManager = UserManager.class.getDeclaredField("instance");
        userManager.setAccessible(true);
        // The field is static, so the target is null. Clearing it makes the next getInstance build
        // a new manager.
        userManager.set(null, null);
        DbOpenHelper.instance = null;
        // Granted up front, so no screen stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0500007F; // 127.0.0.5, first octet in the lowest byte
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // Mounted so the app can write its report files to external storage, where the screen
        // tests read them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A Firebase account with this e-mail, signed in and known to the app, as after sign-up. */
    void signedIn(String email, boolean verified) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        if (verified) {
            // The account stays unverified until it is marked.
            FirebaseAuth.markEmailVerified(email);
        }
        // This needs the account created above to be the current user.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        UserManager.getInstance().setUserId(uid);
        UserManager.getInstance().setFireBaseToken("stand-in:" + uid);
    }

    /** Starts the activity of the intent and brings it to the front. */
    <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // Runs create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so close() can end it.
        started.add(controller);
        // Runs what the activity posted while starting.
        idle(0);
        return controller;
    }

    <T extends Activity> T start(Class<T> type) {
        return controller(type, new Intent(app, type)).get();
    }

    /** The app as the launcher starts it: its MAIN/LAUNCHER activity. */
    Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent names the class only as a string, so it is loaded here to build the
        // activity.
        return controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
    }

    /** The next activity the app starts, of this class, brought to the front. */
    <T extends Activity> T next(Class<T> type) throws InterruptedException {
        return controller(type, nextIntent(type)).get();
    }

    /** The intent of the next activity the app starts, of this class. */
    Intent nextIntent(Class<? extends Activity> type) throws InterruptedException {
        // Starts may come from callbacks on the main looper, so this waits until one is recorded.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // This takes the start off the list, so each call consumes one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Ends the activities still running, as the system does with the process. */
    void close() {
        // Newest first, as a back stack unwinds.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            // Activities the test already finished are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The process ends, and with it the lure's connection and the ports it holds.
        UserManager.getInstance().getPopperManager().stop();
        UserManager.getInstance().getPopperManager().destroy();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, where the app's callbacks arrive, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000; // a lure that stops is seen after 25 to 30 s
        // Both clocks move: idle runs the looper's posted work, and the sleep gives background
        // threads real time.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            Thread.sleep(50);
        }
    }

    static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
        idle(0);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
