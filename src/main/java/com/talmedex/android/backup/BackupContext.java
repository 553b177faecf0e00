/*
 * Ties a BackupConfig to a Room database and storage. The constructor opens the database and the
 * backup DAO, and the other DAOs are fetched on first use and then cached. It does the local-side
 * backup steps: restoring a zip into the worlds folder, writing an NBT metadata file per item,
 * sizing a world from its db folder, building remote path strings, and listing backup candidates.
 * The local folder and storage are always read from the config at the time of each call.
 */
package com.talmedex.android.backup;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.backup.db.Backup;
import app.backup.db.BackupDao;
import app.backup.db.EventTracker;
import app.backup.db.ItemDao;
import app.backup.db.ItemPurchaseDao;
import app.backup.db.MergeDao;
import app.backup.db.QuotaDao;
import app.backup.db.SharedDao;

import com.talmedex.android.backup.database.BackupDatabase;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.RemoteFileType;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.storage.StorageLocation;
import com.google.api.client.http.FileContent;

import editor.MetadataWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nbtio.TagOutputStream;

import net.querz.nbt.tag.ByteArrayTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.StringTag;

public class BackupContext {
    public BackupDatabase database;

    public final Context context;
    public final BackupConfig config;

    public EventTracker versionDao;

    public final BackupDao backupDao;

    public ItemDao nodeDao;

    public SharedDao itemDao;

    public MergeDao fileDao;

    public QuotaDao quotaDao;

    public ItemPurchaseDao settingsDao;

    public long cachedVersion = -1L;

    @Keep
    public BackupContext(@NonNull Context context, @NonNull BackupConfig config) {
        this.context = context;
        this.config = config;
        // The field is still null here, so getDatabase builds the Room instance.
        database = getDatabase(context);
        backupDao = database.getBackupDao();
    }

    /**
     * Any existing folder is first moved to the first free side name. For example, fileName
     * "world1" with removeDot true tries "world1__bkp", then "world1__bkp1", and so on. An empty
     * folder is recreated and the zip entries are extracted into it. With removeDot false the
     * moved-aside copy is deleted after extraction, and with true it is kept. The method returns
     * targetFolder, not the world folder.
     */
    public File extractArchive(File archive, String fileName, File targetFolder, boolean removeDot) throws IOException {
        File folder = new File(targetFolder.getAbsolutePath(), fileName);
        String s = removeDot ? "_bkp" : "_bc_rem_x";

        int count = 0;
        File newName;
        while (true) {
            newName = new File(folder.getAbsolutePath() + "_" + s + (count != 0 ? ("" + count) : ""));
            if (!newName.exists()) {
                break;
            }
            count++;
        }

        if (folder.exists()) {
            String c = folder.getAbsolutePath();
            getStorage().move(folder, newName);
            folder = new File(c);
        }
        getStorage().createDirectory(folder);

        try (FileInputStream is = new FileInputStream(archive);
             ZipInputStream zipInputStream = new ZipInputStream(is)) {
            File base = new File(folder.getAbsolutePath());
            String basePath = base.getCanonicalPath();
            ArrayList<File> mCaches = new ArrayList<>();
            ZipEntry ze;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                // Need to create folders too.
                File target = new File(base, ze.getName());
                // Reject entries that would be written outside the target folder
                String targetPath = target.getCanonicalPath();
                // Compares canonical paths, so an entry such as "../x" or an absolute path ends up
                // outside and aborts the extraction.
                if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Entry outside target folder: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    if (!target.exists()) {
                        getStorage().createDirectory(target);
                    }
                    continue;
                }
                // Need to create parents for subdirectories
                if (!target.getParentFile().exists()) {
                    File createDirs = target.getParentFile();
                    getStorage().createDirectory(createDirs);
                }
                try (BufferedOutputStream outputStream = new BufferedOutputStream(getStorage().openOutputStream(target))) {

                    byte[] bufferS = new byte[8 * 1024];
                    int zipRead;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    while (-1 != (zipRead = zipInputStream.read(bufferS))) {
                        outputStream.write(bufferS, 0, zipRead);
                    }
                }
                mCaches.add(target);
            }
        }
        if (!removeDot) {
            getStorage().delete(new File(newName.getAbsolutePath()));
        }
        return new File(targetFolder.getAbsolutePath());
    }

    /**
     * Looks up the setup by the local folder's absolute path. If none exists, it stores a new one
     * with unlimited items (-1) and tag "initial".
     */
    public Backup getBackupSetup() {
        File basePath = getLocalFolder();
        Backup backup = backupDao.findByBasePath(basePath.getAbsolutePath());
        if (backup == null) {
            Log.d("BackupContext", " ----------------------------------------------------------------- ");
            Log.d("BackupContext", "   Creating a new backup setup for " + basePath.getAbsolutePath());
            Log.d("BackupContext", " ----------------------------------------------------------------- ");
            Log.d("BackupContext", "");

            backup = new Backup();
            backup.basePath = basePath.getAbsolutePath();
            backup.maxItems = -1;
            backup.tag = "initial";
            backupDao.upsert(backup);
        }
        return backup;
    }

    public final BackupDatabase getDatabase(@NonNull Context context) {
        if (database == null) {
            RoomDatabase.Builder<BackupDatabase> builder = Room.databaseBuilder(
                context.getApplicationContext(), BackupDatabase.class, "backup-database");
            // Clearing the tables at sign-out runs on the main thread; a schema change or a
            // downgrade rebuilds the file.
            builder.allowMainThreadQueries();
            builder.fallbackToDestructiveMigration();
            builder.fallbackToDestructiveMigrationOnDowngrade();
            database = builder.build();
        }
        return database;
    }

    /**
     * Packs the item's level name and thumbnail bytes into a compound. It writes this to the cache
     * directory under metadataName, whose subfolders are created first.
     */
    public FileContent createMetadataFile(String localName, String metadataName) throws Exception {
        CompoundTag nbt = new CompoundTag();
        MetadataWriter.ItemDescription description = readDescription(localName);
        nbt.put("description", new StringTag(description.levelName));
        byte[] thumbnail = readThumbnail(localName);
        nbt.put("thumbnail", new ByteArrayTag(thumbnail));
        File metadataFile = new File(context.getCacheDir(), metadataName);
        metadataFile.getParentFile().mkdirs();

        try (FileOutputStream fileOutputStream = new FileOutputStream(metadataFile)) {
            TagOutputStream dataOutStream = new TagOutputStream(fileOutputStream);
            // Writes the NBT compound type id and an empty root name before the compound's body.
            dataOutStream.writeByte(10);
            dataOutStream.writeUTF("");
            dataOutStream.writeTag(nbt, 512);
        }

        File file = new File(metadataFile.getAbsolutePath());
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
        }
        return new FileContent("application/gzip", file);
    }

    /**
     * Sums only the files directly inside world/db; for example, files of 1000, 2000 and 500 bytes
     * give 3500. It falls back to the node's stored length when the world, the db folder or the
     * listing is missing.
     */
    public long computeDataSize(FileNode fileNode) {
        File worldFolder = new File(getLocalFolder().getAbsolutePath(), fileNode.localName);
        if (!worldFolder.exists()) {
            return fileNode.length;
        }

        long totLen = 0;
        File dbFolder = new File(worldFolder + "/" + "db");
        if (!dbFolder.exists()) {
            return fileNode.length;
        }

        File[] files = getStorage().listFiles(dbFolder);
        if (files == null) {
            return fileNode.length;
        }

        for (File dbFile : files) {
            totLen += dbFile.length();
        }
        return totLen;
    }

    // used for content files and metadata files
    public String buildRemotePath(RemoteFileType remoteFileType, String filename, long version, long size) {
        String node;
        switch (remoteFileType) {
            case CONTENT: {
                node = "content";
                break;
            }
            case INFO: {
                node = "info";
                break;
            }
            default: {
                node = "";
            }
        }
        // For example, CONTENT, "abc", size 3500 and version 2 give
        // "mcpe-backup-v1/M---X---id/abc---3500---2---content". Other types end with an empty
        // suffix.
        return config.getVirtualRemoteRootFolder() + "/" + getDeviceId() + "/"
            + filename + "---" + size + "---" + version + "---" + node;
    }

    public String getDeviceId() {
        return config.getThisDeviceName() + "---" + config.getDeviceIdentifier();
    }

    public boolean isForeignNode(FileNode node) {
        // A node counts as foreign when its parent's name does not contain this device's id.
        return !node.parentNode.getName().contains(String.valueOf(getDeviceId()));
    }

    public static File newTempFile(Context context) {
        // The name is the current time in milliseconds; the file itself is not created.
        return new File(context.getCacheDir(), System.currentTimeMillis() + ".tmp");
    }

    public ItemDao getSettings() {
        if (nodeDao == null) {
            // Fetched once and cached in the field.
            nodeDao = getDatabase(context).getQuotaDao();
        }
        return nodeDao;
    }

    public long getVersion() {
        // -1 means not yet loaded. Loading can create the backup setup as a side effect.
        if (cachedVersion == -1L) {
            cachedVersion = getBackupSetup().uid;
        }
        return cachedVersion;
    }

    public MetadataWriter.ItemDescription readDescription(String file) {
        return (MetadataWriter.ItemDescription) config.getItemDescription(getLocalFolder().getAbsolutePath(), file);
    }

    public byte[] readThumbnail(String localName) {
        return config.getItemThumbnail(getLocalFolder().getAbsolutePath(), localName);
    }

    public SharedDao getItemDao() {
        if (itemDao == null) {
            itemDao = getDatabase(context).getSharedDao();
        }
        return itemDao;
    }

    public StorageLocation getStorage() {
        return config.getStorage();
    }

    public VNode createRootNode() {
        // Returns the device node rather than the "/" root.
        VNode root = new VNode(null, "/", true, 0L);
        root.isDirectory = true;
        VNode deviceNode = new VNode(root, getDeviceId(), true, 0L);
        return deviceNode;
    }

    public File getLocalFolder() {
        return config.getLocalBackupFolder();
    }

    public EventTracker getPendingDao() {
        if (versionDao == null) {
            versionDao = getDatabase(context).getHistoryDao();
        }
        return versionDao;
    }

    public File[] listBackupFiles() {
        File sourceFolder = getLocalFolder();
        // Returns null when the config has no local folder, for example when there is no flavor.
        if (sourceFolder != null) {
            return getStorage().listFiltered(sourceFolder, config.getFilesFilter());
        }
        return null;
    }
}
