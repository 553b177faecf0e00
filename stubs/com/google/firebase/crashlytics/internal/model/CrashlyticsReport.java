package com.google.firebase.crashlytics.internal.model;

/** Stand-in for Crashlytics' report: an exception and the user it happened to. */
public class CrashlyticsReport {
    public final String userId;
    public final Throwable exception;

    public CrashlyticsReport(String userId, Throwable exception) {
        this.userId = userId;
        this.exception = exception;
    }
}
