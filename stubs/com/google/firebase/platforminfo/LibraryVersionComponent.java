package com.google.firebase.platforminfo;

/** Stand-in for firebase-common's version report entry: a fact read from a context. */
public class LibraryVersionComponent {
    public interface VersionExtractor<T> {
        String extract(T context);
    }
}
