package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's web sign-in provider: its provider id. */
public class OAuthProvider {
    private final String providerId;

    OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }
}
