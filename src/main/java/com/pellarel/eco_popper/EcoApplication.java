package com.pellarel.eco_popper;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.mapbox.mapboxsdk.Mapbox;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * The app's Application: keeps the context that the framework reaches statically and sets up the
 * libraries used that way (Prefs, Firebase, Mapbox).
 */
public class EcoApplication extends Application {

    private static final String TAG = "EcoApplication";

    private static Context context;

    /**
     * Started screens, counted by BaseActivity; 0 means the app is in the background.
     */
    public static int runningActivities = 0;

    /**
     * Null until onCreate has run, so code called before the Application is created gets no
     * context.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library setup below, so anything reached from those calls can already use
        // getContext().
        context = getApplicationContext();

        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        FirebaseApp.initializeApp(this);
        // Mapbox needs its access token before any map view is created, so this runs at app start
        // rather than in a screen.
        Mapbox.getInstance(this, UserManager.getInstance().getMapBoxKey());
        Log.d(TAG, "onCreate");
    }
}
