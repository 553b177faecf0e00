package com.talmedex.backup.android.work.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import appconfig.PathMapper;

import com.talmedex.android.backup.R;
import com.talmedex.backup.android.tasks.ShareBackupItemCallable;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.BackupConfig;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.remotefilesystem.FileNode;
import com.talmedex.backup.base.tasks.Scope;
import com.talmedex.kmm.config.AppMode$Mode;
import com.google.firebase.analytics.FirebaseAnalytics;

import files.FileUtils;

import install.IdCodec;
import install.InstallTask;
import install.Installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import naming.UniqueNameGenerator;

import storage.BackupKey;
import storage.BackupSettings;

/**
 * Worker that acts on the "command" input: "create" and "delete" share a FileNode, and "install"
 * downloads one. Any other command succeeds without doing anything.
 */
public class ShareExecutor extends Worker {

    public final Context context;
    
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
            // A missing command throws NullPointerException here, and the catch turns that into a
            // failure.
            if (data.getCommand().equals("create")) {
                action = ShareBackupItemCallable.Action.CREATE_OR_UPDATE;
                shareItem(data, action);
            } else if (data.getCommand().equals("delete")) {
                action = ShareBackupItemCallable.Action.DELETE;
                shareItem(data, action);
            } else if (data.getCommand().equals("install")) {
                d = runInstall();
            }
            Thread.sleep(500);
            // Only "install" returns output data, and it can still be null after a cancel.
            return d != null ? Result.success(d) : Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // The message under "exception" may be null.
            return Result.failure(new Data.Builder().putString("exception", e.getMessage()).build());
        }
    }

    /**
     * Downloads the file named by google_file_id to the internal-storage path. It then either
     * moves the file to save_path (FILESYSTEM_COPY mode) or copies it into the "installs" folder
     * of the installation storage.
     */
    public final Data runInstall() throws Exception {

        Data inputData = getInputData();
        ShareData data = new ShareData(inputData);
        BackupManager manager = BackupManager.create(getApplicationContext(), data.getConfigClass());
        BackupContext context = manager.createContext();

        BackupSettings internalStorage = context.getInternalStorage();
        BackupKey localInstallBackupKey = BackupContext.Companion.toBackupKey(internalStorage);

        String googleFileId = IdCodec.decodeGoogleDriveFileId(data.getGoogleFileId());

        Installer.Result result = new InstallTask(new File(localInstallBackupKey.path), new ProgressListener(this, data))
                .execute(Arrays.copyOf(new String[]{googleFileId}, 1));

        Data d = null;

        // On a cancel during download the partial file is removed and null is returned, so doWork
        // still reports success, without output.
        if (isStopped()) {
            Log.d("ShareExecutor", "Stopping share service, cleanign temp file");
            FileUtils.deleteFile(new File(localInstallBackupKey.path));
        } else {
            if (result.success) {
                String instance;
                // Two workers can run at once. Holding the class lock keeps their calls to next()
                // from overlapping.
                synchronized (UniqueNameGenerator.class) {
                    instance = UniqueNameGenerator.Companion.next();
                }
                String savePath = data.getSavePath();
                if (PathMapper.getMode() == AppMode$Mode.FILESYSTEM_COPY) {
                    BackupKey destPathBackupKey = new BackupKey(savePath);
                    context.moveWithTempName(localInstallBackupKey, instance, destPathBackupKey, null);
                    FileUtils.deleteFile(new File(localInstallBackupKey.path));
                    // The moved file is looked up by the name it was given. pulled_file_id is null
                    // when no node matches.
                    FileNode node = manager.loadState(Scope.localDevices).find(instance);
                    String fileId = node != null ? node.getId() : null;
                    Data.Builder builder = new Data.Builder()
                            .putString("pulled_file_local_path", instance)
                            .putString("pulled_file_id", fileId);
                    d = builder.build();
                } else {
                    BackupSettings internalStorageSettings = context.config.getInternalStorage();
                    BackupSettings installationStorageSettings = context.config.getInstallationStorage();
                    BackupSettings installationStorageSettings2 = context.config.getInstallationStorage();
                    // The name is the current epoch milliseconds plus ".mcworld".
                    String installName = System.currentTimeMillis() + ".mcworld";
                    BackupKey installsDest = new BackupKey(installationStorageSettings2.getPath(), "installs");
                    // The "installs" folder must exist before installKey is copied into it.
                    installationStorageSettings2.createDirectory(installsDest);
                    BackupKey installKey = new BackupKey(installsDest, installName);
                    internalStorageSettings.copyTo(localInstallBackupKey, installKey, installationStorageSettings);
                    String installationPath = installKey.path;
                    Data.Builder builder = new Data.Builder()
                            .putString("installation_path", installationPath);
                    d = builder.build();
                }
                logEvent("share_install");
            } else {
                FileUtils.deleteFile(new File(localInstallBackupKey.path));
                // Falls back to a generic message when the installer gives no error.
                throw result.error == null ? new Exception("Error installing sharing. Please try again later") : result.error;
            }
        }

        return d;
    }

    public final void shareItem(ShareData data, ShareBackupItemCallable.Action action) throws Exception {

        BackupManager manager = BackupManager.create(getApplicationContext(), data.getConfigClass());
        FileNode fileNode = data.getFileNode(getApplicationContext());

        BackupContext context = manager.createContext();

        ShareBackupItemCallable shareBackupItemCallable = new ShareBackupItemCallable(context, fileNode, action, getInstallScript());
        shareBackupItemCallable.execute();

        // Only the two actions passed in from doWork log an event. Any other returns without
        // logging.
        String event = null;
        if (action == ShareBackupItemCallable.Action.CREATE_OR_UPDATE) {
            event = "share_create_update";
        } else if (action == ShareBackupItemCallable.Action.DELETE) {
            event = "share_delete";
        } else {
            return;
        }

        logEvent(event);
    }

    private byte[] getInstallScript() {
        InputStream stream = context.getResources().openRawResource(R.raw.install_placeholder);
        byte[] bytes;

        try {
            bytes = new byte[stream.available()];
        } catch (IOException e) {
            bytes = new byte[1];
        }

        return bytes;
    }
    
    public final void logEvent(String event) {
        analytics.logEvent(event, null);
    }

    /**
     * executor is only null-checked. The result holds progress, event and google_file_id.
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
     * The enqueuing side fills an instance through the setters and build(). The worker reads a
     * second instance made from that Data. Getters throw on an instance made with the no-argument
     * constructor, because data is null there.
     */
    @Keep
    public static class ShareData {

        private static final String ATTRIBUTE_REMOTE_FILE = "ShareData.remote_file";
        private static final String ATTRIBUTE_CONFIG_CLASS = "config_class";
        private static final String ATTRIBUTE_COMMAND = "command";
        private static final String ATTRIBUTE_GOOGLE_FILE_ID = "google_file_id";
        private static final String ATTRIBUTE_SAVE_PATH = "save_path";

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
            String json = fileNode.toJson();
            String key = System.currentTimeMillis() + "";

            // Only the short key goes into Data; the FileNode JSON stays in PathMapper.
            PathMapper.put(key, json);

            dataBuilder.putString(ATTRIBUTE_REMOTE_FILE, key);
        }

        public FileNode getFileNode(Context context) {
            String key = data.getString(ATTRIBUTE_REMOTE_FILE);
            // Without a key the node is null.
            if (key != null) {
                String json = PathMapper.get(key);
                return FileNode.fromJson(json);
            }
            return null;
        }

        public void setConfigClass(Class<? extends BackupConfig> configClass) {
            dataBuilder.putString(ATTRIBUTE_CONFIG_CLASS, configClass.getName());
        }

        public void setCommand(String command) {
            dataBuilder.putString(ATTRIBUTE_COMMAND, command);
        }

        @SuppressWarnings("unchecked")
        public <T extends BackupConfig> Class<T> getConfigClass() throws ClassNotFoundException {
            String configClassName = data.getString(ATTRIBUTE_CONFIG_CLASS);
            // A missing name gives null, and an unknown name throws ClassNotFoundException.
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

        public Data build() {
            return this.dataBuilder.build();
        }
    }
}
