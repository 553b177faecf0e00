package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's error for a credential of another account. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private final AuthCredential updatedCredential;

    public FirebaseAuthUserCollisionException(String errorCode, String message, AuthCredential updatedCredential) {
        super(errorCode, message);
        this.updatedCredential = updatedCredential;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }

    /**
     * Here read from the credential, not from the server's error answer.
     */
    public String getEmail() {
        return updatedCredential.email;
    }
}
