// Stand-in for Firebase Authentication's user (com.google.firebase.auth.FirebaseUser): an account of
// the FirebaseAuth stand-in, as it was when loaded; reload() reads it again from storage.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public final class FirebaseUser {

    /** The ID token is this prefix and the uid, so the backend stand-in can tell the user. */
    public static final String ID_TOKEN_PREFIX = "stand-in:";

    private static final UserInfo PASSWORD_PROVIDER = new UserInfo() {
        @Override
        public String getProviderId() {
            return "password";
        }
    };

    private final String uid;
    private final String email;
    private boolean emailVerified;

    FirebaseUser(String uid, String email, boolean emailVerified) {
        this.uid = uid;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(PASSWORD_PROVIDER);
    }

    public Task<Void> reload() {
        FirebaseUser stored = FirebaseAuth.load(email);
        if (stored == null) {
            return Task.forException(new Exception(FirebaseAuth.NO_USER));
        }
        emailVerified = stored.emailVerified;
        return Task.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        Log.d("FirebaseAuth", "stand-in: verification mail to " + email + "; FirebaseAuth.markEmailVerified follows its link");
        return Task.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored; the real token is a signed JWT, while this one never changes.
        return Task.forResult(new GetTokenResult(ID_TOKEN_PREFIX + uid));
    }
}
