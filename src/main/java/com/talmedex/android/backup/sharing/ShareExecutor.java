/*
 * Runs background share operations chosen by the "command" string in the worker input, which
 * ShareData wraps. "create" and "delete" load a FileNode that ShareData keeps in CacheStore. They
 * pass it, with an install script from raw resources, to ShareBackupItemCallable and then log an
 * analytics event. "install" downloads a Drive file to a temp file while publishing percentage
 * progress, extracts it under save_path with a freshly generated id, and returns that id and any
 * matching remote node id as output. Any exception ends the work as a failure carrying the
 * exception message under "exception".
 */
package com.talmedex.android.backup.sharing;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.tasks.Scope;
import com.talmedex.android.backup.tasks.ShareBackupItemCallable;
import com.google.api.services.drive.Drive;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.GsonBuilder;

import app.drive.transfer.CountingFileOutputStream;
import app.drive.transfer.DriveHelper;
import backup.task.BackupResolution;
import cache.CacheStore;
import ids.UniqueIdGenerator;
import util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Worker that acts on the "command" input: "create" and "delete" share a FileNode, and "install"
 * downloads one into the worlds folder. Any other command succeeds without doing anything.
 */
public class ShareExecutor extends Worker {

    /**
     * Context passed to the constructor; getInstallScript reads raw resources through it.
     */
    public final Context context;
    
    /**
     * Assigned at the start of doWork; logEvent dereferences it, so logEvent must not run before
     * doWork.
     */
    public FirebaseAnalytics analytics;

    public ShareExecutor(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public final ListenableWorker.Result doWork() {

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        try {
            Data inputData = getInputData();
            ShareData data = new ShareData(inputData);
            ShareBackupItemCallable.Action action = null;
            Data d = null;
            // A missing command makes this equals call throw, so the work ends as a failure rather
            // than a success.
            if (data.getCommand().equals("create")) {
                action = ShareBackupItemCallable.Action.CREATE_OR_UPDATE;
                shareItem(data, action);
            } else if (data.getCommand().equals("delete")) {
                action = ShareBackupItemCallable.Action.DELETE;
                shareItem(data, action);
            } else if (data.getCommand().equals("install")) {
                // d stays null for create, delete, unknown commands and a stopped install, which
                // all return a success with no output Data.
                d = runInstall();
            }
            // Waits half a second before returning; an interrupt here throws and turns the result
            // into a failure.
            Thread.sleep(500);
            return d != null ? Result.success(d) : Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // The message may be null, and then the "exception" key holds null.
            return Result.failure(new Data.Builder().putString("exception", e.getMessage()).build());
        }
    }

    /**
     * Downloads the file named by google_file_id to a temporary file, with progress (event 41),
     * and extracts it into save_path, the worlds folder, under a new name.
     */
    public final Data runInstall() throws Exception {

        Data inputData = getInputData();
        ShareData data = new ShareData(inputData);
        // getConfigClass throws ClassNotFoundException for an unknown class name, which doWork
        // turns into a failure.
        BackupScheduler manager = BackupScheduler.create(getApplicationContext(), data.getConfigClass());
        BackupContext context = manager.getBackupContext();

        final String googleFileId = data.getGoogleFileId();
        // Created before the try so the finally block deletes it whether the download succeeds,
        // throws or is stopped.
        File download = BackupContext.newTempFile(getApplicationContext());

        Data d = null;
        try {
            Drive drive = new DriveHelper(getApplicationContext()).createService();
            // Only the size field is fetched first, to get a denominator for the progress
            // percentage.
            Long size = drive.files().get(googleFileId).setFields("size").execute().getSize();
            // A missing or zero size becomes 1 so the division below cannot divide by zero; any
            // written byte then reports 99.
            final long total = size != null && size > 0 ? size : 1L;
            try (CountingFileOutputStream out = new CountingFileOutputStream(download, false)) {
                // Percent is bytes * 100 / total capped at 99: 500 of 2000 bytes gives 25, and all
                // 2000 still give 99 until the explicit 100 below.
                out.counter.listener = bytes -> setProgressAsync(buildProgressData(this, googleFileId, (int) Math.min(99L, bytes * 100L / total), 41));
                Drive.Files.Get get = drive.files().get(googleFileId);
                // Direct download fetches the whole media in a single request instead of in
                // chunks.
                get.getMediaHttpDownloader().setDirectDownloadEnabled(true);
                get.executeMediaAndDownloadTo(out);
            }

            // A stop during the download skips extraction, so d stays null and only the temp file
            // is removed.
            if (isStopped()) {
                Log.d("ShareExecutor", "Stopping share service, cleaning temp file");
            } else {
                // 100 is sent only here, after a complete download of work that was not stopped.
                setProgressAsync(buildProgressData(this, googleFileId, 100, 41));
                // The generated id is the name given to extractArchive and is returned as
                // pulled_file_local_path.
                String instance = UniqueIdGenerator.generate();
                context.extractArchive(download, instance, new File(data.getSavePath()), false);
                // The new world is looked up by the name it was given. pulled_file_id is null
                // when no node matches.
                BackupResolution resolution = manager.performBackup(Scope.localDevicesScope, false);
                FileNode node = resolution.remoteDirList != null ? resolution.remoteDirList.findNodeByName(instance) : null;
                String fileId = node != null ? node.id : null;
                Data.Builder builder = new Data.Builder()
                        .putString("pulled_file_local_path", instance)
                        .putString("pulled_file_id", fileId);
                d = builder.build();
                logEvent("share_install");
            }
        } finally {
            // Runs even when the Drive calls or extraction throw; the exception still propagates
            // to doWork.
            download.delete();
        }

        return d;
    }

    public final void shareItem(ShareData data, ShareBackupItemCallable.Action action) throws Exception {

        BackupScheduler manager = BackupScheduler.create(getApplicationContext(), data.getConfigClass());
        // Null when the input has no remote-file key; it is passed on to the callable unchanged.
        FileNode fileNode = data.getFileNode(getApplicationContext());

        BackupContext context = manager.getBackupContext();

        // The install script is read from the raw resource again on every call.
        ShareBackupItemCallable shareBackupItemCallable = new ShareBackupItemCallable(context, fileNode, action, getInstallScript());
        shareBackupItemCallable.execute();

        String event = null;
        if (action == ShareBackupItemCallable.Action.CREATE_OR_UPDATE) {
            event = "share_create_update";
        } else if (action == ShareBackupItemCallable.Action.DELETE) {
            event = "share_delete";
        } else {
            // Any other action has already been executed but is not logged.
            return;
        }

        logEvent(event);
    }

    /**
     * Reads the whole install_placeholder raw resource into memory; an IOException yields a
     * one-byte array instead of an exception.
     */
    private byte[] getInstallScript() {
        byte[] bytes;

        try (InputStream stream = context.getResources().openRawResource(R.raw.install_placeholder)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(stream, out);
            bytes = out.toByteArray();
        } catch (IOException e) {
            bytes = new byte[1];
        }

        return bytes;
    }
    
    public final void logEvent(String event) {
        analytics.logEvent(event, null);
    }

    /**
     * The executor is only null-checked; every progress update carries the same three keys:
     * progress, event code and file id.
     */
    public static Data buildProgressData(ShareExecutor executor, String googleFileId, int progress, int event) {
        Objects.requireNonNull(executor);
        Data.Builder builder = new Data.Builder();
        builder.putInt("progress", progress);
        builder.putInt("event", event);
        builder.putString("google_file_id", googleFileId);
        return builder.build();
    }

    /**
     * Wraps worker Data in two directions: setters write only to an internal builder whose build()
     * yields Data for enqueuing, while getters read only the Data given to the constructor. Values
     * set on an instance are not visible to its own getters, and getters on a no-arg instance find
     * data null.
     */
    @Keep
    public static class ShareData {

        private static final String ATTRIBUTE_REMOTE_FILE = "ShareData.remote_file";
        private static final String ATTRIBUTE_CONFIG_CLASS = "config_class";
        private static final String ATTRIBUTE_COMMAND = "command";
        private static final String ATTRIBUTE_GOOGLE_FILE_ID = "google_file_id";
        private static final String ATTRIBUTE_SAVE_PATH = "save_path";

        /**
         * Null after the no-arg constructor; set only by the Data constructor.
         */
        private Data data;

        private final Data.Builder dataBuilder;

        public ShareData() {
            this.dataBuilder = new Data.Builder();
        }

        public ShareData(Data data) {
            this.dataBuilder = new Data.Builder();
            this.data = data;
        }

        public void setFile(Context context, FileNode fileNode) {
            String json = new GsonBuilder().create().toJson(fileNode);
            // The key is the current time in milliseconds as text; two calls in the same
            // millisecond share a key, and the later JSON replaces the earlier one.
            String key = System.currentTimeMillis() + "";

            // Only the short key goes into Data; the FileNode JSON stays in the CacheStore.
            CacheStore.putString(context, "file_contents_json" + key, json);

            dataBuilder.putString(ATTRIBUTE_REMOTE_FILE, key);
        }

        public FileNode getFileNode(Context context) {
            // Null when the input lacks the key; otherwise the JSON stored by setFile under the
            // same prefix is parsed back into a FileNode.
            String key = data.getString(ATTRIBUTE_REMOTE_FILE);
            if (key != null) {
                String json = CacheStore.read(context, "file_contents_json" + key);
                return new GsonBuilder().create().fromJson(json, FileNode.class);
            }
            return null;
        }

        public void setConfigClass(Class<? extends BackupConfig> configClass) {
            dataBuilder.putString(ATTRIBUTE_CONFIG_CLASS, configClass.getName());
        }

        public void setCommand(String command) {
            dataBuilder.putString(ATTRIBUTE_COMMAND, command);
        }

        /**
         * The loaded class is cast without checking that it extends BackupConfig; returns null
         * when the attribute is absent.
         */
        @SuppressWarnings("unchecked")
        public <T extends BackupConfig> Class<T> getConfigClass() throws ClassNotFoundException {
            String configClassName = data.getString(ATTRIBUTE_CONFIG_CLASS);
            return configClassName != null ? (Class<T>) Class.forName(configClassName) : null;
        }

        public String getCommand() {
            return data.getString(ATTRIBUTE_COMMAND);
        }

        public void setGoogleFileId(String googleFileId) {
            this.dataBuilder.putString(ATTRIBUTE_GOOGLE_FILE_ID, googleFileId);
        }

        public void setSavePath(String path) {
            this.dataBuilder.putString(ATTRIBUTE_SAVE_PATH, path);
        }

        public String getGoogleFileId() {
            return data.getString(ATTRIBUTE_GOOGLE_FILE_ID);
        }

        public String getSavePath() {
            return data.getString(ATTRIBUTE_SAVE_PATH);
        }

        /**
         * Uses only the builder; the Data passed to the constructor is not merged in.
         */
        public Data build() {
            return this.dataBuilder.build();
        }
    }
}
