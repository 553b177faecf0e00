/*
 * Reacts to the outcome of a BackupScheduler context request. On success it walks the remote file
 * nodes listed for this device and adds a backup to the scheduler for each node whose stored
 * settings status is 0, holding the scheduler's monitor around each add. Both callbacks end by
 * requiring the marker given at construction to be non-null.
 */
package com.talmedex.android.backup;

import com.talmedex.android.backup.remotefilesystem.FileNode;

import app.backup.db.ItemDao;

import backup.task.BackupResolution;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class BackupCallback implements BackupScheduler.ContextCallback {

    public final BackupScheduler backupSession;
    public final BackupScheduler.BackupMarker listener;

    public BackupCallback(BackupScheduler backupSession, BackupScheduler.BackupMarker listener) {
        this.backupSession = backupSession;
        this.listener = listener;
    }

    @Override
    public void onSuccess(final BackupResolution resolution) {
        ItemDao settingsDao = backupSession.getBackupContext().getSettings();
        long uid = backupSession.getBackupContext().getVersion();
        List<FileNode> nodes = resolution.remoteDirList.getFilesForThisDevice();
        Set<FileNode> updated = new HashSet();
        for(FileNode node : nodes) {
            // Only nodes whose settings row for this backup version and local name has status 0
            // are added; any other status skips the node.
            if(settingsDao.findByBackupUidAndPath(uid, node.localName).status != 0)
                continue;
            try {
                synchronized (backupSession) {
                    backupSession.addBackup(node, false, null, false);
                }
                updated.add(node);
            } catch (AddException e) {
                e.printStackTrace();
                // The first AddException stops the whole loop, so nodes after the failing one are
                // not added in this pass.
                break;
            }
        }

        Objects.requireNonNull(listener);
    }

    @Override
    public void onFailure(Exception e) {
        Objects.requireNonNull(listener);
    }
}
