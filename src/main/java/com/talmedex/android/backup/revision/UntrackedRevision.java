/*
 * Keeps the remote FileNode private and copies its revision and localName into the base Revision;
 * the node shows up only in toString.
 */
package com.talmedex.android.backup.revision;

import com.talmedex.android.backup.remotefilesystem.FileNode;

public final class UntrackedRevision extends Revision {

    private FileNode fileNode;

    public UntrackedRevision(final FileNode fileNode) {
        super(fileNode.revision, fileNode.localName);
        this.fileNode = fileNode;
    }

    @Override
    public String toString() {
        return "UntrackedRevision{" +
                "remoteFile=" + this.fileNode +
                '}';
    }
}
