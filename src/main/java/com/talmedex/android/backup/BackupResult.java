/*
 * Serializable holder for a Drive API file model and an integer revision.
 */
package com.talmedex.android.backup;

import com.google.api.services.drive.model.File;

import java.io.Serializable;

public class BackupResult implements Serializable {
    public int revision ;
    public File file = null;

    public BackupResult(File file, int revision) {
        this.revision = revision;
    }
}
