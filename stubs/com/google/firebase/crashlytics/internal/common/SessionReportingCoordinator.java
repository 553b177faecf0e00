package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.Task;

/** Stand-in for Crashlytics' session report coordinator. */
public class SessionReportingCoordinator {
    /** Whether a report's send task went through. */
    public static boolean a(SessionReportingCoordinator coordinator, Task<?> send) {
        return send.isSuccessful();
    }
}
