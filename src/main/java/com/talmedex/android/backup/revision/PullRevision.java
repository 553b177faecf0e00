/*
 * Pairs a remote FileNode with an optional name to rename it to; the base Revision takes its
 * revision number and path from the node's revision and localName.
 */
package com.talmedex.android.backup.revision;

import com.talmedex.android.backup.remotefilesystem.FileNode;

public final class PullRevision extends Revision {

    public FileNode fileNode;
    /**
     * Stays null when the one-argument constructor is used.
     */
    public String renameTo;

    public PullRevision(final FileNode fileNode) {
        super(fileNode.revision, fileNode.localName);
        this.fileNode = fileNode;
    }

    public PullRevision(final FileNode fileNode, final String renameTo) {
        super(fileNode.revision, fileNode.localName);
        this.fileNode = fileNode;
        this.renameTo = renameTo;
    }

    @Override
    public String toString() {
        return "PullRevision{" +
                "fileNode=" + fileNode +
                "renameTo=" + this.renameTo +
                '}';
    }
}
