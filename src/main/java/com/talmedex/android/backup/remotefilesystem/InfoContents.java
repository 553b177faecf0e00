/*
 * Holds the contents read for one item: raw thumbnail bytes, empty by default, plus description,
 * game type (-1 when unset), size on disk, tree node and sharing record.
 */
package com.talmedex.android.backup.remotefilesystem;

import com.talmedex.android.backup.database.SharedItem;

public class InfoContents {
    public byte[] thumbnail = new byte[0];
    public String description;
    public int gameType = -1;
    public long sizeOnDisk;
    public VNode node;
    public SharedItem sharedItem;
}
