// Stand-in for Firebase's app object (com.google.firebase.FirebaseApp): holds the application
// context whose storage the Firebase stand-ins use. The Application's onCreate calls initializeApp.
package com.google.firebase;

import android.content.Context;
import android.content.SharedPreferences;

public final class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Each call makes a new instance, where the real initializeApp returns the existing
        // default app.
        instance = new FirebaseApp(context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** Stand-in plumbing: the app's private storage of one stand-in service. */
    public SharedPreferences getStorage(String service) {
        return context.getSharedPreferences("firebase_stand_in_" + service, Context.MODE_PRIVATE);
    }
}
