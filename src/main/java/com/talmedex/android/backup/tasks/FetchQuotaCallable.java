/*
 * Asks Drive for the account's storage quota with one blocking request each time the callable
 * runs, so it belongs on a background executor rather than the main thread.
 */
package com.talmedex.android.backup.tasks;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.util.concurrent.Callable;

/**
 * Reads the user's Drive storage quota (limit and usage).
 */
public class FetchQuotaCallable implements Callable<About> {

    public final Drive drive;

    public FetchQuotaCallable(Drive drive) {
        this.drive = drive;
    }

    @Override
    public About call() throws Exception {
        // The fields mask asks only for storageQuota, so every other field of the returned About
        // stays null.
        return drive.about().get().setFields("storageQuota").execute();
    }
}
