/*
 * Copies a list of CopyFileItem entries from one storage to another as a foreground worker with a
 * cancellable notification. doWork posts the notification, wraps the input in CopyFileData and
 * calls executeCopy. executeCopy loads the item list from PathMapper.store by the input's numeric
 * id, resolves source and destination settings from storage paths, and runs CopyFilesCallable
 * synchronously, renaming on conflict. stopSignal is shared with the callable, and onStopped sets
 * its flag while the copy runs. Start, finish and error are logged to analytics as copy_execution
 * events.
 */
package com.talmedex.backup.android.work.workmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import appconfig.PathMapper;

import cancellation.CancelState;

import com.talmedex.android.backup.R;
import com.talmedex.backup.base.revision.CopyFileItem;
import com.talmedex.backup.jvmcommon.tasks.CopyFilesCallable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import d7.c_2;

import e0.n_2;

import java.util.List;

import kotlin.reflect.KVariance;

import l6.g_2;
import l6.h_2;

import progress.ProgressCallback;

import resolver.StorageResolver;

import storage.BackupSettings;

public class CopyFileExecutor extends Worker {

    /**
     * Handed to CopyFilesCallable; onStopped sets its flag from another thread while the copy is
     * running.
     */
    public volatile CancelState stopSignal = new CancelState();

    /**
     * Stays 0 until a copy finishes, so the start event and any error event report "0".
     */
    public long elapsedMillis;
    public FirebaseAnalytics analytics;

    public CopyFileExecutor(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final ListenableWorker.Result doWork() {

        // Must be set before the first logStatus, which silently does nothing while analytics is
        // null.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        logStatus("start");

        Context context = getApplicationContext();
        String contentText = context.getString(R.string.notification_title);
        String actionTitle = context.getString(R.string.cancel_download);
        WorkManager instance = WorkManager.getInstance(context);
        // The notification action uses this intent to have WorkManager cancel this work, which in
        // turn triggers onStopped.
        PendingIntent intent = instance.createCancelPendingIntent(getId());

        // Notification channels exist only from API 26; creating a channel whose id already exists
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context = getApplicationContext();
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("BACKUP_CHANNEL", name, importance);
            channel.setDescription(description);
            // Without sound, updates posted on this channel stay silent.
            channel.setSound(null, null);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        n_2 builder = new n_2(context, "BACKUP_CHANNEL");
        builder.e(contentText);
        builder.j(contentText);
        builder.u.icon = R.drawable.ic_logo_notification;
        builder.g();
        builder.o = "com.talmedex.backup.android.backup.NOTIFICATION_GROUP";
        builder.a(android.R.drawable.ic_delete, actionTitle, intent);
        Notification notification = builder.b();

        // 10002 is the notification id; setForegroundAsync is not awaited, so the copy starts
        // without waiting for the foreground promotion.
        ForegroundInfo info = new ForegroundInfo(10002, notification);
        setForegroundAsync(info);

        getApplicationContext();

        CopyFileData copyData = new CopyFileData(getInputData());

        try {
            executeCopy(copyData);
            logStatus("finish");
            Thread.sleep(500);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            logStatus("error: " + e.getMessage());
            // No output Data is returned; the message reaches only analytics and Crashlytics.
            return Result.failure();
        }
    }

    public final void executeCopy(CopyFileData copyData) throws Exception {

        long start = System.currentTimeMillis();

        String destAbsolutePath = copyData.inputData.getString("destAbsolutePath");
        long dataId = copyData.dataId;
        // For example, dataId 42 gives the key "file_copy_executor_data_json42", and a missing id
        // gives a key ending in 0.
        String key = "file_copy_executor_data_json" + dataId;
        String data = PathMapper.store.get(key);

        b7.a_2 json = b7.a_2.d;
        c_2 module = json.b;
        g_2 itemType = h6.h_2.c(CopyFileItem.class);
        // The stored string is parsed into the List<CopyFileItem> that the cast expects.
        List<CopyFileItem> backupItems = (List<CopyFileItem>) json.c(
                e.f_2.k(module, h6.h_2.d(List.class, new h_2(KVariance.INVARIANT, itemType))), data);
        String destStoragePath = copyData.inputData.getString("destStoragePath");
        String sourceStoragePath = copyData.inputData.getString("sourceStoragePath");
        BackupSettings sourceSettings = StorageResolver.resolve(getApplicationContext(), sourceStoragePath);
        BackupSettings destSettings = StorageResolver.resolve(getApplicationContext(), destStoragePath);

        ProgressCallback callback = new ProgressCallback(this, copyData);
        // Blocks the worker thread until the copy ends or throws; a thrown exception skips the
        // timing below.
        new CopyFilesCallable(
                stopSignal,
                backupItems,
                sourceSettings,
                destAbsolutePath,
                destSettings,
                CopyFilesCallable.OnConflict.RENAME,
                CopyFilesCallable.Action.EXECUTE,
                callback
        ).call();

        elapsedMillis = System.currentTimeMillis() - start;
        // Integer division: 2500 ms logs "2 seconds".
        Log.d("CopyExecutor", "Copy executed in " + (elapsedMillis / 1000) + " seconds.");
    }

    public final void logStatus(String status) {
        if (analytics == null) {
            return;
        }

        Bundle b = new Bundle();
        b.putString("status", status);
        b.putString("elapsed_time", String.valueOf(elapsedMillis));
        // elapsed_time is sent as a string of milliseconds, not seconds.
        analytics.logEvent("copy_execution", b);
    }

    @Override
    public final void onStopped() {
        super.onStopped();
        // Set after the superclass call; the running callable sees it through the shared
        // stopSignal.
        stopSignal.stop = true;
    }

    /**
     * Keeps the input Data and the id read from it; inputData is transient, so Java serialization
     * leaves it out.
     */
    public static final class CopyFileData {

        public final long dataId;

        public transient Data inputData;

        public CopyFileData(Data inputData) {

            new Data.Builder();
            this.inputData = inputData;
            // Defaults to 0 when "file_copy_data_id" is absent.
            this.dataId = inputData.getLong("file_copy_data_id", 0);
        }
    }
}
