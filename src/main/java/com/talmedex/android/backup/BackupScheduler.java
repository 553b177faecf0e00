/*
 * Schedules and runs backups through WorkManager and hands out one lazily created BackupContext
 * per scheduler. addBackup checks an item-count limit against the item DAO, switches an inactive
 * item on, and then enqueues a one-time push request under a single unique work name, so repeated
 * requests queue behind each other. schedulePeriodicBackup writes the chosen frequency to default
 * shared preferences, where loadFrequency reads it back, and enqueues periodic work unless the
 * frequency is OFF. checkState and downloadFile start a LocalFilesTask on ContextProvider's thread
 * pool and chain a BackupContinuation onto it. performBackup instead runs the local scan, the
 * remote listing and the merge in order on the calling thread.
 */
package com.talmedex.android.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import b2.BackupFrequency;
import app.backup.db.Backup;
import app.backup.db.ItemDao;
import app.drive.transfer.DriveHelper;
import app.callbacks.CallbackDispatcher;
import backup.task.BackupContinuation;
import backup.task.BackupResolution;
import backup.task.BackupTaskSuccessListener;

import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.RemoteFileType;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.tasks.ListRemoteFilesTask;
import com.talmedex.android.backup.tasks.LocalFilesTask;
import com.talmedex.android.backup.tasks.MergeTask;
import com.talmedex.android.backup.tasks.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BackupScheduler {

    /**
     * Log tag shared by this class's log lines, built from the simple class name as
     * "BackupLog::BackupScheduler".
     */
    public static final String TAG = "BackupLog" + "::" + BackupScheduler.class.getSimpleName();
    public final Context context;
    public final BackupConfig config;
    public final ContextProvider contextProvider;
    /**
     * Filled only by ensureContext; ContextProvider goes through ensureContext directly, so this
     * can be set before cachedContext is.
     */
    public BackupContext backupContext;
    /**
     * Set on the first getBackupContext call from ensureContext, so from then on it refers to the
     * same instance as backupContext.
     */
    public BackupContext cachedContext;

    public BackupScheduler(Context context, BackupConfig config) {
        this.config = config;
        this.context = context;
        // The provider keeps a back-reference to this scheduler so its tasks can reach the config
        // and context through ensureContext.
        this.contextProvider = new ContextProvider(this);
    }

    public static BackupScheduler create(Context context,
                                         Class<? extends BackupConfig> configClass) throws Exception {

        // Needs a public constructor that takes a single Context; if there is none, getConstructor
        // throws and create passes that exception to its caller.
        BackupConfig backupConfig = configClass.getConstructor(Context.class)
                .newInstance(context.getApplicationContext());
        return new BackupScheduler(context.getApplicationContext(), backupConfig);
    }

    /**
     * Synchronized so that two concurrent adds cannot both pass the limit check before either item
     * is switched on.
     */
    public synchronized void addBackup(final FileNode node,
                                       boolean forceReencode,
                                       final String[] tags,
                                       boolean ignoreLimits) throws AddException {
        boolean enabled;
        BackupContext context = getBackupContext();
        Backup backup = context.getBackupSetup();
        int limit = backup.maxItems;
        ItemDao dao = getBackupContext().getSettings();
        // Items with status 1 count toward the limit; the lookup below matches the node by its
        // localName within the current backup's uid.
        List<BackupItem> fetchList = dao.findByStatus(1);
        BackupItem backupItem = dao.findByBackupUidAndPath(backup.uid, node.localName);
        enabled = backupItem != null ? backupItem.status == 1 : false;
        // An item that is already active skips the limit, and a maxItems of -1 means no limit.
        // Example: maxItems 5 with 5 active items throws for a new or inactive node, but passes
        // for a node whose item already has status 1.
        if (!enabled && !ignoreLimits && (limit != -1 && fetchList.size() >= limit)) {
            throw new AddException("Limit of backups reached");
        } else {
            // With no stored item, nothing is saved to the DAO here and node.backupItem ends up
            // null.
            if (backupItem == null) {
                context.getPendingDao().record(node.id, 14, 0);
            } else {
                if (backupItem.status == 0) {
                    backupItem.status = 1;
                    context.getPendingDao().record(node.id, 14, 0);
                }
                if (forceReencode) {
                    backupItem.changeHash = 0;
                    dao.save(backupItem);
                }
                dao.save(backupItem);
            }
            node.backupItem = backupItem;
            // The node id comes first in the tag list, so findWorkIdByTag(node.id) can later find
            // this request.
            List<String> tagList = new ArrayList<>();
            tagList.add(node.id);
            if (tags != null) {
                Collections.addAll(tagList, tags);
            }
            enqueueBackup(BackupOptions.DIRECTION_PUSH, 0, tagList.toArray(new String[0]));
        }
    }

    public interface BackupMarker {
    }

    /**
     * Calling build() also saves the options through CacheStore as a side effect. Both
     * setBackupOnWifiOnly(false) and buildConstraints(null) lead to NetworkType.CONNECTED.
     */
    public UUID enqueueBackup(final int direction, long initialDelayMs, final String... tags) {
        BackupOptions backupOptions = new BackupOptions.Builder(context,
                config.getClass())
                .setBackupOnWifiOnly(false)
                .setConfigClass(config.getClass())
                .setDirectionMask(direction).build();
        // The worker receives the options as JSON under the "config" key.
        Data data = new Data.Builder().putString("config", backupOptions.toJson()).build();
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest
                .Builder(BackupExecutor.class)
                .addTag("com.talmedex.android.backup.periodic_non_backup_worker")
                .addTag("immediate_backup_worker")
                .setConstraints(buildConstraints(null))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000, TimeUnit.MILLISECONDS)
                .setInputData(data);
        if (tags != null) {
            for (String tag : tags) {
                requestBuilder.addTag(tag);
            }
        }
        // A delay of zero or less leaves the request to run without delay.
        if (initialDelayMs > 0) {
            requestBuilder.setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS);
        }
        OneTimeWorkRequest nonBackupWorkRequest = requestBuilder.build();
        // APPEND_OR_REPLACE chains this request after any pending work with the same unique name;
        // if that chain failed or was cancelled, this request starts a new one.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("com.talmedex.android.backup.executor.single",
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        nonBackupWorkRequest
                );
        // The returned id can be passed to getWorkInfoLiveData to follow this request.
        return nonBackupWorkRequest.getId();
    }


    public Operation schedulePeriodicBackup(BackupOptions options) {
        // Cancels earlier periodic work first, so choosing OFF leaves no periodic backup behind.
        WorkManager.getInstance(context).cancelAllWorkByTag("com.talmedex.android.backup.periodic_backup_worker");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stores the frequency's int value; loadFrequency only recognises 1, 7 and 30.
        editor.putInt("backup_frequency_integer", options.getFrequency().value);
        editor.apply();
        // Returns null for OFF, so callers must handle a null Operation.
        if (options.getFrequency() == BackupFrequency.OFF) {
            Log.d(TAG, "Backup set to OFF");
            return null;
        }

        Data data = new Data.Builder().putString("config", options.toJson()).build();
        PeriodicWorkRequest backupWork = new PeriodicWorkRequest
                .Builder(BackupExecutor.class,
                options.getFrequency().value * 40, TimeUnit.MINUTES)
                .addTag("com.talmedex.android.backup.periodic_backup_worker")
                .setConstraints(buildConstraints(options))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30_000, TimeUnit.MILLISECONDS)
                .setInputData(data).build();
        WorkManager manager = WorkManager.getInstance(context);
        // With KEEP, this request is dropped if unfinished work with this unique name is still
        // present.
        return manager.enqueueUniquePeriodicWork("com.talmedex.android.backup.executor.periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                backupWork);
    }


    /**
     * Lazily resolved and then reused, so every call on one scheduler returns the same instance.
     */
    public BackupContext getBackupContext() {

        if (cachedContext == null) {
            cachedContext = ensureContext(this, this.context);
        }
        return cachedContext;
    }

    /**
     * The stored backup frequency; unknown values map to OFF.
     */
    public BackupFrequency loadFrequency() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never written reads as 0 and gives OFF.
        switch (preferences.getInt("backup_frequency_integer", 0)) {
            case 1:
                return BackupFrequency.DAILY;
            case 7:
                return BackupFrequency.WEEKLY;
            case 30:
                return BackupFrequency.MONTHLY;
            default:
                return BackupFrequency.OFF;
        }
    }


    /**
     * Resolves the backup context on the executor and reports the continuation's result to the callback.
     */
    public void checkState(final ContextCallback callback, boolean lookInCache) {

        // Each call submits a new LocalFilesTask to the provider's pool, so every check starts a
        // fresh local scan.
        final Task<BackupContext> contextDirectoryTask = contextProvider.getContextTask();
        // The same listener class handles both outcomes, told apart by its second argument.
        contextDirectoryTask.continueWithTask(new BackupContinuation(contextProvider, true, lookInCache, 0))
                .addOnSuccessListener(new BackupTaskSuccessListener(callback, 0))
                .addOnFailureListener(new BackupTaskSuccessListener(callback, 1));
    }

    /**
     * Builds the file node of an already backed-up local file.
     */
    public FileNode createFileNode(File f) {

        // Looks up the item by the context's version used as the backup uid and by the bare file
        // name, so files in different folders with the same name match the same item.
        BackupContext context = getBackupContext();
        BackupItem backupItem =
                context.getSettings().findByBackupUidAndPath(context.getVersion(),
                        f.getName());
        final String remotePath = context.buildRemotePath(RemoteFileType.CONTENT,
                backupItem.filePath,
                backupItem.revision,
                backupItem.changeHash
        );
        String[] pathPieces = remotePath.split("/");
        // Takes the third "/"-separated segment: "a/b/c/d" splits into a, b, c, d and yields "c",
        // while "/a/b" yields "b" because of the empty leading segment.
        final String localName = pathPieces[2];
        VNode node = context.createRootNode();
        String remoteFullPath = remotePath;
        String fileName = localName;
        long size = 0L;
        boolean directory = false;
        boolean synced = true;
        // File.lastModified returns 0 when the local file does not exist.
        long lastModified = new File(context.getLocalFolder(), backupItem.filePath).lastModified();
        return new FileNode(node,
                remoteFullPath,
                fileName,
                null,
                size,
                directory,
                synced,
                lastModified,
                context.config,
                true,
                null);
    }

    public interface ContextCallback {
        void onSuccess(BackupResolution resolution);

        void onFailure(Exception e);
    }

    /**
     * Runs the local scan, the remote listing and the merge synchronously.
     */
    public BackupResolution performBackup(Scope scope, boolean persistInCache) throws Exception {

        // All of these calls return the same cached context, and the order matters: local scan,
        // then remote listing, then merge.
        final BackupContext context1 = getBackupContext();
        new LocalFilesTask(context1, null).call();
        final BackupContext context2 = getBackupContext();
        new DriveHelper(context2.context);
        final BackupContext context3 = getBackupContext();
        ListRemoteFilesTask task = new ListRemoteFilesTask(context3,
                scope,
                persistInCache);
        final BackupContext context4 = getBackupContext();
        GFileDirList list = task.call();
        // The stored items are read after the remote listing has run; a null result is turned into
        // an empty list so MergeTask always gets a collection.
        Collection<BackupItem> itemList = context2.getSettings().
                findByBackupUid(context2.getVersion());
        if (itemList == null) {
            itemList = Collections.emptyList();
        }
        Log.d("BackupLog::DriveBackup", " ----------------------------------------------------- ");
        Log.d("BackupLog::DriveBackup", "                LOCAL DB LIST ");
        Log.d("BackupLog::DriveBackup", " ----------------------------------------------------- ");
        for (BackupItem item : itemList) {
            Log.d("BackupLog::DriveBackup", "Entry: " + item.toString());
        }
        Log.d("BackupLog::DriveBackup", " ----------------------------------------------------- ");

        return new MergeTask(context4, list, itemList).call();
    }

    /**
     * Resolves the backup context asynchronously and reports the node to the callback.
     */
    public void downloadFile(FileNode node, FileCallback callback) {

        Task<BackupContext> task = contextProvider.getContextTask();
        // Always asks the continuation to look in the cache; success goes to a dispatcher that
        // holds the node, and failure goes to a dispatcher class from a different package.
        task.continueWithTask(new BackupContinuation(contextProvider, true, true, 0)).addOnSuccessListener(new CallbackDispatcher(callback, node)).addOnFailureListener(new app.dispatch.CallbackDispatcher(callback));
    }

    public interface FileCallback {
        void onFileReady(FileNode node);

        void onFailure(Exception e);
    }


    /**
     * Static and unsynchronized; creates at most one BackupContext per scheduler when calls do not
     * overlap.
     */
    public static BackupContext ensureContext(BackupScheduler instance, Context context) {

        if (instance.backupContext == null) {
            instance.backupContext = new BackupContext(context, instance.config);
        }
        return instance.backupContext;
    }

    public static Constraints buildConstraints(BackupOptions options) {
        Constraints.Builder builder = new Constraints.Builder();
        // A null options object means no Wi-Fi restriction: only wifi-only options ask for an
        // UNMETERED network.
        boolean onWifiOnly = options == null ? false : options.isBackupOnWifiOnly();
        builder.setRequiredNetworkType(onWifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED);
        return builder.build();
    }


    public static class ContextProvider {

        /**
         * Eight threads shared by every context task this scheduler starts.
         */
        public final ExecutorService executor = Executors.newFixedThreadPool(8);
        public BackupScheduler owner;

        public ContextProvider(BackupScheduler owner) {
            this.owner = owner;
        }

        public Task<BackupContext> getContextTask() {

            return Tasks.call(executor, new LocalFilesTask(ensureContext(owner, owner.context), null));

        }
    }

    public UUID findWorkIdByTag(String tag) {
        // get() below blocks the calling thread until WorkManager answers.
        Future<List<WorkInfo>> futureWorkInfos = WorkManager.getInstance(context).getWorkInfosByTag(tag);
        List<WorkInfo> workInfos = Collections.emptyList();
        // On failure the error is logged and the empty list is kept, so the method returns null.
        try {
            workInfos = futureWorkInfos.get();
        } catch (ExecutionException e) {
            Log.d(TAG, "ExecutionException in isWorkScheduled: " + e);
        } catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException in isWorkScheduled: " + e);
        }
        // Returns the first RUNNING or ENQUEUED match; blocked, finished and cancelled work is
        // skipped.
        for (final WorkInfo workInfo : workInfos) {
            WorkInfo.State state = workInfo.getState();
            if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                return workInfo.getId();
            }
        }
        return null;
    }

    public LiveData<WorkInfo> getWorkInfoLiveData(final UUID workId) {
        return WorkManager.getInstance(context).getWorkInfoByIdLiveData(workId);
    }
}
