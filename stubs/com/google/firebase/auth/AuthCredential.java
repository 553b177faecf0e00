package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication's credential of a provider: the account it signs in (its
 * email and display name).
 */
public class AuthCredential {
    final String email;
    final String displayName;

    public AuthCredential(String provider, String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }
}
