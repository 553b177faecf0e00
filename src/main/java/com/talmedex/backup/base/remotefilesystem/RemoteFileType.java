/*
 * Names two remote file kinds, each carrying a fixed lowercase text that getDescription returns.
 */
package com.talmedex.backup.base.remotefilesystem;

public enum RemoteFileType {
    CONTENT("content"),
    INFO("info");
    private final String description;

    RemoteFileType(String description) {
        this.description = description;
    }

    public final String getDescription() {
        return this.description;
    }
}
