/*
 * Serializable record describing one tracked backup file: where it lives, its backup state, and
 * the revision and change hash of its last stored copy.
 */
package com.talmedex.android.backup.database;

import java.io.Serializable;
import java.util.Date;

public class BackupItem implements Serializable {
    public int uid;
    
    /**
     * toString prints 0 as "Untracked" and any other value as "Added".
     */
    public int status;
    
    public String filePath;
    
    /**
     * Epoch milliseconds, since toString turns it into a Date.
     */
    public long lastBackupTimestamp;
    
    @Deprecated
    public String fileNodeId;

    public long backupUid;

    public boolean backed;

    public int revision;

    public int verified;
    
    public String originalFilePath;

    public long changeHash;

    @Override
    public String toString() {
        // Leaves out fileNodeId and backupUid.
        return "Backup{" +
                "uid=" + uid +
                ", status=" + (status == 0 ? "Untracked" : "Added") +
                ", filePath=" + filePath +
                ", lastBackupTimestamp='" + new Date(lastBackupTimestamp).toString() + '\'' +
                ", backed='" + backed + '\'' +
                ", revision='" + revision + '\'' +
                ", verified='" + verified + '\'' +
                ", originalFilePath='" + originalFilePath + '\'' +
                ", changeHash='" + changeHash + '\'' +
                '}';
    }
}
