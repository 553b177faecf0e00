/*
 * Abstract contract that a BackupContext queries for app-specific details: the local folder and
 * file filter, storage access, item descriptions and thumbnails, device naming and remote folder
 * names. It holds only the Context given at construction.
 */
package com.talmedex.android.backup;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.talmedex.android.storage.StorageLocation;

import java.io.File;
import java.io.FilenameFilter;

@Keep
public abstract class BackupConfig {
    private Context mContext;

    public BackupConfig(@NonNull Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public abstract String getDeviceIdentifier();

    public abstract FilenameFilter getFilesFilter();

    public abstract String getGoogleDriveBackupFolderName();

    /**
     * Declared as Object, but BackupContext.readDescription casts the result to
     * MetadataWriter.ItemDescription.
     */
    public abstract Object getItemDescription(String baseFolder, String localName);

    public abstract byte[] getItemThumbnail(String baseFolder, String localName);

    public abstract File getLocalBackupFolder();

    public abstract StorageLocation getStorage();

    public abstract String getThisDeviceName();

    public abstract String getVirtualRemoteRootFolder();
}
