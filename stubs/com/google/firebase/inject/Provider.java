package com.google.firebase.inject;

/** Stand-in for firebase-common's lazy value. */
public interface Provider<T> {
    T get();
}
