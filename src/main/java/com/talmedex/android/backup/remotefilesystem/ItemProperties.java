/*
 * Collects what is shown for one item, such as a decoded thumbnail, description, game type, size,
 * tree node, merge status, backup and sharing records and last event.
 */
package com.talmedex.android.backup.remotefilesystem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.backup.db.EventTracker;

import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.database.SharedItem;

public class ItemProperties {
    public Bitmap thumbnail2;
    public String description;
    public int gameType = -1;
    public long sizeOnDisk;
    public VNode node;
    public MergeStatus mergeStatus;
    public SharedItem sharedItem;
    public BackupItem backupItem;
    public EventTracker.EventData lastEvent;

    public void setThumbnail(byte[] thumb) {
        // Null or empty bytes clear the thumbnail. Otherwise it is whatever BitmapFactory decodes,
        // which may itself be null for unreadable data.
        if (thumb == null || thumb.length <= 0) {
            this.thumbnail2 = null;
        } else {
            this.thumbnail2 = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        }
    }
}
