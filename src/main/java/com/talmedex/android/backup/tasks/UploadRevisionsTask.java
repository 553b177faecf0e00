/*
 * Uploads each PushRevision to Drive. It zips the item's local backup file into the app cache,
 * then uploads a metadata file and the zip under remote paths built from the item's path, revision
 * and change hash, skipping either upload when a file of that name already exists. Every progress
 * step is written to the pending DAO and forwarded to the listener: state 1 while working, 3 when
 * done and 4 on failure. After a successful upload it updates the item's last-backup time, deletes
 * the temporary zip, drops the node's info-cache entry and prunes old versions. A zip failure
 * skips only that revision; any later failure marks the node, deletes the zip and rethrows, which
 * stops the remaining revisions.
 */
package com.talmedex.android.backup.tasks;

import android.util.Log;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.BackupResult;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.RemoteFileType;
import com.talmedex.android.backup.revision.PushRevision;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipOutputStream;

import cache.BackupCache;
import app.drive.transfer.CountingFileInputStream;
import app.drive.transfer.DriveConfig;
import app.drive.transfer.FileContent2;
import app.drive.transfer.ProgressCounter;
import backup.callbacks.BackupTask;
import backup.callbacks.FileNodeListener;
import backup.callbacks.MultiTaskCallback;
import zip.ZipHelper;

/**
 * Uploads a set of files and updates the database in sync.
 */
public class UploadRevisionsTask extends BackupTask<BackupResult> {
    public static final String TAG = "BackupLog" + "::" + UploadRevisionsTask.class.getSimpleName();

    public final Collection<PushRevision> revisions;

    /**
     * Reset for each revision; after the metadata upload it holds the metadata's share of the
     * total bytes and is used as the starting percentage for the content upload.
     */
    public int progressPercent;
    /**
     * Byte length of the metadata file uploaded for the current revision, or 0 when that file
     * already existed remotely.
     */
    public long existingLength;
    /**
     * Null means every revision is uploaded; otherwise only revisions whose node id appears here
     * are uploaded, and an empty array uploads none.
     */
    public final FileNode[] existingNodes;


    public UploadRevisionsTask(BackupContext context, Collection<PushRevision> revisions,
                               FileNodeListener progressListener, FileNode[] existingNodes) {
        super(context, progressListener);

        this.revisions = revisions;
        this.existingNodes = existingNodes;
    }

    @Override
    public BackupResult call() throws Exception {
        for (PushRevision revision : revisions) {
            progressPercent = 0;
            FileNode untrackedNode = null;
            File tempZip = null;
            try {
                BackupItem item = revision.backupItem;
                // Items with status 0 are skipped silently, with no progress record.
                if (item.status == 0) {
                    continue;
                }
                FileNode fileNode = revision.fileNode;
                untrackedNode = fileNode;

                // when nodes are given, only upload those
                boolean shouldAdd = true;
                if (existingNodes != null) {
                    shouldAdd = false;
                    for (FileNode n : existingNodes) {
                        if (n.id.equals(fileNode.id)) {
                            shouldAdd = true;
                            break;
                        }
                    }
                }

                if (!shouldAdd) {
                    continue;
                }

                // Both paths are built from the same path, revision and change hash and differ
                // only in the RemoteFileType, so the existence checks below act per revision.
                String fileInfoRemotePath = context.buildRemotePath(RemoteFileType.INFO, item.filePath, item.revision, item.changeHash);
                String contentRemotePath = context.buildRemotePath(RemoteFileType.CONTENT, item.filePath, item.revision, item.changeHash);


                FileContent contentFileInfo;
                // When zipping fails, zipToCache has already removed any partial zip, so this
                // branch only reports state 4, records the exception and moves on to the next
                // revision.
                try {
                    contentFileInfo = zipToCache(item.filePath, contentRemotePath);
                } catch (Exception ex) {
                    // a revision that cannot be zipped is reported and skipped
                    notifyProgress(fileNode, 0, 4);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    continue;
                }

                tempZip = contentFileInfo.getFile();

                // metadata
                notifyProgress(fileNode, 0, 1);

                // let's check if we already have it on the storage
                existingLength = 0L;
                boolean exists = driveClient.hasFileNamed(fileInfoRemotePath);
                if (!exists) {
                    FileContent fileInfo = context.createMetadataFile(item.filePath, fileInfoRemotePath);
                    existingLength = fileInfo.getLength();

                    uploadFile(fileNode, fileInfo.getFile().getAbsolutePath(), fileInfo.getType(), fileInfoRemotePath, false);
                } else {
                    Log.d(TAG, "File " + fileInfoRemotePath + " already exists in the storage. Nothing to do");
                }

                // update status
                notifyProgress(fileNode, progressPercent, 1);

                boolean uploadContent = !driveClient.hasFileNamed(contentRemotePath);
                if (uploadContent) {
                    long contentLength = contentFileInfo.getLength();
                    // Example: with 1000 bytes of metadata and 9000 bytes of content,
                    // 100*1000/10000 gives 10; when the metadata already existed the result is 0.
                    // If both lengths are 0, this division throws ArithmeticException, and the
                    // outer catch handles it.
                    progressPercent = (int) (100L * existingLength / (contentLength + existingLength));

                    notifyProgress(fileNode, progressPercent, 1);
                    uploadFile(fileNode, contentFileInfo.getFile().getAbsolutePath(), contentFileInfo.getType(), contentRemotePath, true);
                } else {
                    Log.d(TAG, "File " + contentRemotePath + " already exists in the storage. Nothing to do");
                }

                // update lastbackup field
                item.lastBackupTimestamp = System.currentTimeMillis();
                context.getSettings().update(item);

                // 98 marks the upload as finished before the cleanup steps; only the final call
                // below reports 100 with state 3.
                notifyProgress(fileNode, 98, 1);

                // delete temp zip file
                File contentFile = contentFileInfo.getFile();
                if (contentFile.exists()) {
                    contentFile.delete();
                }

                // remove from cache
                BackupCache cache = BackupCache.getInstance(context.context);
                // Removing the "id_revision" entry makes LoadItemPropertiesTask rebuild this
                // node's info instead of reading stale cached data.
                cache.entries.remove(fileNode.id + "_" + fileNode.revision);

                // remove exceeding versions
                clearExceedingVersions(fileNode);

                notifyProgress(fileNode, 100, 3);
            } catch (Exception ex) {
                if (untrackedNode != null) {
                    notifyProgress(untrackedNode, 0, 4);
                }
                FirebaseCrashlytics fac = FirebaseCrashlytics.getInstance();
                fac.recordException(ex);
                ex.printStackTrace();
                if (tempZip != null && tempZip.exists()) {
                    tempZip.delete();
                }
                // Rethrowing ends the loop, so later revisions are not attempted and the cache
                // eviction after the loop does not run.
                throw ex;
            }
        }

        // clear info cache
        BackupCache cache = BackupCache.getInstance(context.context);
        // Reached only when every revision succeeded or was skipped; it clears all cached info,
        // not only the uploaded nodes.
        cache.entries.evictAll();

        return new BackupResult(null, 0);
    }

    /**
     * Works on a copy of fileNode.versions and acts only when there are 10 or more. Example: with
     * 12 versions the logged count is 12-10=2, while subList(9, 12) passes indices 9 to 11, three
     * nodes, to deleteVersions. Deletion errors are printed and swallowed, so pruning never fails
     * the upload.
     */
    public final void clearExceedingVersions(FileNode fileNode) {
        Log.d(TAG, "Clear exceeding versions");
        ArrayList<FileNode> versions = fileNode.versions;

        if (versions != null && versions.size() >= 10) {
            int nodesToRemoveCount = versions.size() - 10;

            ArrayList<FileNode> fileNodes = new ArrayList<>(versions);
            Log.d(TAG, "Versions to remove count: " + nodesToRemoveCount);

            List<FileNode> nodes = fileNodes.subList(9, fileNodes.size());

            // remove files
            try {
                deleteVersions(nodes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final void deleteVersions(List<FileNode> nodes) throws Exception {
        for (FileNode node : nodes) {
            // find all file that refer to this version
            String storageName = node.storageName;
            // The prefix is everything before the last "---", e.g. "world_5---abc" gives
            // "world_5"; a name without "---" makes lastIndexOf return -1 and substring throw,
            // which aborts the loop over the remaining nodes.
            String fileName = storageName.substring(0, storageName.lastIndexOf("---"));

            // search for files with this name prefix
            for (com.google.api.services.drive.model.File contentFile : driveClient.searchFiles(fileName)) {
                Log.d(TAG, "Deleting version " + contentFile.getName());
                driveClient.deleteFiles(contentFile.getId());
            }
        }
    }

    public final FileContent zipToCache(String filePath, String remotePath) throws Exception {
        // zip file to local cache
        ZipHelper zip = new ZipHelper(context);
        // The remote path is reused as a relative path under the cache dir, so any separators in
        // it become subdirectories, which mkdirs creates first.
        File zipFile = new File(context.context.getCacheDir(), remotePath);
        zipFile.getParentFile().mkdirs(); // make parent dirs

        File baseDir = context.config.getLocalBackupFolder();
        File backupFile = new File(baseDir.getAbsolutePath(), filePath);

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.addToZip(backupFile, backupFile, out);
        } catch (IOException | RuntimeException e) {
            // A partial zip is not left in the cache.
            zipFile.delete();
            throw e;
        }

        // The zip is checked before it is wrapped, so a missing file is reported as
        // FileNotFoundException rather than failing later at upload time.
        File file = new File(zipFile.getAbsolutePath());
        if (!file.exists()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
        }
        FileContent contentFileInfo = new FileContent("application/zip", file);
        return contentFileInfo;
    }

    public final void notifyProgress(FileNode node, int progress, int state) {
        String folderId = node.id;
        // The state is persisted before the listener is called, so progress is recorded even when
        // no listener is set.
        context.getPendingDao().record(folderId, state, progress);

        FileNodeListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.onProgress(node, progress, state);
        }
    }

    /**
     * Sends the file as a single Drive create request in the configured parent folders; with
     * showProgress set, byte progress is routed to a MultiTaskCallback tied to this task and node.
     */
    public final void uploadFile(FileNode nodeId, String filePath, String type, String name, boolean showProgress) throws IOException {
        File file = new File(filePath);
        FileContent2 fileContent = new FileContent2(type, file);

        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(name);
        fileMetadata.setParents(DriveConfig.parentIds);

        Drive drive = getDrive();

        Log.d(TAG, "Will upload " + fileMetadata.getName() + " of size " + fileContent.getLength() + " bytes");
        if (showProgress) {
            MultiTaskCallback callback = new MultiTaskCallback(this, file, nodeId);
            fileContent.listener = callback;
            // pass the listener on to the progress counter of an opened stream
            CountingFileInputStream stream = fileContent.stream;
            if (stream != null) {
                ProgressCounter counter = stream.counter;
                counter.listener = callback;
                counter.owner = null;
            }
        }

        // Only the id field is requested in the response, so the Drive file object returned to the
        // log below carries just that field.
        Drive.Files.Create request = drive.files().create(fileMetadata, fileContent)
                .setFields("id");
        // Direct upload sends the whole content in one request instead of resumable chunks.
        request.getMediaHttpUploader().setDirectUploadEnabled(true);
        com.google.api.services.drive.model.File uploaded = request.execute();

        Log.d(TAG, "Upload of " + fileMetadata.getName() + " (" + uploaded.getSize() + ") done.");
    }
}
