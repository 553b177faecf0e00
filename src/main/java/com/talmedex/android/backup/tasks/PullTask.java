/*
 * Downloads a set of remote revisions from Drive and installs them into the local backup folder.
 * Each file is streamed into a temporary file, with progress forwarded through a
 * CallbackDispatcher. It is then extracted into the backup folder under its local name or a
 * generated id, recorded as a backed BackupItem, and optionally given a new name through
 * MetadataWriter. Progress stages go to the pending DAO and the listener. The first failure ends
 * the run and is rethrown; on success the last item's name is returned.
 */
package com.talmedex.android.backup.tasks;

import app.drive.transfer.CountingFileOutputStream;
import app.drive.transfer.ProgressCounter;

import app.backup.db.ItemDao;

import backup.callbacks.BackupTask;
import backup.callbacks.FileNodeListener;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.revision.PullRevision;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.services.drive.Drive;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ids.UniqueIdGenerator;

import editor.MetadataWriter;

import app.callbacks.CallbackDispatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.zip.Adler32;

public class PullTask extends BackupTask<String> {

    /**
     * Sum of the lengths of all revisions, added at the start of call; two nodes of 100 and 250
     * bytes give 350.
     */
    public long totalBytes = 0;
    public final Collection<PullRevision> revisions;

    public PullTask(BackupContext backupContext, Collection<PullRevision> revisions, FileNodeListener listener) {

        super(backupContext, listener);
        this.revisions = revisions;
    }

    @Override
    public String call() throws Exception {

        BackupContext backupContext = context;

        // Set only by the catch below, and the loop rethrows it at once, so it never carries an
        // earlier revision's failure.
        Exception error = null;
        String name = null;

        for (PullRevision revision : revisions) {
            totalBytes+= revision.fileNode.length;
        }

        for (PullRevision revision : revisions) {
            FileNode activeNode = null;

            try {
                File baseFolder = BackupContext.newTempFile(backupContext.context);
                activeNode = revision.fileNode;

                // Stage 21 with 0 is reported as a pull begins, 23 with 100 after it finishes, and
                // 24 with 0 on failure.
                reportProgress(activeNode, 0, 21);

                //!----------------------------------------------------------------------------------
                //! 1 -   COPYING REMOTE FILE TO LOCAL FOLDER
                //!----------------------------------------------------------------------------------
                String remoteFileUid = activeNode.remoteFileUid;
                CallbackDispatcher progressCallback = new CallbackDispatcher(this, activeNode);
                Drive drive = getDrive();
                // The stream's counter is wired to the dispatcher before the download, and
                // try-with-resources closes the file before extraction reads it.
                try (CountingFileOutputStream outputStream = new CountingFileOutputStream(baseFolder, false)) {
                    ProgressCounter counter = outputStream.counter;
                    counter.listener = progressCallback;
                    counter.owner = null;
                    Drive.Files.Get get = drive.files().get(remoteFileUid);
                    MediaHttpDownloader downloader = get.getMediaHttpDownloader();
                    // Direct download fetches the media in a single request rather than in
                    // resumable chunks.
                    downloader.setDirectDownloadEnabled(true);
                    get.executeMediaAndDownloadTo(outputStream);
                }

                //!----------------------------------------------------------------------------------
                //! 2 -   COPYING REMOTE FILE TO FINAL BACKUP FOLDER
                //!----------------------------------------------------------------------------------

                boolean renameToUid = backupContext.isForeignNode(activeNode) || revision.renameTo != null;

                // Foreign nodes and revisions with a renameTo get a freshly generated name; all
                // others keep the node's local name.
                name = (renameToUid) ? UniqueIdGenerator.generate() : activeNode.localName;
                // Must be set before recordBackupItem, which both looks up and names the item by
                // revision.path.
                revision.path = name;

                File extracted = backupContext.extractArchive(baseFolder,
                        name, backupContext.config.getLocalBackupFolder(),
                        false);

                //!----------------------------------------------------------------------------------
                //! 3 -   TAKE AS PROCESSED
                //!----------------------------------------------------------------------------------

                recordBackupItem(revision, extracted, activeNode.localName);

                MetadataWriter documentFileHelper = new MetadataWriter(backupContext.getStorage());
                // The metadata target is addressed as extracted/name, and the new name is written
                // under the LevelName key.
                if (revision.renameTo != null) {
                    File file = new File(extracted.getAbsolutePath(), name);
                    String path = file.getAbsolutePath();
                    String renameTo = revision.renameTo;
                    if (renameTo == null) {
                        throw new Exception("Name cannot be null");
                    }
                    documentFileHelper.write(path, "LevelName", renameTo, false);
                }


                //!----------------------------------------------------------------------------------
                //! 4 -   FILE FINALIZATION
                //!----------------------------------------------------------------------------------

                reportProgress(activeNode, 100, 23);

                // Removes the downloaded temporary file after its contents have been extracted.
                File tempFolder = new File(baseFolder.getAbsolutePath());

                if (tempFolder.exists()) {
                    tempFolder.delete();
                }

            } catch (Exception e) {
                error = e;
            }

            // On failure the node is marked at stage 24 if it was reached, the error is reported
            // to Crashlytics, and the rethrow abandons the remaining revisions.
            if (error != null) {
                if (activeNode != null) {
                    reportProgress(activeNode, 0, 24);
                }
                FirebaseCrashlytics.getInstance().recordException(error);
                error.printStackTrace();
                throw error;
            }
        }

        return name;
    }

    /**
     * Creates or refreshes the item row for a pulled revision, found by current version and
     * revision.path. A new row takes the revision number carried by the PullRevision. The change
     * hash uses the same parent/name:lastModified Adler32 formula as
     * LocalFilesTask.saveLocalItems, so the next local scan compares against a value built the
     * same way. The row is stored as backed and verified, linked to the remote node id, and keeps
     * the node's local name as its original path.
     */
    public final BackupItem recordBackupItem(PullRevision revision, File root, String originalPath) {

        BackupContext ctx = this.context;
        ItemDao settings = ctx.getSettings();
        BackupItem item = settings.findByBackupUidAndPath(ctx.getVersion(), revision.path);

        if (item == null) {
            item = new BackupItem();
            item.revision = revision.revision;
        }

        long version = 0;
        File f = new File(root, revision.path);
        {
            Collection<File> fileList = new HashSet<>();

            if (f.isDirectory()) {
                File[] children = ctx.getStorage().listFiles(f);
                // A directory that cannot be listed leaves the hash at 0.
                if (children == null) {
                    fileList = null;
                } else {
                    fileList.addAll(Arrays.asList(children));
                }
            } else {
                fileList.add(f);
            }

            if (!f.isDirectory() || fileList != null) {
                Adler32 adler32 = new Adler32();

                StringBuilder sb = new StringBuilder();

                for (File child : fileList) {
                    sb.append(child.getParent())
                            .append('/')
                            .append(child.getName())
                            .append(':')
                            .append(child.lastModified());
                }

                adler32.update(sb.toString().getBytes());
                version = adler32.getValue();
            }
        }

        item.changeHash = version;
        item.backupUid = ctx.getVersion();
        item.backed = true;
        item.filePath = revision.path;
        item.originalFilePath = originalPath;
        item.verified = 1;
        item.lastBackupTimestamp = 0;
        item.fileNodeId = revision.fileNode.id;

        settings.save(item);
        return item;
    }

    /**
     * Records the stage and percentage in the pending DAO keyed by node id, then notifies the
     * listener when one was given.
     */
    public final void reportProgress(FileNode node, int totalCopied, int stage) {

        String id = node.id;
        context.getPendingDao().record(id, stage, totalCopied);

        FileNodeListener listener = progressListener;
        if (listener != null) {
            listener.onProgress(node, totalCopied, stage);
        }
    }
}
