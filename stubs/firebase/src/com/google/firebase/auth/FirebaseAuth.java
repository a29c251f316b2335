// Stand-in for Firebase Authentication (com.google.firebase.auth): e-mail and password accounts kept
// in the app's own storage, the signed-in user kept there across restarts. No mail is sent:
// markEmailVerified does what the link in the verification mail does.
package com.google.firebase.auth;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Accounts live in the app's own storage, keyed by the trimmed, lower-cased address, and each
 * returned Task is already finished when returned, whereas Firebase checks credentials on its
 * servers and completes tasks later.
 */
public final class FirebaseAuth {

    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final String CURRENT = "current_user";

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        String email = storage().getString(CURRENT, null);
        currentUser = email == null ? null : load(email);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Firebase rejects a badly formed address or a password shorter than six characters, but any
     * strings are accepted here, and failures are plain Exceptions rather than
     * FirebaseAuthException subclasses.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = key(email);
        if (storage().contains("uid:" + key)) {
            return Task.forException(new Exception("The email address is already in use by another account."));
        }
        storage().edit()
                .putString("uid:" + key, UUID.randomUUID().toString().replace("-", "").substring(0, 28))
                .putString("password:" + key, hash(password))
                .putBoolean("verified:" + key, false)
                .apply();
        return signIn(key);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = key(email);
        if (!storage().contains("uid:" + key)) {
            return Task.forException(new Exception(NO_USER));
        }
        if (!hash(password).equals(storage().getString("password:" + key, null))) {
            return Task.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return signIn(key);
    }

    public synchronized void signOut() {
        currentUser = null;
        storage().edit().remove(CURRENT).apply();
    }

    /**
     * Stand-in only: does what the link in the verification mail does for this address. A signed-in
     * user sees it after reload(). False when no account has the address.
     */
    public static boolean markEmailVerified(String email) {
        String key = key(email);
        if (!storage().contains("uid:" + key)) {
            return false;
        }
        storage().edit().putBoolean("verified:" + key, true).apply();
        return true;
    }

    /** The stored account of this address, or null. */
    static FirebaseUser load(String email) {
        String key = key(email);
        String uid = storage().getString("uid:" + key, null);
        return uid == null ? null : new FirebaseUser(uid, key, storage().getBoolean("verified:" + key, false));
    }

    private Task<AuthResult> signIn(String key) {
        currentUser = load(key);
        storage().edit().putString(CURRENT, key).apply();
        return Task.forResult(new AuthResult(currentUser));
    }

    private static SharedPreferences storage() {
        return FirebaseApp.getInstance().getStorage("auth");
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
