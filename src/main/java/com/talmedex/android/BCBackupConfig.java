/*
 * Gives the backup engine its Minecraft-specific rules. A folder entry counts as a world only if
 * it holds level.dat. The worlds folder is found from the flavor path, and on API 30+ the resolved
 * storage is shared through a weak cache kept on BCFilesystem and keyed by that path. Each world's
 * name, game type and size are read from its level data as NBT, with levelname.txt or the folder
 * path as fallbacks. Reading errors become a placeholder description or an empty thumbnail.
 */
package com.talmedex.android;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;

import app.storage.StorageLocations;

import editor.MetadataWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NbtMap;

@Keep
public class BCBackupConfig extends BackupConfig {
    private static final String LEVEL_NAME_FILE = "levelname.txt";
    private static final String WORK_ICON_FILE = "world_icon.jpeg";
    private StorageLocation mStorage;
    private final BCFilesystem.Flavor mFlavor;

    /**
     * Opens the world's level entry through MetadataWriter and reads its root tag, closing the
     * stream in finally even if readTag throws. A root that is not a compound makes the cast
     * throw, and getItemDescription catches that.
     */
    private MetadataWriter.ItemDescription readLevelName_viaDatabase(String file) throws Exception {
        MetadataWriter minecraftEditor = getMinecraftEditor();
        NBTInputStream levelStream = minecraftEditor.read(MetadataWriter.keyOf(file)).stream;
        NbtMap levelRoot;
        try {
            levelRoot = (NbtMap) levelStream.readTag();
        } finally {
            levelStream.close();
        }

        Object ln = levelRoot.get("LevelName");
        // A missing or non-string LevelName becomes the empty string.
        String levelName = ln instanceof String ? (String) ln : "";
        if (levelName != null) {
            File folder = new File(file);
            // Records the name under the folder's last path segment, e.g. "/x/minecraftWorlds/abc"
            // is stored as "abc".
            MetadataWriter.levelNames.put(folder.getName(), levelName);
        }

        Object gt_res = levelRoot.get("GameType");
        // A missing or non-Integer GameType gives -1, and a missing or non-Long SizeOnDisk gives
        // 0.
        int gameType = gt_res instanceof Integer ? (Integer) gt_res : -1;
        Object sod_res = levelRoot.get("SizeOnDisk");
        long sizeOnDisk = sod_res instanceof Long ? (Long) sod_res : 0L;
        Log.d("MinecraftEditor", "sizeOnDisk: " + sizeOnDisk);

        MetadataWriter.ItemDescription description = new MetadataWriter.ItemDescription(levelName, gameType, sizeOnDisk);
        // try read from levelname.txt
        if (description.levelName == null || description.levelName.equals(file)) {
            description.levelName = readLevelName_viaLevelFile(file);
        }

        return description;
    }

    /**
     * Used as the FilenameFilter for listing backups: the directory is the parent and name is the
     * entry, so a world must contain name/level.dat.
     */
    public static boolean isWorldFolder(File folder, String name) {
        return hasLevelDat(folder, name);
    }

    @Override
    public File getLocalBackupFolder() {
        Context context = getContext();

        BCFilesystem.Flavor current = mFlavor;
        StorageLocation storage = null;
        File worldsFolder = null;
        if (current != null) {
            if (Build.VERSION.SDK_INT >= 30) {
                // The lock keeps the cached path and the reference consistent with each other
                // across threads.
                synchronized (BCFilesystem.class) {
                    if (BCFilesystem.storageCache != null && current.path.equals(BCFilesystem.storageCachePath)) {
                        // get() gives null once the storage has been collected, which leads to the
                        // re-resolve below.
                        storage = BCFilesystem.storageCache.get();
                    }
                }

                if (storage == null) {
                    storage = StorageLocations.resolve(context, current.path);

                    synchronized (BCFilesystem.class) {
                        BCFilesystem.storageCachePath = current.path;
                        BCFilesystem.storageCache = new WeakReference<>(storage);
                    }
                }

                File storageRoot = storage.getRoot();
                worldsFolder = new File(storageRoot, "minecraftWorlds");
            } else {
                // Look for the worlds folder under the external storage root
                String relativePath = current.path + "/" + "minecraftWorlds";
                // Only candidates whose path contains the app-files suffix are used; others, and
                // null ones, are skipped.
                File[] candidates = {context.getExternalFilesDir(null), Environment.getExternalStorageDirectory()};
                for (File candidate : candidates) {
                    if (candidate == null) {
                        continue;
                    }
                    String appFilesSuffix = String.format("/Android/data/%s/files", context.getPackageName());
                    String absolutePath = candidate.getAbsolutePath();
                    if (absolutePath.contains(appFilesSuffix)) {
                        String externalRoot = absolutePath.replace(appFilesSuffix, "");
                        File folder = new File(externalRoot + "/" + relativePath);
                        // If the folder is missing and mkdirs fails, neither branch returns and
                        // the next candidate is tried.
                        if (!folder.exists() && folder.mkdirs()) {
                            return new File(folder.getAbsolutePath());
                        }
                        if (folder.exists()) {
                            return folder;
                        }
                    }
                }
            }
        }
        return worldsFolder;
    }


    /**
     * Builds a new MetadataWriter over the current storage on every call.
     */
    public MetadataWriter getMinecraftEditor() {
        return new MetadataWriter(getStorage());
    }

    private static boolean hasLevelDat(@NonNull File worldFolder, @NonNull String name) {
        return new File(worldFolder.getAbsolutePath() + "/" + name + "/level.dat").exists();
    }

    /**
     * Reads the whole file through the storage layer into memory in 2 KB chunks.
     */
    private byte[] readInputStream(File file) throws Exception {
        InputStream is = getStorage().open(file);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int nRead;
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        is.close();

        buffer.flush();

        return buffer.toByteArray();
    }

    private MetadataWriter.ItemDescription readLevelName(String file) throws Exception {
        return readLevelName_viaDatabase(file);
    }

    private String readLevelName_viaLevelFile(String file) throws Exception {
        String levelName;
        // levelname.txt is decoded with the default charset. If the file is absent, the full world
        // path itself becomes the name.
        File levelNameFile = new File(file, LEVEL_NAME_FILE);
        if (levelNameFile.exists()) {
            byte[] data = readInputStream(levelNameFile);
            levelName = new String(data);
        } else {
            levelName = file;
        }
        return levelName;
    }

    /**
     * Returns an empty array when the world has no icon file.
     */
    private byte[] readWorldIconData(String file) throws Exception {
        byte[] data;
        File iconData = new File(file, WORK_ICON_FILE);
        if (iconData.exists()) {
            data = readInputStream(iconData);
        } else {
            data = new byte[0];
        }
        return data;
    }

    @Keep
    public BCBackupConfig(@NonNull Context context) {
        super(context);
        // The flavor comes from the current selection, and it may be null.
        mFlavor = BCFilesystem.getSelectedFlavor(context);
    }

    @Keep
    public BCBackupConfig(@NonNull Context context, BCFilesystem.Flavor flavor) {
        super(context);
        mFlavor = flavor;
    }

    @Override
    public String getDeviceIdentifier() {
        // Supplies the second half of BackupContext.getDeviceId.
        return mFlavor.deviceIdentifier;
    }

    @Override
    public FilenameFilter getFilesFilter() {
        return BCBackupConfig::isWorldFolder;
    }

    public BCFilesystem.Flavor getFlavor() {
        return mFlavor;
    }

    @Override
    public String getGoogleDriveBackupFolderName() {
        return "BackupChest";
    }

    @Override
    public MetadataWriter.ItemDescription getItemDescription(String baseFolder, String localName) {
        File folderFile = new File(baseFolder, localName);

        MetadataWriter.ItemDescription description;
        try {
            // Any exception, such as a folder without a readable level entry, falls into the
            // placeholder below, with game type -1 and size 0.
            description = readLevelName(folderFile.getAbsolutePath());
        } catch (Exception ex) {
            // That world might not be a minecraft world, we need to preserve the levelName anyway
            description = new MetadataWriter.ItemDescription(localName, -1, 0L);
        }

        return description;
    }

    @Override
    public byte[] getItemThumbnail(String baseFolder, String localName) {
        byte[] data = new byte[0];

        File folderFile = new File(baseFolder, localName);
        try {
            data = readWorldIconData(folderFile.getAbsolutePath());
        } catch (Exception ex) {
            // The error is only logged; the caller gets an empty array.
            ex.printStackTrace();
        }

        return data;
    }

    @Override
    public StorageLocation getStorage() {
        // Resolved once for each config instance and kept; this does not go through the shared
        // cache used in getLocalBackupFolder.
        if (mStorage == null) {
            mStorage = StorageLocations.resolve(getContext(), mFlavor.path);
        }

        return mStorage;
    }

    @Override
    public String getThisDeviceName() {
        // Joined with "---" and then joined again with the device identifier, so the device id has
        // three "---"-separated parts.
        return Build.MANUFACTURER + "---" + Build.MODEL;
    }

    @Override
    public String getVirtualRemoteRootFolder() {
        // BackupContext.buildRemotePath puts this folder at the start of every remote path.
        return "mcpe-backup-v1";
    }
}
