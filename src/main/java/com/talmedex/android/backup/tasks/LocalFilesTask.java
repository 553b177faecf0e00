/*
 * Scans the context's backup files and reconciles them with item rows in the settings DAO for the
 * current version. call lists the files, logs them and passes them to saveLocalItems.
 * saveLocalItems computes an Adler32 change hash per entry, creates or updates rows, bumps
 * revisions on change, and then sweeps rows not seen in this pass. The same context is returned
 * for the next step.
 */
package com.talmedex.android.backup.tasks;

import android.util.Log;

import app.backup.db.ItemDao;

import backup.callbacks.BackupTask;
import backup.callbacks.FileNodeListener;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.dev.Debug;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.zip.Adler32;

public class LocalFilesTask extends BackupTask<BackupContext> {

    public static final String TAG = "BackupLog::" + LocalFilesTask.class.getSimpleName();

    public LocalFilesTask(BackupContext backupContext, FileNodeListener listener) {
        super(backupContext, null);
    }


    @Override
    public synchronized BackupContext call() {

        BackupContext ctx = this.context;

        File[] files = ctx.listBackupFiles();

        logFiles(files);
        saveLocalItems(ctx, files);

        return ctx;
    }

    public static final synchronized void saveLocalItems(BackupContext ctx, File[] files) {

        ItemDao settings = ctx.getSettings();
        // This is a mark and sweep. Every row is unmarked, each file seen is marked with verified
        // = 1, and unmarked rows are deleted at the end. Files removed from disk therefore lose
        // their rows. Each scan is a new task on one of several threads, all on the same table, so
        // the lock is the class's: a second scan's sweep would delete the rows this one marked.
        settings.resetVerified();
        long version = ctx.getVersion();

        for (File file : files) {

            //files with this token are deleted
            if (file.getName().contains("_bc_rem_x")) {
                // Such files are never marked, so any row they had is removed by deleteUnverified.
                ctx.getStorage().delete(file);
                continue;
            }

            // Names containing '---' are skipped unmarked as well, so their rows also fall to the
            // sweep.
            if (file.getName().contains("---") ) {
                continue;
            }

            BackupItem settip = settings.findByBackupUidAndPath(version, file.getName());
            // Stays 0 when a directory cannot be listed, because the hashing block below is then
            // skipped.
            long changeHash = 0;
            Collection<File> fileList = new HashSet<>();

            if (file.isDirectory()) {
                File[] children = ctx.getStorage().listFiles(file);
                if (children == null) {
                    fileList = null;
                } else {
                    fileList.addAll(Arrays.asList(children));
                }
            } else {
                fileList.add(file);
            }

            if (!file.isDirectory() || fileList != null) {
                Adler32 adler32 = new Adler32();

                StringBuilder sb = new StringBuilder();

                // A file hashes its own parent/name:lastModified string, and a directory hashes
                // those strings for each direct child, concatenated. An empty directory hashes the
                // empty string, which Adler32 reports as 1.
                for (File child : fileList) {
                    sb.append(child.getParent())
                            .append('/')
                            .append(child.getName())
                            .append(':')
                            .append(child.lastModified());
                }

                adler32.update(sb.toString().getBytes());
                changeHash = adler32.getValue();
            }


            // New rows start unbacked with status 0. An existing row gets its revision incremented
            // only when the hash differs, for example after a child's lastModified changes.
            if (settip == null) {
                settip = new BackupItem();
                settip.backupUid = version;
                settip.backed = false;
                settip.filePath = file.getName();
                settip.status = 0;
            } else if (settip.changeHash != changeHash) {
                settip.revision++;
            }

            settip.changeHash = changeHash;
            // Marking the row here keeps it out of the closing deleteUnverified.
            settip.verified = 1;
            settings.save(settip);
        }

        settings.deleteUnverified();
    }


    public final void logFiles(File[] files) {

        if (files == null) return;

        Log.d(TAG, " ----------------------------------------------------- ");
        Log.d(TAG, "               LOCAL FILES  LIST ");
        Log.d(TAG, " ----------------------------------------------------- ");

        for (File file : files) {
            Log.d(TAG, "Local file.: " + file.getAbsolutePath());

            Debug.isDebugMode ();
        }

        Log.d(TAG, " ----------------------------------------------------- ");
    }

}
