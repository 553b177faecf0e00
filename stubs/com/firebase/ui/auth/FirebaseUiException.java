package com.firebase.ui.auth;

/** Stand-in for FirebaseUI's sign-in error: a message with an error code. */
public class FirebaseUiException extends Exception {
    public FirebaseUiException(int errorCode) {
        this(errorCode, "Sign-in error " + errorCode);
    }

    public FirebaseUiException(int errorCode, String message) {
        // The stub adds the error code to the message text and stores no separate code, unlike
        // FirebaseUI, whose message stays as given and whose code is read with getErrorCode.
        super(message + " (code " + errorCode + ")");
    }

    public FirebaseUiException(int errorCode, Throwable cause) {
        this(errorCode, String.valueOf(cause), cause);
    }

    public FirebaseUiException(int errorCode, String message, Throwable cause) {
        super(message + " (code " + errorCode + ")", cause);
    }
}
