/*
 * A WorkManager worker that copies a list of files between two storage locations as a foreground
 * task. doWork shows the same cancellable notification as the backup worker. runCopy then loads
 * the item list as JSON from default SharedPreferences under a key built from the input's copy id,
 * resolves the source and destination storage, and runs a CopyFilesCallable that renames items on
 * name clashes. onStopped sets the CancelSignal shared with that callable, and analytics events
 * record start, finish or error.
 */
package com.talmedex.android.backup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.callbacks.CallbackDispatcher;

import com.talmedex.android.backup.revision.CopyFileItem;
import com.talmedex.android.backup.tasks.CopyFilesCallable;
import com.talmedex.android.storage.StorageLocation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.app.NotificationCompat;

import app.storage.StorageLocations;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CopyFileExecutor extends Worker {

    public FirebaseAnalytics mFirebaseAnalytics;
    public long elapsedTime;

    /**
     * fileCopyDataId defaults to 0 when the input lacks it. Example: an id of 42 makes runCopy
     * read the preference "file_copy_executor_data_json42".
     */
    public static class CopyInput {

        public final transient Data.Builder builder = new Data.Builder();
        public transient Data data;
        public Context context;
        public final long fileCopyDataId;

        public CopyInput(Context context, Data data) {
            this.context = context;
            this.data = data;
            this.fileCopyDataId = data.getLong("file_copy_data_id", 0L);
        }
    }

    /**
     * Created anew in each doWork call before the copy starts; onStopped sets its cancelled flag.
     */
    public CopyFilesCallable.CancelSignal copyState;
    public CopyFileExecutor(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Made before any other setup, so that once work has started onStopped finds a signal to
        // set.
        copyState = new CopyFilesCallable.CancelSignal();

        logStatus("start");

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
        builder.setOngoing(true);
        builder.setGroup("com.talmedex.android.backup.NOTIFICATION_GROUP");
        builder.addAction(android.R.drawable.ic_delete, cancel, intent);

        Notification notification = builder.build();

        // Uses notification id 10002, the same id BackupExecutor uses.
        setForegroundAsync(new ForegroundInfo(10002, notification));

        CopyInput input = new CopyInput(getApplicationContext(), getInputData());

        try {
            runCopy(input);
            logStatus("finish");

            Thread.sleep(500);

            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            logStatus("error: " + e.getMessage());
            return Result.failure();
        }
    }

    public final void runCopy(CopyInput input) throws Exception {
        long startTime = System.currentTimeMillis();

        String destAbsolutePath = input.data.getString("destAbsolutePath");

        String fileNodesJson = PreferenceManager.getDefaultSharedPreferences(input.context).getString("file_copy_executor_data_json" + input.fileCopyDataId, null);
        List<CopyFileItem> fileNodes = null;
        try {
            // Malformed JSON falls back to an empty list, so the callable runs with no items
            // instead of failing the worker.
            fileNodes = CopyFileItem.fromJsonArray(new JSONArray(fileNodesJson));
        } catch (JSONException e) {
            e.printStackTrace();
            fileNodes = Collections.EMPTY_LIST;
        }
        String destStorageLocationString = input.data.getString("destStoragePath");
        String sourceStorageLocationString = input.data.getString("sourceStoragePath");

        StorageLocation sourceStorage = StorageLocations.resolve(getApplicationContext(), sourceStorageLocationString);
        StorageLocation destinationStorage = StorageLocations.resolve(getApplicationContext(), destStorageLocationString);

        // name clashes in the destination are resolved by renaming
        CopyFilesCallable.OnConflict onConflict = CopyFilesCallable.OnConflict.RENAME;
        // The callable shares copyState with this worker, which is how onStopped's flag is handed
        // to it; CallbackDispatcher gets this worker and the input.
        CopyFilesCallable callable = new CopyFilesCallable(copyState, fileNodes, sourceStorage, destAbsolutePath, destinationStorage, onConflict, CopyFilesCallable.Action.EXECUTE, new CallbackDispatcher(this, input));

        callable.call();

        // elapsedTime is set only when the copy returns normally, so an error event reports 0.
        elapsedTime = System.currentTimeMillis()-startTime;

        Log.d("CopyExecutor", "Copy executed in "+(elapsedTime/1000)+" seconds.");
    }

    public final void logStatus(String status) {
        if(mFirebaseAnalytics == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("elapsed_time", String.valueOf(elapsedTime));
        // Same payload as BackupExecutor's, sent under the "copy_execution" event name.
        mFirebaseAnalytics.logEvent("copy_execution", bundle);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Set after the base call; in this class, the CancelSignal is the only link to the running
        // callable.
        copyState.cancelled = true;
    }

}
