package com.talmedex.android.backup.tasks;

import android.net.Uri;
import android.util.Log;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.database.QuotaItem;
import com.talmedex.android.backup.database.SharedItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.sharing.ShareLinks;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.zip.ZipOutputStream;

import app.backup.db.QuotaDao;
import app.backup.db.SharedDao;
import backup.callbacks.BackupTask;
import backup.callbacks.ShareLinkListener;
import editor.MetadataWriter;
import zip.ZipHelper;

/**
 * Creates, updates or deletes the share of a world of this device. A share is a copy of the world
 * (a .mcworld zip) in the user's Drive that anyone with the link may read, its icon beside it, and
 * a short link whose deep link names both files. The SharedItem row keeps the link and the file.
 */
public class ShareBackupItemCallable extends BackupTask<SharedItem> {
    public static final String TAG = "BackupLog" + "::" + ShareBackupItemCallable.class.getSimpleName();

    public enum Action {CREATE_OR_UPDATE, DELETE}

    /** Set by the link request: the failure, or the short link. */
    public Exception shareError;
    public Uri shareLink;

    public final FileNode fileNode;
    public final Action action;
    public final byte[] installScript;

    public ShareBackupItemCallable(BackupContext context, FileNode fileNode, Action action, byte[] installScript) {
        super(context, null);
        this.fileNode = fileNode;
        this.action = action;
        this.installScript = installScript;
    }

    @Override
    public SharedItem call() throws Exception {
        return execute();
    }

    /**
     * Returns the stored share, or null after a delete.
     */
    public SharedItem execute() throws Exception {
        SharedDao dao = context.getItemDao();
        SharedItem item = dao.findByBackupUidAndFilePath(context.getVersion(), fileNode.localName);
        // An update replaces the shared copy, so the old files go first.
        if (item != null) {
            deleteSharedFiles(item);
        }
        if (action == Action.DELETE) {
            if (item != null) {
                dao.delete(item);
            }
            return null;
        }

        java.io.File world = new java.io.File(context.getLocalFolder(), fileNode.localName);
        if (!world.isDirectory()) {
            throw new Exception("The world " + fileNode.localName + " is not on this device");
        }
        MetadataWriter.ItemDescription description = context.readDescription(fileNode.localName);
        Drive drive = getDrive();

        // the world as a .mcworld archive, readable by anyone with the link
        java.io.File zipFile = new java.io.File(context.context.getCacheDir(), "share/" + fileNode.localName + ".mcworld");
        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            new ZipHelper(context).addToZip(world, world, out);
        }
        File metadata = new File();
        metadata.setName(description.levelName + ".mcworld");
        metadata.setDescription(new String(installScript, StandardCharsets.UTF_8));
        Drive.Files.Create create = drive.files().create(metadata, new FileContent("application/zip", zipFile)).setFields("id, name");
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        File shared = create.execute();
        zipFile.delete();
        drive.permissions().create(shared.getId(), new Permission().setType("anyone").setRole("reader")).execute();

        // the world icon, shown before installing
        String thumbnailId = null;
        byte[] thumbnail = context.readThumbnail(fileNode.localName);
        if (thumbnail != null && thumbnail.length > 0) {
            File thumbnailMetadata = new File();
            thumbnailMetadata.setName(ShareLinks.THUMBNAIL_PREFIX + shared.getId());
            Drive.Files.Create thumbnailCreate = drive.files().create(thumbnailMetadata, new ByteArrayContent("image/jpeg", thumbnail)).setFields("id");
            thumbnailCreate.getMediaHttpUploader().setDirectUploadEnabled(true);
            thumbnailId = thumbnailCreate.execute().getId();
            drive.permissions().create(thumbnailId, new Permission().setType("anyone").setRole("reader")).execute();
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Uri deepLink = ShareLinks.buildDeepLink(shared.getId(), thumbnailId, user != null ? user.getDisplayName() : null);
        // The listeners run on the completing thread, so both fields are set once await returns.
        Executor direct = Runnable::run;
        Task<ShortDynamicLink> linkTask = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(deepLink)
                .setDomainUriPrefix(ShareLinks.DOMAIN_URI_PREFIX)
                .buildShortDynamicLink()
                .addOnSuccessListener(direct, new ShareLinkListener(this, 0))
                .addOnFailureListener(direct, new ShareLinkListener(this, 1));
        try {
            Tasks.await(linkTask);
        } catch (Exception e) {
            // shareError holds the cause
        }
        if (shareError != null) {
            throw shareError;
        }
        Log.d(TAG, "Shared " + fileNode.localName + " as " + shareLink);

        boolean update = item != null;
        long now = System.currentTimeMillis();
        if (item == null) {
            item = new SharedItem();
            item.backupUid = context.getVersion();
            item.filePath = fileNode.localName;
            item.createdAt = now;
        }
        BackupItem backupItem = context.getSettings().findByBackupUidAndPath(context.getVersion(), fileNode.localName);
        item.revision = backupItem != null ? backupItem.revision : fileNode.revision;
        item.link = shareLink.toString();
        item.storageFileId = shared.getId();
        item.storageFilename = shared.getName();
        item.description = description.levelName;
        item.sharingTimestamp = now;
        item.updatedAt = now;
        if (update) {
            dao.update(item);
        } else {
            item.uid = dao.insert(item);
        }
        countQuota(update ? "share_update" : "share_create", now);
        return item;
    }

    /**
     * Removes the shared copy and its icon from Drive; a file already gone is no error.
     */
    public final void deleteSharedFiles(SharedItem item) throws Exception {
        if (item.storageFileId == null) {
            return;
        }
        for (File file : driveClient.findFilesByName(ShareLinks.THUMBNAIL_PREFIX + item.storageFileId)) {
            driveClient.deleteFiles(file.getId());
        }
        try {
            driveClient.deleteFiles(item.storageFileId);
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            if (e.getStatusCode() != 404) {
                throw e;
            }
        }
    }

    /**
     * One more use of the free share quota of this kind, which the share menu sums up.
     */
    public final void countQuota(String key, long now) {
        QuotaDao quotaDao = context.getDatabase(context.context).getSettingsDao();
        QuotaItem quota = quotaDao.findByKey(key);
        if (quota == null) {
            quota = new QuotaItem();
            quota.key = key;
            quota.createdAt = now;
        }
        quota.usedAmount++;
        quota.updatedAt = now;
        if (quota.uid > 0) {
            quotaDao.update(quota);
        } else {
            quota.uid = quotaDao.insert(quota);
        }
    }
}
