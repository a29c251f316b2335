// Stand-in for Firebase Authentication's GetTokenResult (com.google.firebase.auth).
package com.google.firebase.auth;

public final class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
