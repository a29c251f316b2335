// Stand-in for Firebase Authentication's UserInfo (com.google.firebase.auth): one sign-in provider.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
