/*
 * Lists the merge states that an ItemProperties can record for an item.
 */
package com.talmedex.backup.base.remotefilesystem;

public enum MergeStatus {
    PushAdd,
    UpToDate,
    Conflict,
    Pull,
    Unknown,
    PushUpdate
}
