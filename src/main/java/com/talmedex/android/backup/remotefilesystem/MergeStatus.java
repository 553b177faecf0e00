/*
 * Lists the merge states an item can be in when local and remote copies are compared.
 */
package com.talmedex.android.backup.remotefilesystem;

public enum  MergeStatus {
    PushAdd,
    UpToDate,
    Conflict,
    Pull,
    Unknown,
    PushUpdate
}
