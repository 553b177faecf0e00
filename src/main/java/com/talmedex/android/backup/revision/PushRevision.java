package com.talmedex.android.backup.revision;

import com.talmedex.backup.base.database.data.BackupData;
import com.talmedex.backup.base.remotefilesystem.FileNode;

/**
 * Takes its revision number and path from the backup data, not from the file node. The constructor
 * never reads fileNode, so a null node is accepted here, but a null backupItem throws.
 */
public final class PushRevision extends Revision {

    private FileNode fileNode;
    private BackupData backupItem;
    private PushAction action;

    public PushRevision(final FileNode fileNode,
                        final BackupData backupItem,
                        final PushAction action) {
        super(backupItem.revision, backupItem.path);
        this.fileNode = fileNode;
        this.backupItem = backupItem;
        this.action = action;
    }

    public final BackupData getBackupItem() {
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
        return "PushRevision{" +
                "backupItem=" + this.backupItem +
                ", action=" + this.action +
                '}';
    }

    /**
     * Only these two actions exist, so code branching on getAction must cover both.
     */
    public enum PushAction {
        PUSH_ADD, PUSH_UPDATE
    }
}
