package com.talmedex.android.backup.tasks;

import android.util.Log;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.google.api.services.drive.model.File;

import app.backup.db.ItemDao;

import backup.callbacks.BackupTask;

/**
 * Deletes a world's backup from Drive: every revision, content and info file, stored in the
 * world's device folder. A world of this device also leaves the backup set, so the next run does
 * not upload it again.
 */
public class DeleteBackupItemCallable extends BackupTask<Void> {
    public static final String TAG = "BackupLog" + "::" + DeleteBackupItemCallable.class.getSimpleName();

    public final FileNode node;

    public DeleteBackupItemCallable(BackupContext context, FileNode node) {
        super(context, null);
        this.node = node;
    }

    @Override
    public Void call() throws Exception {
        deleteRemoteFiles();
        return null;
    }

    public void deleteRemoteFiles() throws Exception {
        // "mcpe-backup-v1/<device>/World---12---3---content" gives "mcpe-backup-v1/<device>/World---",
        // the prefix of all the world's revisions in that folder.
        String storageName = node.storageName;
        String prefix = storageName.substring(0, storageName.lastIndexOf('/') + 1) + node.localName + FileNode.propertySeparator;
        for (File file : driveClient.searchFiles(prefix)) {
            if (file.getName().startsWith(prefix)) {
                Log.d(TAG, "Deleting " + file.getName());
                driveClient.deleteFiles(file.getId());
            }
        }

        if (!context.isForeignNode(node)) {
            ItemDao dao = context.getSettings();
            BackupItem item = dao.findByBackupUidAndPath(context.getVersion(), node.localName);
            if (item != null) {
                item.status = 0;
                dao.update(item);
            }
        }
    }
}
