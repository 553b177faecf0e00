/*
 * Names the two kinds of stored remote file, each with the description used as the last field of a
 * stored file name.
 */
package com.talmedex.android.backup.remotefilesystem;

public enum RemoteFileType {
    CONTENT("content"), INFO("info");

    private final String desc;

    RemoteFileType(String desc) {
        this.desc = desc;
    }

    /**
     * Exact, case-sensitive match on the description. Returns null for unknown text, which
     * FileNode then keeps as its type.
     */
    public static RemoteFileType fromDesc(String text) {
        for (RemoteFileType e: RemoteFileType.values()) {
            if (e.desc.equals(text)) return e;
        }
        return null;
    }

    public String getDesc() {
        return desc;
    }
}
