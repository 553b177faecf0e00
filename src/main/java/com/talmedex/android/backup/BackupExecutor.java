/*
 * A WorkManager worker that runs one backup or delete job as a foreground task with a
 * low-importance notification that the user can cancel. doWork reads the "command" input: a
 * missing or "backup" command goes to runBackup, which scans local files, resolves pushes and
 * pulls, uploads and/or downloads depending on direction bits, then refreshes the scheduler;
 * "delete" removes one remote file and reports progress. Each path builds its own BackupScheduler
 * from the "config" JSON through createBackupSession. Analytics events record start, finish and
 * errors together with elapsedTime, which runBackup sets.
 */
package com.talmedex.android.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cache.CacheStore;

import app.callbacks.CallbackDispatcher;

import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.revision.PullRevision;
import com.talmedex.android.backup.tasks.DeleteBackupItemCallable;
import com.talmedex.android.backup.tasks.LocalFilesTask;
import com.talmedex.android.backup.tasks.PullTask;
import com.talmedex.android.backup.tasks.Scope;
import com.talmedex.android.backup.tasks.UploadRevisionsTask;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import androidx.core.app.NotificationCompat;

import app.backup.db.Backup;

import backup.task.BackupProgressListener;
import backup.task.BackupResolution;

import java.util.Collections;

public class BackupExecutor extends Worker {

    /**
     * Set at the start of doWork; logStatus does nothing while it is null.
     */
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Milliseconds taken by runBackup; it stays 0 unless a backup run finished, so delete runs and
     * failed runs report 0.
     */
    public long elapsedTime;

    /**
     * Wraps the worker's input Data so that doWork and runBackup can read its keys and resolve the
     * optional target remote file.
     */
    public static class RemoteFileInput {
        public final Data.Builder builder = new Data.Builder();
        public Data data;

        public RemoteFileInput(Data data) {
            this.data = data;

        }

        /**
         * Returns null when no "remote_file" key was given. Otherwise it parses the JSON that
         * CacheStore holds under "file_contents_json" plus that key into a FileNode.
         */
        public FileNode getRemoteFile(Context context) {
            String remoteStr = data.getString("remote_file");
            if (remoteStr == null)
                return null;
            FileNode remoteFile;
            String valueJson = CacheStore.read(context, "file_contents_json" + remoteStr);
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gsonParser = gsonBuilder.create();

            // If CacheStore has no entry, valueJson is null and Gson returns null, so a null
            // FileNode can come back even when the "remote_file" key is present.
            remoteFile = gsonParser.fromJson(valueJson, FileNode.class);
            return remoteFile;
        }

    }

    public BackupExecutor(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Analytics is fetched before the first logStatus call; otherwise that "start" event would
        // be skipped.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        logStatus("start");

        Data outData = null;
        // Mark the Worker as important
        Context context = getApplicationContext();
        String progress = context.getString(R.string.notification_title);

        String cancel = context.getString(R.string.cancel_download);
// This PendingIntent can be used to cancel the worker
        PendingIntent intent = WorkManager.getInstance(context)
                .createCancelPendingIntent(getId());

        // Create a Channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Channel.
// Create a notification channel (for Android Oreo and above)
            String channelName = context.getString(R.string.channel_name);
            String channelDescription = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("BACKUP_CHANNEL", channelName, importance);
            mChannel.setDescription(channelDescription);

            // Disable sound for this channel
            mChannel.setSound(null, null);

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "BACKUP_CHANNEL");
        builder.setContentTitle(progress);
        builder.setTicker(progress);
        builder.setSmallIcon(2131165411);
        // Ongoing, so the user cannot swipe it away while work runs; the action fires the cancel
        // PendingIntent for this work id.
        builder.setOngoing(true);
        builder.setGroup("com.talmedex.android.backup.NOTIFICATION_GROUP");
        builder.addAction(android.R.drawable.ic_delete, cancel, intent);

        Notification notification = builder.build();

        // Runs the worker in the foreground under notification id 10002, the same id
        // CopyFileExecutor uses.
        setForegroundAsync(new ForegroundInfo(10002, notification));

        RemoteFileInput input = new RemoteFileInput(getInputData());

        try {
            String command = input.data.getString("command");

            // A missing command is treated as a backup; any other value besides "delete" runs
            // nothing and still returns success.
            if(command == null || command.equals("backup")) {
                outData = runBackup(input);
            } else if(command.equals("delete")) {
                FileNode fileNode = input.getRemoteFile(getApplicationContext());
                BackupScheduler backupSession = createBackupSession(input);
                if(fileNode != null) {
                    // Observers see progress 0 with event 31 before the delete and progress 100
                    // with event 33 after it, under the keys written by buildEventData; no events
                    // are sent when the file node is null.
                    setProgressAsync(buildEventData(
                            fileNode,
                            0,
                            31));
                    DeleteBackupItemCallable task = new DeleteBackupItemCallable(backupSession.getBackupContext(), fileNode);
                    task.deleteRemoteFiles();
                    backupSession.performBackup(Scope.allDevicesScope, false);
                    setProgressAsync(buildEventData(
                            fileNode,
                            100,
                            33));
                }
            }

            logStatus("finish");

            Thread.sleep(500);

            // Only the single-file pull path of runBackup produces output data; every other
            // successful run carries none.
            if(outData != null)
                return Result.success(outData);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                BackupScheduler backupSession = createBackupSession(input);

                BackupContext ctx = backupSession.getBackupContext();

                Backup backup = ctx.getBackupSetup();
                backup.status = 102;
                ctx.backupDao.update(backup);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
            FirebaseCrashlytics.getInstance().recordException(e);
            logStatus("error: " + e.getMessage());
            return Result.failure();
        }
    }

    /**
     * Returns null when BackupOptions.fromJSon yields null, and otherwise returns null unless a
     * single remote file was pulled. Steps run in this order: local file scan, a local-devices
     * resolution, an upload if pushes exist and bit 4 of the direction is set, a download if bit 8
     * is set, and then an all-devices refresh.
     */
    public final Data runBackup(RemoteFileInput input) throws Exception {
        long startTime = System.currentTimeMillis();

        String configJson = input.data.getString("config");
        BackupOptions options = BackupOptions.fromJSon(configJson);

        if(options == null)
            return null;

        Data outData = null;
        FileNode remoteFile = null;
        int direction = options.getMaskedDirection();

        // get a backupSession
        BackupScheduler backupSession = createBackupSession(input);
        BackupContext ctx = backupSession.getBackupContext();
        // prepare backup task
        LocalFilesTask task = new LocalFilesTask(ctx, null);
        task.call();

        BackupResolution resolution = backupSession.performBackup(Scope.localDevicesScope, false);
        remoteFile = input.getRemoteFile(getApplicationContext());

        // If from source
        if(resolution.hasPushes() && (direction & 4) != 0) {
            new UploadRevisionsTask(
                    ctx,
                    resolution.pushes,
                    new BackupProgressListener(this, backupSession, 0),
                    remoteFile == null ? null : new FileNode[]{remoteFile}).call();
            Backup backup = ctx.getBackupSetup();
            // lastBackupTime is stamped only after an upload has run, not on pull-only runs.
            backup.lastBackupTime = System.currentTimeMillis();
            ctx.backupDao.update(backup);
        }

        if((direction & 8) != 0) {
            if(remoteFile != null) {
                // just single
                String downloadRename = input.data.getString("download_as_rename_to");

                // downloadRename is null when the input lacks "download_as_rename_to".
                PullRevision localCopy = new PullRevision(remoteFile, downloadRename);

                PullTask pullTask = new PullTask(ctx, Collections.singletonList(localCopy), new CallbackDispatcher(this, input));
                String filePath = pullTask.call();
                // The resolution is recomputed after the pull so that the pulled path can be
                // looked up for its remote id; fileId stays null when the listing is null or has
                // no node with that name.
                resolution = backupSession.performBackup(Scope.localDevicesScope, false);
                FileNode fileNode = null;
                if(resolution.remoteDirList != null) {
                    fileNode = resolution.remoteDirList.findNodeByName(filePath);
                }
                String fileId = null;
                if(fileNode != null)
                    fileId = fileNode.id;
                outData = new Data.Builder()
                        .putString("pulled_file_local_path", filePath)
                        .putString("pulled_file_id", fileId)
                        .build();
            } else if (resolution.pulls != null && !resolution.pulls.isEmpty()) {
                // normal backup based on settings
                final PullTask task_ = new PullTask(ctx, resolution.pulls, new BackupProgressListener(this, backupSession, 1));
                task_.call();
            }
        }

        // This refresh across all devices runs whichever branches above were taken.
        backupSession.performBackup(Scope.allDevicesScope, false);

        elapsedTime = System.currentTimeMillis()-startTime;

        Log.d("BackupExecutor", "Backup executed in "+(elapsedTime/1000)+" seconds.");

        return outData;
    }

    /**
     * Parses the config again from the input. Unlike runBackup, it does not check for null
     * options, so a null options value ends in an exception that reaches the caller.
     */
    public final BackupScheduler createBackupSession(RemoteFileInput input) throws Exception {
        String configJson = input.data.getString("config");
        BackupOptions options = BackupOptions.fromJSon(configJson);
        Class configClass = options.getConfigClass(getApplicationContext());
        return BackupScheduler.create(getApplicationContext(), configClass);
    }

    /**
     * Sends a "backup_execution" event with the status and the elapsed milliseconds, both as
     * strings.
     */
    public final void logStatus(String status) {
        if(mFirebaseAnalytics == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("elapsed_time", String.valueOf(elapsedTime));
        mFirebaseAnalytics.logEvent("backup_execution", bundle);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * Packs progress, the event code, and the node's id and local name into Data for
     * setProgressAsync.
     */
    public final Data buildEventData(FileNode node, int progress, int event) {
        // Build the output data object containing the structured information
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("progress", progress);
        dataBuilder.putInt("event", event);
        dataBuilder.putString("file_node_id", node.id);
        dataBuilder.putString("file_local_name", node.localName);
        return dataBuilder.build();
    }

}
