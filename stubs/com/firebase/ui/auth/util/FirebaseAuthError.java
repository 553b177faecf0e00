package com.firebase.ui.auth.util;

import com.google.firebase.auth.FirebaseAuthException;

/** Stand-in for FirebaseUI's table of Firebase Authentication error codes. */
public enum FirebaseAuthError {
    ERROR_INVALID_CREDENTIAL,
    ERROR_CREDENTIAL_ALREADY_IN_USE,
    ERROR_WEB_CONTEXT_CANCELED,
    ERROR_UNKNOWN;

    /** The error an exception's code names; ERROR_UNKNOWN for any other code. */
    public static FirebaseAuthError a(FirebaseAuthException e) {
        for (FirebaseAuthError error : values()) {
            if (error.name().equals(e.getErrorCode())) {
                return error;
            }
        }
        return ERROR_UNKNOWN;
    }
}
