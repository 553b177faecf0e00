/*
 * Supplies the backup configuration for Minecraft worlds kept in a platform directory. Storage
 * handles are opened lazily from the platform and cached in fields, so every lookup, filter and
 * world editor works through the same getStorage() handle. Listed items are filtered to folders
 * holding level.dat, and entries with the removal prefix are deleted as a side effect of
 * filtering. World names and icons are read by first guessing the edition from a world's folder
 * names, then asking a cached per-edition editor. Any failure there falls back to a placeholder
 * value instead of throwing.
 */
package com.talmedex.backup.base;

import a8.g_2;

import androidx.annotation.Keep;

import com.talmedex.backup.base.filesystem.Flavor;
import com.talmedex.kmm.Platform;
import com.talmedex.kmm.config.AppMode;

import database.BackupDatabase;

import drive.Drive;

import editor.BedrockWorldEditor;
import editor.JavaWorldEditor;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;

import minecraft.MinecraftEdition;

import settings.PathMapper;

import storage.BackupKey;
import storage.BackupSettings;
import storage.ItemFilterBase;

import world.WorldEditor;
import world.WorldInfo;

import zip.ZipStorage;

@Keep
public final class BCBackupConfig extends BackupConfig {

    /**
     * Read only when the world editor reports a name equal to the world path, meaning no real name
     * was found.
     */
    private static final String LEVEL_NAME_FILE = "levelname.txt";

    private final Platform platform;
    public final Flavor flavor;
    private final String mAppName;
    private final String packageName;

    private boolean autoCreateFolder;

    private BackupSettings _storage;

    private BackupSettings mInternalStorage;

    private BackupSettings mInstallationStorage;

    private final String virtualRemoteRootFolder;

    /**
     * Matches the same removal prefix that getFilesFilter deletes, but only tests names and
     * deletes nothing.
     */
    private final ItemFilterBase toDeleteFilter;

    private WorldEditor _bedrockMinecraftEditor;
    private WorldEditor _javaMinecraftEditor;

    @Keep
    public BCBackupConfig(Platform platform, Flavor flavor, String mAppName, String packageName) {
        super();
        this.platform = platform;
        this.flavor = flavor;
        this.mAppName = mAppName;
        this.packageName = packageName;
        if (autoCreateFolder && !getStorage().exists(getLocalBackupFolder())) {
            getStorage().createFolder(getLocalBackupFolder());
        }
        virtualRemoteRootFolder = "mcpe-backup-v1";
        toDeleteFilter = new ToDeleteFilter();
    }

    public final String getPackageName() {
        return packageName;
    }

    public final Platform getPlatform() {
        return platform;
    }

    public final AppMode.Mode getAppMode() {
        return PathMapper.getAppMode();
    }

    public final boolean getAutoCreateFolder() {
        return autoCreateFolder;
    }

    public final void setAppMode(AppMode.Mode mode) {
        PathMapper.instance.putString("current_app_mode", mode.name());
    }

    public final ItemFilterBase getToDeleteFilter() {
        return toDeleteFilter;
    }

    @Override
    public BackupSettings getStorage() {
        // Opened on first use from flavor.path and reused afterwards, so the backup folder,
        // filters, editors and byte reads all share one handle.
        if (_storage == null) {
            _storage = platform.openDirectory(flavor.path);
        }
        return _storage;
    }

    @Override
    public BackupSettings getInternalStorage() {
        // Cached apart from mInstallationStorage, though both are filled from
        // platform.getRootDirectory() on their first call.
        if (mInternalStorage == null) {
            mInternalStorage = platform.getRootDirectory();
        }
        return mInternalStorage;
    }

    @Override
    public BackupSettings getInstallationStorage() {
        if (mInstallationStorage == null) {
            mInstallationStorage = platform.getRootDirectory();
        }
        return mInstallationStorage;
    }

    @Override
    public Drive getDrive() {
        // Not cached: each call asks the platform again with the package name.
        return platform.openFile(packageName);
    }

    @Override
    public String getDeviceIdentifier() {
        return flavor.deviceIdentifier;
    }

    @Override
    public BackupDatabase getDatabase() {
        // A session is created on the local backup folder on every call, not cached.
        return platform.createSession(getLocalBackupFolder());
    }

    @Override
    public ItemFilterBase getFilesFilter() {
        // Each call returns a new filter whose accept can delete storage entries, so running it
        // over a listing changes that listing.
        return new ItemFilterBase() {
            @Override
            public final boolean accept(BackupKey dir, String name) {
                // Entries marked for removal are deleted and skipped
                if (name.startsWith("_bc_rem_x")) {
                    BCBackupConfig.this.getStorage().delete(new BackupKey(dir, name));
                    return false;
                }

                // For dir path "worlds" and name "abc" the probe is "worlds/abc/level.dat"; the
                // item is accepted only if that file exists.
                BackupKey testKey = new BackupKey(dir.path + "/" + name + "/level.dat");

                return BCBackupConfig.this.getStorage().exists(testKey);
            }
        };
    }

    @Override
    public BackupKey getLocalBackupFolder() {
        // The folder sits directly under the storage root and is named by the flavor's edition
        // folderName.
        BackupKey backupFolder = getStorage().getRootKey();
        return new BackupKey(backupFolder, flavor.getEdition().folderName);
    }

    @Override
    public WorldInfo getItemDescription(String backupPath, String itemPath) {
        BackupKey key = new BackupKey(backupPath, itemPath);
        // Any exception from edition detection, the editor lookup or the level-name read is caught
        // here and becomes a placeholder WorldInfo that carries the item path and -1.
        try {
            return readWorldInfo(key.path, getMinecraftEdition(backupPath, itemPath));
        } catch (Exception e) {
            e.printStackTrace();
            return new WorldInfo(itemPath, -1, 0L);
        }
    }

    // A world holding more than two of the Java edition folders is taken as Java, otherwise Bedrock
    private final MinecraftEdition getMinecraftEdition(String backupPath, String itemPath) {
        BackupKey[] dirs = listItemContents(backupPath, itemPath);

        // Seven folder names count as Java markers.
        List javaNames = g_2.i(new String[]{"DIM-1", "DIM", "entities", "playerdata", "region", "advancements", "data"});
        int found = 0;
        for (BackupKey k : dirs) {
            if (javaNames.contains(k.getName())) {
                found++;
            }
            // Tested after every entry, so the scan stops at the third match: with region, data
            // and playerdata present it returns Java at the third. An empty listing or at most two
            // matches falls through to Bedrock.
            if (found > 2) {
                return MinecraftEdition.Java.INSTANCE;
            }
        }
        return MinecraftEdition.Bedrock.INSTANCE;
    }

    private final WorldInfo readLevelName_viaDatabase(String itemPath, MinecraftEdition edition) throws Exception {
        WorldEditor editor;
        // Picks the cached editor for the detected edition; an edition that is neither Bedrock nor
        // Java throws.
        if (edition instanceof MinecraftEdition.Bedrock) {
            editor = getBedrockMinecraftEditor();
        } else if (edition instanceof MinecraftEdition.Java) {
            editor = getJavaMinecraftEditor();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        WorldInfo item = editor.findWorld(itemPath);
        // A missing world raises an exception, which getItemDescription turns into its
        // placeholder.
        if (item == null) {
            throw new Exception("World info Not found");
        }

        // A name equal to the path means the editor had no better name, so levelname.txt is tried
        // instead.
        if (Objects.equals(item.name, itemPath)) {
            item.name = readLevelName_viaLevelFile(itemPath);
        }

        // The detected edition's id overwrites whatever id the editor returned.
        item.editionId = edition.id;
        return item;
    }

    private final String readLevelName_viaLevelFile(String itemPath) throws Exception {
        BackupKey key = new BackupKey(itemPath, LEVEL_NAME_FILE);
        if (!getStorage().exists(key)) {
            // With no levelname.txt the name stays equal to the path.
            return itemPath;
        }
        byte[] bytes = readInputStream(key);
        // File bytes are decoded as UTF-8; null bytes also fall back to the path.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : itemPath;
    }

    private final byte[] readInputStream(BackupKey key) throws Exception {
        return getStorage().readBytes(key);
    }

    private final WorldInfo readWorldInfo(String itemPath, MinecraftEdition edition) throws Exception {
        WorldInfo result = readLevelName_viaDatabase(itemPath, edition);
        return result;
    }

    private final WorldEditor getBedrockMinecraftEditor() {
        if (_bedrockMinecraftEditor == null) {
            BackupSettings storage = getStorage();
            MinecraftEdition edition = MinecraftEdition.Bedrock.INSTANCE;
            // Built once on first use over the shared storage handle and reused by later calls.
            _bedrockMinecraftEditor = edition instanceof MinecraftEdition.Java
                    ? new JavaWorldEditor(storage)
                    : edition instanceof MinecraftEdition.Bedrock
                            ? new BedrockWorldEditor(storage)
                            : new BedrockWorldEditor(storage);
        }
        return _bedrockMinecraftEditor;
    }

    private final WorldEditor getJavaMinecraftEditor() {
        if (_javaMinecraftEditor == null) {
            BackupSettings storage = getStorage();
            MinecraftEdition edition = MinecraftEdition.Java.INSTANCE;
            // Built once on first use over the shared storage handle and reused by later calls.
            _javaMinecraftEditor = edition instanceof MinecraftEdition.Java
                    ? new JavaWorldEditor(storage)
                    : edition instanceof MinecraftEdition.Bedrock
                            ? new BedrockWorldEditor(storage)
                            : new BedrockWorldEditor(storage);
        }
        return _javaMinecraftEditor;
    }

    @Override
    public byte[] getItemThumbnail(String backupPath, String itemPath) {
        BackupKey key = new BackupKey(backupPath, itemPath);
        try {
            // Detection and icon reading share the same error path: any exception yields an empty
            // array.
            return readWorldIconData(key.path, getMinecraftEdition(backupPath, itemPath));
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private final byte[] readWorldIconData(String itemPath, MinecraftEdition edition) throws Exception {
        // The icon file name comes from the detected edition, and a missing file yields an empty
        // array rather than an exception.
        BackupKey key = new BackupKey(itemPath, edition.iconFileName);
        if (!getStorage().exists(key)) {
            return new byte[0];
        }
        return readInputStream(key);
    }

    @Override
    public String getThisDeviceName() {
        return platform.getName();
    }

    @Override
    public BackupKey[] listItemContents(String backupPath, String itemPath) {
        BackupKey key = new BackupKey(backupPath, itemPath);
        // Lists direct children of backupPath/itemPath; getMinecraftEdition counts edition marker
        // names among these.
        return getStorage().listKeys(key);
    }

    @Override
    public ZipStorage getStorageZip() {
        return platform.getFileSystem();
    }

    @Override
    public String getVirtualRemoteRootFolder() {
        // Fixed at construction to "mcpe-backup-v1".
        return virtualRemoteRootFolder;
    }

    @Override
    public String getGoogleDriveBackupFolderName() {
        return "BackupChest";
    }
}
