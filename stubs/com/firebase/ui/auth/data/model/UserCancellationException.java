package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.FirebaseUiException;

/** Stand-in for FirebaseUI's error for a sign-in the user cancelled. */
public class UserCancellationException extends FirebaseUiException {
    public UserCancellationException() {
        super(0, "User cancelled the sign-in flow.");
    }
}
