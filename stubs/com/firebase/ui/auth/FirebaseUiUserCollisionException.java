package com.firebase.ui.auth;

import com.google.firebase.auth.AuthCredential;

/** Stand-in for FirebaseUI's error for an account already signed in with another provider. */
public class FirebaseUiUserCollisionException extends Exception {
    public FirebaseUiUserCollisionException(int errorCode, String message, String providerId, String email, AuthCredential credential) {
        super(message + " (code " + errorCode + ", " + email + " with " + providerId + ")");
    }
}
