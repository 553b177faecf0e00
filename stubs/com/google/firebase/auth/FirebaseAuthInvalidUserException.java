package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's error for an account that is disabled or gone. */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
