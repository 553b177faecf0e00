package com.firebase.ui.auth.data.model;

/** Stand-in for FirebaseUI's state of an operation. */
public enum State {
    SUCCESS, FAILURE, LOADING
}
