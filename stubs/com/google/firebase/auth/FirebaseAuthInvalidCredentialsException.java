package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's error for a credential that signs in no account. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
