package com.talmedex.android.backup.tasks;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Reads the stored items of the context's backup (its version), as the merge needs them.
 */
public class ListLocalItemsCallable implements Callable<Collection<BackupItem>> {

    public final BackupContext context;

    public ListLocalItemsCallable(BackupContext context) {
        this.context = context;
    }

    @Override
    public Collection<BackupItem> call() {
        return context.getSettings().findByBackupUid(context.getVersion());
    }
}
