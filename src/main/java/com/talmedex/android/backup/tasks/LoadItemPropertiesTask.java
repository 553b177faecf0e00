/*
 * Builds an ItemProperties for one FileNode: the shared-item record, merge status, backup item and
 * last pending event come from the context's stores, and the description, thumbnail, game type and
 * size come from one of three sources. The first source is the in-memory BackupCache entry for the
 * node's id and revision, used only when the list cache was written within the last two minutes.
 * The second is local files, read when a backup item of the matching revision exists or the node
 * is stored locally. The third is the node's info file, downloaded from Drive and parsed as a
 * compound tag. Local and remote results are stored back in the cache, and the call throws when no
 * source is available.
 */
package com.talmedex.android.backup.tasks;

import android.preference.PreferenceManager;
import android.util.Log;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.BCFile;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.InfoContents;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
import com.google.api.services.drive.Drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.querz.nbt.tag.ByteArrayTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.StringTag;

import cache.BackupCache;
import app.backup.db.Merge;
import app.drive.transfer.DriveHelper;
import editor.MetadataWriter;
import nbt.TagInputStream;
import backup.callbacks.BackupTask;

public class LoadItemPropertiesTask extends BackupTask {

    public final FileNode node;

    /**
     * When true, a local backup item is used even if its revision differs from the node's
     * revision; it defaults to false, so a revision match is required.
     */
    public boolean allowAnyRevision;

    public LoadItemPropertiesTask(BackupContext context, FileNode node) {
        super(context, null);

        this.node = node;
    }

    @Override
    public Object call() throws Exception {
        BackupContext context = this.context;
        BackupCache cache = BackupCache.getInstance(context.context);
        ItemProperties properties = new ItemProperties();

        // check if item is shared
        String currentPlayerLocalName = node.localName;
        properties.sharedItem = context.getItemDao().findByBackupUidAndFilePath(context.getVersion(), currentPlayerLocalName);

        // check merge
        MergeStatus mergeStatus = MergeStatus.Unknown;
        if (context.fileDao == null) {
            // The DAO is created lazily and kept on the shared context, so later tasks reuse the
            // same instance.
            context.fileDao = context.getDatabase(context.context).getFileDao();
        }
        Merge merge = context.fileDao.findByFileNodeId(this.node.id);
        if (merge != null) {
            int status = merge.status;
            // The stored status is a MergeStatus ordinal; a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException and fails the whole call.
            mergeStatus = MergeStatus.values()[status];
        }
        properties.mergeStatus = mergeStatus;

        properties.backupItem = context.getSettings().findByBackupUidAndPath(context.getVersion(), node.localName);

        // load local event for node
        properties.lastEvent = context.getPendingDao().getEventData(node.id);

        properties.node = node;

        // check if data in cache
        String nodeId = node.id;
        int nodeRevision = node.revision;

        BackupCache infoCache = BackupCache.getInstance(context.context);
        // The key joins id and revision, e.g. node "abc" at revision 3 gives "abc_3"; the puts
        // below and UploadRevisionsTask's removal build the same format.
        String cacheKey = nodeId + "_" + nodeRevision;
        long lastListCacheTs = PreferenceManager.getDefaultSharedPreferences(infoCache.context)
                .getLong("last_list_cache_ts", 0L);

        InfoContents info;

        // the cache is only used within two minutes of the last list caching
        if (System.currentTimeMillis() - lastListCacheTs > 120000L) {
            info = null;
        } else {
            info = infoCache.entries.get(cacheKey);
        }

        if (info != null) {
            // use the cached info
            properties.description = info.description;
            properties.setThumbnail(info.thumbnail);
            properties.gameType = info.gameType;
            properties.sizeOnDisk = info.sizeOnDisk;
        } else {
            // try and fetch from local storage
            BackupItem backupItem = node.backupItem;
            // If the node carries no backup item, the same settings lookup used for
            // properties.backupItem is repeated here.
            if (backupItem == null) {
                backupItem = context.getSettings().findByBackupUidAndPath(context.getVersion(), node.localName);
            }

            InfoContents infoLocal = null;
            if (backupItem != null) {
                // A backup item with a different revision yields no local info, which sends the
                // flow on to the remote info file.
                if (this.allowAnyRevision || node.revision == backupItem.revision) {
                    infoLocal = new InfoContents();
                    infoLocal.node = node;
                    // try and load thumbnail from local backup folder
                    byte[] localThumb = context.readThumbnail(backupItem.filePath);
                    infoLocal.thumbnail = localThumb;
                    // The returned description is dereferenced directly, so readDescription must
                    // not return null here.
                    MetadataWriter.ItemDescription desc = context.readDescription(backupItem.filePath);
                    infoLocal.description = desc.levelName;
                    infoLocal.gameType = desc.gameType;
                    infoLocal.sizeOnDisk = desc.sizeOnDisk;
                }
            } else if (node.isLocallyStored()) {
                // try and load thumbnail from local storage folder
                infoLocal = new InfoContents();
                infoLocal.node = node;
                // try and load thumbnail from local backup folder
                byte[] localThumb = context.readThumbnail(node.localName);
                infoLocal.thumbnail = localThumb;
                MetadataWriter.ItemDescription desc = context.readDescription(node.localName);
                infoLocal.description = desc.levelName;
                infoLocal.gameType = desc.gameType;
                infoLocal.sizeOnDisk = desc.sizeOnDisk;
            }

            // we already have data, set description
            if (infoLocal != null) {
                properties.description = infoLocal.description;
                properties.setThumbnail(infoLocal.thumbnail);
                properties.gameType = infoLocal.gameType;
                properties.sizeOnDisk = infoLocal.sizeOnDisk;
                // Caching here lets the next call within the two-minute window skip the file
                // reads.
                cache.entries.put(node.id + "_" + node.revision, infoLocal);
            } else {
                BCFile file = node.infoFile;
                if (file == null) {
                    // With no cached, local or remote source, properties becomes null and the
                    // check after this block throws.
                    properties = null;
                } else {
                    // fetch info from remote
                    DriveHelper service = driveClient;
                    String fileId = file.getId();
                    Drive drive = service.createService();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The whole info file is downloaded into memory before parsing.
                    drive.files().get(fileId).executeMediaAndDownloadTo(outputStream);
                    byte[] readBytes = outputStream.toByteArray();

                    InfoContents contents = new InfoContents();

                    TagInputStream dis = new TagInputStream(new ByteArrayInputStream(readBytes));
                    // The stream is read as a type byte, then the root name, which is discarded,
                    // then the root tag of that type, which is cast to a compound and fails if it
                    // is another kind.
                    byte b = dis.readByte(); // tag type
                    dis.readUTF(); // root name
                    CompoundTag tRoot = (CompoundTag) dis.readTag(b, 512); // root

                    StringTag description = tRoot.get("description", StringTag.class);
                    // A missing description tag gives an empty string, and a missing thumbnail
                    // gives ByteArrayTag.ZERO_VALUE, so the properties never receive null from
                    // this path.
                    contents.description = description == null ? "" : description.getValue();

                    ByteArrayTag thumbnail = tRoot.get("thumbnail", ByteArrayTag.class);
                    contents.thumbnail = thumbnail == null ? ByteArrayTag.ZERO_VALUE : thumbnail.getValue();

                    contents.node = node;

                    StringTag d = tRoot.get("description", StringTag.class);
                    Log.d("BackupContext", d != null ? d.getValue() : "");

                    // update properties
                    properties.description = contents.description;
                    properties.setThumbnail(contents.thumbnail);
                    // The parsed contents never set gameType or sizeOnDisk from the tag, so
                    // whatever InfoContents holds by default is copied.
                    properties.gameType = contents.gameType;
                    properties.sizeOnDisk = contents.sizeOnDisk;

                    cache.entries.put(node.id + "_" + node.revision, contents);
                }
            }
        }

        if (properties == null) {
            throw new Exception("Could not retrieve file info");
        }

        return properties;
    }
}
