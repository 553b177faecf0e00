/*
 * Links a local BackupItem with a remote FileNode and marks whether pushing adds or updates it.
 * Unlike the node-based kinds, the base revision number and path are read from the BackupItem, so
 * a null backupItem makes the constructor throw, while fileNode is only stored.
 */
package com.talmedex.android.backup.revision;

import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;

public final class PushRevision extends Revision {

    public FileNode fileNode;
    public BackupItem backupItem;
    public PushAction action;

    public PushRevision(final FileNode fileNode,
                        final BackupItem backupItem,
                        final PushAction action) {
        super(backupItem.revision, backupItem.filePath);
        this.fileNode = fileNode;
        this.backupItem = backupItem;
        this.action = action;
    }

    public final BackupItem getBackupItem() {
        return this.backupItem;
    }

    public final FileNode getFileNode() {
        return this.fileNode;
    }

    public final PushAction getAction() {
        return this.action;
    }

    @Override
    public String toString() {
        // fileNode is left out of this text.
        return "PushRevision{" +
                "backupItem=" + this.backupItem +
                ", action=" + this.action +
                '}';
    }

    public enum PushAction {
        PUSH_ADD, PUSH_UPDATE
    }
}
