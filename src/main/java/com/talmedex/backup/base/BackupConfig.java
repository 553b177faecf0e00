/*
 * Abstract contract through which backup code reaches its storages, zip storage, database, drive,
 * device identity and per-item metadata. BCBackupConfig is the subclass shown, supplying each of
 * these from a platform. Items are addressed by a backup path plus an item path.
 */
package com.talmedex.backup.base;

import androidx.annotation.Keep;

import database.BackupDatabase;

import drive.Drive;

import storage.BackupKey;
import storage.BackupSettings;
import storage.ItemFilterBase;

import zip.ZipStorage;

@Keep
public abstract class BackupConfig {

    public abstract BackupDatabase getDatabase();

    public abstract String getDeviceIdentifier();

    public abstract Drive getDrive();

    public abstract ItemFilterBase getFilesFilter();

    public abstract BackupKey getLocalBackupFolder();

    /**
     * Typed as Object here; BCBackupConfig returns a WorldInfo.
     */
    public abstract Object getItemDescription(String backupPath, String itemPath);

    public abstract String getThisDeviceName();

    public abstract byte[] getItemThumbnail(String backupPath, String itemPath);

    public abstract BackupKey[] listItemContents(String backupPath, String itemPath);

    public abstract BackupSettings getStorage();

    public abstract ZipStorage getStorageZip();

    public abstract BackupSettings getInstallationStorage();

    public abstract BackupSettings getInternalStorage();

    public abstract String getGoogleDriveBackupFolderName();

    public abstract String getVirtualRemoteRootFolder();
}
