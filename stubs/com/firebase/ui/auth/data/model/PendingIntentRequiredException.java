package com.firebase.ui.auth.data.model;

import android.app.PendingIntent;

import com.firebase.ui.auth.FirebaseUiException;

/** Stand-in for FirebaseUI's error that asks the user to act through a pending intent. */
public class PendingIntentRequiredException extends FirebaseUiException {
    public PendingIntentRequiredException(PendingIntent pendingIntent, int requestCode) {
        super(0, "Needs user action, request " + requestCode);
    }
}
