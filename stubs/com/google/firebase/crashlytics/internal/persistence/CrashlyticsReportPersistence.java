package com.google.firebase.crashlytics.internal.persistence;

import java.io.File;

/** Stand-in for Crashlytics' report store: reports are files named {@code report_...}. */
public class CrashlyticsReportPersistence {
    /** Whether a file of a report folder holds a report. */
    public static boolean b(File dir, String name) {
        return name.startsWith("report_");
    }
}
