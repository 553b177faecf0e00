/*
 * Serializable snapshot of a Drive file model that keeps only its name, id, byte size and creation
 * time, so the Drive object itself need not be held or serialized.
 */
package com.talmedex.android.backup.remotefilesystem;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import java.io.Serializable;

public class BCFile implements Serializable {
    private String name;
    private String id;
    private long length;
    private DateTime createdTime;

    public BCFile(File file) {
        this.name = file.getName();
        this.id = file.getId();
        // Size is read only when the model carries a "size" key. Otherwise length stays 0.
        if (file.containsKey("size")) this.length = file.getSize();
        this.createdTime = file.getCreatedTime();
    }

    public long getCreatedTimeMillis() {
        // With no creation time, the current clock is returned, so repeated calls can differ.
        return (createdTime != null) ? createdTime.getValue() : System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }
}
