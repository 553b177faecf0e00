package com.google.firebase.inject;

/** Stand-in for firebase-common's value that may become available later, handed to a handler. */
public interface Deferred<T> {
    interface DeferredHandler<T> {
        void handle(Provider<T> provider);
    }
}
