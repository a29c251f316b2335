// Stand-in for Firebase Instance ID (com.google.firebase.iid): one random token per installation,
// kept in the app's storage.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences storage = FirebaseApp.getInstance().getStorage("iid");
        String token = storage.getString("token", null);
        // Never null here; the real getToken may give null until a token is ready.
        if (token == null) {
            token = UUID.randomUUID().toString();
            storage.edit().putString("token", token).apply();
        }
        return token;
    }
}
