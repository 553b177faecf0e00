/*
 * File-name filter with two shared instances. Kind 0 accepts only the entries that
 * BCBackupConfig.isWorldFolder approves, and any other kind defers to a crash-report persistence
 * check.
 */
package app.dispatch;

import com.talmedex.android.BCBackupConfig;
import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.io.FilenameFilter;

public final class SelectableFilenameFilter implements FilenameFilter
{
    public static final SelectableFilenameFilter backupFilter = new SelectableFilenameFilter(0);
    public static final SelectableFilenameFilter crashReportFilter = new SelectableFilenameFilter(1);

    /**
     * Selects the branch in accept; only 0 picks the world-folder test.
     */
    public final int kind;

    public SelectableFilenameFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File dir, String name) {
        switch (kind)
        {
            case 0:
                return BCBackupConfig.isWorldFolder(dir, name);
            default:
                return CrashlyticsReportPersistence.b(dir, name);
        }
    }
}
