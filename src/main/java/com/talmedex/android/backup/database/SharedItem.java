/*
 * Serializable record of one shared backup file, tying a backup uid and local path to its stored
 * file id and name, link, expiry days, description and revision, with creation and update times.
 */
package com.talmedex.android.backup.database;

import java.io.Serializable;

public class SharedItem implements Serializable {
    public long uid;

    public long backupUid;

    public String filePath;

    public String storageFileId;

    public long sharingTimestamp;

    public String link;

    public int expireDays;

    public String description;

    public String storageFilename;

    public int revision;

    public long createdAt;

    public long updatedAt;

    @Override
    public String toString() {
        // Leaves out uid and prints storageFileId under the label storage_file_id, so log output
        // does not match the field name.
        return "SharedItem{" +
                "backupUid=" + backupUid +
                ", filePath='" + filePath + '\'' +
                ", storage_file_id='" + storageFileId + '\'' +
                ", sharingTimestamp=" + sharingTimestamp +
                ", link='" + link + '\'' +
                ", expireDays=" + expireDays +
                ", description=" + description +
                ", storageFilename=" + storageFilename +
                ", revision=" + revision +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
