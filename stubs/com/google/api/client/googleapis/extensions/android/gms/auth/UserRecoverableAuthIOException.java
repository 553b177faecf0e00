package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Stand-in for google-api-client-android's error for a token that needs the user's consent: it
 * carries the intent that asks for it.
 */
public class UserRecoverableAuthIOException extends IOException {
    private final UserRecoverableAuthException cause;

    public UserRecoverableAuthIOException(UserRecoverableAuthException cause) {
        super(cause);
        this.cause = cause;
    }

    public final Intent getIntent() {
        return cause.getIntent();
    }
}
