package com.google.firebase.crashlytics.internal.send;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.nio.charset.StandardCharsets;

/** Stand-in for Crashlytics' report sender; nothing is sent here, it only encodes a report. */
public class DataTransportCrashlyticsReportSender {
    /** The payload of a report: its user id and exception, one per line. */
    public static byte[] a(CrashlyticsReport report) {
        return (report.userId + "\n" + report.exception).getBytes(StandardCharsets.UTF_8);
    }
}
