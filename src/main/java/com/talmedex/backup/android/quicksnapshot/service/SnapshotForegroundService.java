/*
 * Foreground service that keeps an ongoing notification for the folder currently in use and
 * attaches a pending intent for it that is sent to the snapshot receiver. onStartCommand creates
 * the channel and enters the foreground with a placeholder. It then either cancels and stops when
 * no notification can be built, or starts a 12-second timer and a WorkManager observer for the
 * immediate-backup tag. buildNotification takes the title and progress from the public
 * snapshotState field and caches the builder in notificationBuilder. postNotification posts the
 * result, and onDestroy cancels the timer and observer and clears the cached folder.
 */
package com.talmedex.backup.android.quicksnapshot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.backup.android.BCApplication;
import com.talmedex.backup.android.quicksnapshot.broadcastreceiver.SnapshotBroadcastReceiver;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.database.data.EventData;

import callbacks.SnapshotUpdateRunnable;
import callbacks.WorkStateCallback;

import e0.n_2;
import e0.r;

import filesystem.FileSystem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import observer.WorkInfoObserver;

import settings.SettingsStore;

import storage.BackupKey;
import storage.BackupSettings;

public class SnapshotForegroundService extends Service {
    private static final String TAG = "SnapshotForegroundSvr";

    private static final int SNAPSHOT_NOTIFICATION_ID = 109;
    private static final String SNAPSHOT_NOTIFICATION_CHANNEL = "com.sampledev.backup.android.backup.SNAPSHOT_NOTIFICATION_CHANNEL";
    private static final String SNAPSHOT_NOTIFICATION_GROUP = "com.sampledev.backup.android.backup.NOTIFICATION_GROUP";
    private static final String IMMEDIATE_BACKUP_WORKER_TAG = "com.sampledev.backup.android.backup.immediate_backup_worker";

    /**
     * One observer instance, so the same object can be removed from the LiveData before it is
     * registered again.
     */
    public final WorkInfoObserver workObserver;

    /**
     * Kept so observeBackupWork can detach from the exact LiveData it attached to.
     */
    private LiveData<List<WorkInfo>> workInfoLiveData;

    /**
     * Null until set from outside; while it is null the title reads "Expand for options".
     */
    public SnapshotState snapshotState;

    /**
     * Cached builder; setting it to null makes the next buildNotification create a fresh one with
     * a new pending intent.
     */
    public n_2 notificationBuilder;
    /**
     * Created in onStartCommand after the first startForeground. While it is null,
     * postNotification posts nothing but still updates lastNotificationTime.
     */
    public r notificationManager;

    /**
     * Static, so a request set here outlives any one service instance; buildNotification clears it
     * after a single rebuild.
     */
    public static boolean forceNotificationUpdate = false;

    /**
     * The name is looked up again only when the folder key changes or the name is null.
     */
    public String currentFolderName = null;
    public BackupKey currentPlayingFolder = null;

    /**
     * Incremented before each PendingIntent, giving request codes 1, 2, 3 and so on, so a new
     * intent does not match an earlier one that has the same action.
     */
    public int pendingIntentCounter = 0;

    public long lastNotificationTime = 0;

    public final TimerHolder timerHolder = new TimerHolder();

    public SnapshotForegroundService() {
        super();

        workObserver = new WorkInfoObserver(new WorkStateCallback(this));
    }

    public static final void startOrStopService(Context context) {
        if (SettingsStore.isSnapshotEnabled()) {
            Intent intent = new Intent(context, SnapshotForegroundService.class);
            // From API 26 a separate start call is used. When snapshots are disabled, stopService
            // ends any running instance, which runs the onDestroy cleanup.
            if (Build.VERSION.SDK_INT >= 26) {
                f0.b_2.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(new Intent(context, SnapshotForegroundService.class));
        }
    }

    /**
     * Returns null when the app is not configured or no current folder is found. Otherwise it
     * returns a notification whose text depends on snapshotState.
     */
    public final Notification buildNotification(boolean updateProgress) {
        long start;
        String info = null;
        FileSystem appComponent = getActiveManager();
        if (appComponent != null) {
            boolean storageReady = true;
            // A NullPointerException while checking readiness is printed and the storage counts as
            // ready, so the method goes on.
            try {
                storageReady = appComponent.getBackupManager().createContext().config.getStorage().isReady();
            } catch (NullPointerException exc) {
                exc.printStackTrace();
            }
            if (storageReady) {
                start = System.currentTimeMillis();
                BackupContext backupContext = appComponent.getBackupManager().createContext();
                BackupSettings backupSettings = backupContext.getStorage();
                BackupKey folder = null;
                // Any Throwable from the lookup leaves folder null, and the method then returns
                // null further down.
                try {
                    folder = backupSettings.findCurrentPlayingFolder(backupContext.getLocalBackupFolder());
                } catch (Throwable t) {
                    // No folder is shown when the lookup fails
                }
                Log.d(TAG, "findCurrentPlayingFolder executed in " + (System.currentTimeMillis() - start) + " ms");

                if (folder != null) {
                    // The name is recomputed only on a folder change. Resetting
                    // notificationBuilder makes the next build attach a pending intent that
                    // carries the new folder key.
                    if (currentPlayingFolder == null || !currentPlayingFolder.equals(folder) || currentFolderName == null) {
                        notificationBuilder = null;

                        currentPlayingFolder = folder;
                        String key = currentPlayingFolder.getKey();
                        String result = appComponent.getBackupManager().createContext().getItemDescription(key).name;
                        currentFolderName = result;
                    }
                    info = currentFolderName;
                }
            }
        }

        if (info == null) return null;

        if (currentPlayingFolder == null) return null;

        String title;
        String subtitle =  "";
        int progressMax = 0, progressValue = 0;
        if (snapshotState != null) {
            // An ENQUEUED work state counts as a progress update. With a status other than 1,
            // progressValue stays 0 and the zero-progress branch below is taken.
            updateProgress = updateProgress || snapshotState.workInfo.getState() == WorkInfo.State.ENQUEUED;

            switch (snapshotState.eventData.status) {
                case 1: {
                    // Status 1 shows the percentage, for example "Snapshot in progress 40 %", and
                    // sets max 100 and value 40 for the progress branch.
                    title = "Snapshot in progress " + snapshotState.eventData.progress + " %";
                    progressMax = 100;
                    progressValue = snapshotState.eventData.progress;
                    updateProgress = true;
                    break;
                }
                case 104:
                case 4: {
                    title = "Error snapshotting. Please try again";
                    break;
                }
                // Status 3 shows the time of the last snapshot and drops the cached builder so a
                // fresh one is built below.
                case 3: {
                    // Force a creation of a new notification
                    notificationBuilder = null;

                    // The relative string has a resolution of one second and turns into an
                    // absolute date once the time is more than a week old.
                    title = "Last snapshot: " + DateUtils.getRelativeDateTimeString(this, snapshotState.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
                    break;
                }
                default:
                    // Any other status leaves the title empty.
                    title = subtitle;
            }
        } else {
            title = "Expand for options";
        }

        // Create the notification
        if (notificationBuilder == null || forceNotificationUpdate || updateProgress) {
            forceNotificationUpdate = false;

            // Create the notification
            n_2 b = new n_2(this, SNAPSHOT_NOTIFICATION_CHANNEL);

            b.e("Current: " + info);

            b.v = true;
            b.u.icon = R.drawable.ic_logo_notification;

            b.f(BitmapFactory.decodeResource(getResources(), R.drawable.logo));

            b.s = 2;

            b.o = SNAPSHOT_NOTIFICATION_GROUP;
            b.u.when = 0;
            b.i = 2;

            CharSequence tickerText = getText(R.string.ticker_text);

            b.j(tickerText);

            notificationBuilder = b;

            FileSystem activeComponent = BCApplication.instance.getAppComponent();
            String world = this.currentPlayingFolder.getKey();
            // Picks the label: "take snapshot" for folders already backed up, "add to backup"
            // otherwise. Both send ACTION_SNAPSHOT with the folder key, and the receiver handles
            // either one with its add-to-backup task.
            boolean alreadyBackedUP = activeComponent.getBackupManager().createContext().database.isBackedUp(world);

            if (!updateProgress) {
                PendingIntent pendingIntent = null;
                if (alreadyBackedUP) {
                    // Take snapshot
                    Intent intent = new Intent(this, SnapshotBroadcastReceiver.class);
                    intent.setAction("ACTION_SNAPSHOT");
                    intent.putExtra("ACTION_SNAPSHOT_EXTRA_NOTIFICATION_ID", SnapshotBroadcastReceiver.defaultNotificationId);
                    intent.putExtra("WORLD_FOLDER", currentPlayingFolder.getKey());

                    // From API 31 PendingIntent creation requires an explicit mutability flag, so
                    // FLAG_IMMUTABLE is included there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getBroadcast(this, ++pendingIntentCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(this, ++pendingIntentCounter, intent, 0);
                    }

                    notificationBuilder.a(R.drawable.snapshot_icon_24, getString(R.string.action_take_snapshot_label), pendingIntent);

                } else {
                    // Add to backup
                    Intent intent = new Intent(this, SnapshotBroadcastReceiver.class);
                    intent.setAction("ACTION_SNAPSHOT");
                    intent.putExtra("ACTION_SNAPSHOT_EXTRA_NOTIFICATION_ID", SnapshotBroadcastReceiver.defaultNotificationId);
                    intent.putExtra("WORLD_FOLDER", currentPlayingFolder.getKey());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getBroadcast(this, ++pendingIntentCounter, intent, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getBroadcast(this, ++pendingIntentCounter, intent, 0);
                    }

                    notificationBuilder.a(R.drawable.snapshot_icon_24, getString(R.string.action_add_to_backup_label), pendingIntent);
                }
            }
        }

        n_2 b2 = notificationBuilder;
        // In progress mode a zero value takes the first branch; 40 % passes (100, 40, false).
        // Outside progress mode the values (0, 0, false) and the title are used.
        if (updateProgress) {
            if (progressValue == 0) {
                b2.d("");
                notificationBuilder.h(0, 0, true);
            } else {
                b2.h(progressMax, progressValue, false);
            }
        } else {
            b2.h(0, 0, false);
            notificationBuilder.d(title);
        }

        // Build the notification
        return notificationBuilder.b();
    }

    /**
     * Null when the app is not configured; callers take null to mean there is nothing to show.
     */
    public FileSystem getActiveManager() {
        if (!BCApplication.instance.isConfigured()) return null;

        return BCApplication.instance.getAppComponent();
    }

    /**
     * Returns early when no component is active. Registering first detaches any earlier LiveData
     * so the observer is never attached twice. observeForever has no lifecycle, so the false call
     * from onDestroy is what detaches it.
     */
    public void observeBackupWork(boolean register) {
        FileSystem fileSystem = getActiveManager();
        if (fileSystem == null) return;

        if (register) {
            BackupManager backupManager = fileSystem.getBackupManager();
            WorkInfoObserver workObserver = this.workObserver;
            if (workInfoLiveData != null) workInfoLiveData.removeObserver(workObserver);
            workInfoLiveData = WorkManager.getInstance(backupManager.context)
                    .getWorkInfosByTagLiveData(IMMEDIATE_BACKUP_WORKER_TAG);
            workInfoLiveData.observeForever(workObserver);
        } else {
            BackupManager backupManager = fileSystem.getBackupManager();
            WorkInfoObserver workObserver = this.workObserver;
            if (workInfoLiveData != null) {
                workInfoLiveData.removeObserver(workObserver);
                workInfoLiveData = null;
            }
        }
    }

    /**
     * Posts under the fixed id 109 with a null tag, which replaces the foreground notification in
     * place.
     */
    public void postNotification(boolean updateProgress) {
        Notification notification = buildNotification(updateProgress);

        // A null notification returns early, and lastNotificationTime keeps its old value.
        if (notification == null) return;

        if (notificationManager != null) {
            boolean useSideChannel = false;
            Bundle bundle = notification.extras;
            if (bundle != null) {
                // When the "android.support.useSideChannel" extra is set, the notification is
                // wrapped with the package name in r.b_2 and handed to the compat manager, and the
                // system notification with the same id is cancelled.
                useSideChannel = bundle.getBoolean("android.support.useSideChannel");
            }

            if (useSideChannel) {
                r.b_2 sideChannelNotification = new r.b_2(notificationManager.a_5.getPackageName(), notification);
                notificationManager.b(sideChannelNotification);

                NotificationManager notmgr = notificationManager.b;
                notmgr.cancel(null, SNAPSHOT_NOTIFICATION_ID);
            } else {
                NotificationManager notmgr = notificationManager.b;
                notmgr.notify(null, SNAPSHOT_NOTIFICATION_ID, notification);
            }
        }

        lastNotificationTime = System.currentTimeMillis();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both the task and the timer are cancelled, so no scheduled update runs after destroy.
        // Then the observer is detached and the cached folder state is reset.
        TimerHolder timerHolder1 = timerHolder;
        TimerTask task = timerHolder1.task;
        if (task != null) task.cancel();
        Timer timer = timerHolder1.timer;
        if (timer != null) timer.cancel();

        observeBackupWork(false);

        currentFolderName = null;
        currentPlayingFolder = null;
        lastNotificationTime = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Anything short of a full start falls through to stopForeground, stopSelf and
        // START_NOT_STICKY, so the system does not recreate the service.
        boolean isFullyStarted = false;
        if (BCApplication.instance.isConfigured()) {

            // A channel must exist on API 26 and above before posting. Creating one again with the
            // same id only updates its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String name = getString(R.string.channel_name);
                String description = getString(R.string.snapshot_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(SNAPSHOT_NOTIFICATION_CHANNEL, name, importance);
                mChannel.setDescription(description);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
            }

            // A placeholder notification lets startForeground run at once, before the folder
            // lookup in buildNotification, which can take measurable time.
            n_2 b = new n_2(this, SNAPSHOT_NOTIFICATION_CHANNEL);

            b.e("");

            b.v = true;
            b.u.icon = R.drawable.ic_logo_notification;

            b.f(BitmapFactory.decodeResource(getResources(), R.drawable.logo));

            b.s = 2;

            b.o = SNAPSHOT_NOTIFICATION_GROUP;
            b.u.when = 0;

            CharSequence tickerText = getText(R.string.ticker_text);

            b.j(tickerText);

            // Replaced in buildNotification as soon as a folder is first found, because
            // currentPlayingFolder starts out null.
            notificationBuilder = b;

            startForeground(SNAPSHOT_NOTIFICATION_ID, b.b());

            notificationManager = new r(this);

            Notification notification = buildNotification(false);
            // With nothing to show, the placeholder is cancelled and the service stops below. On
            // API 19 and below an extra request built from the package name also goes to the
            // compat manager.
            if (notification == null) {
                r notificationManagerCompat = notificationManager;
                NotificationManager notificationManager = notificationManagerCompat.b;
                notificationManager.cancel(null, SNAPSHOT_NOTIFICATION_ID);
                if (Build.VERSION.SDK_INT <= 19) {
                    r.a_2 task = new r.a_2(notificationManagerCompat.a_5.getPackageName());
                    notificationManagerCompat.b(task);
                }
            } else {
                startForeground(SNAPSHOT_NOTIFICATION_ID, notification);

                // The update period is 12 seconds and the first run comes after 1 second. Any
                // earlier timer and task are cancelled first, so repeated start commands do not
                // stack timers.
                long timing = 12 * 1000;

                TimerHolder timerHolder = this.timerHolder;

                SnapshotUpdateRunnable snapshotUpdateRunnable = new SnapshotUpdateRunnable(this);
                TimerTask task = timerHolder.task;
                if (task != null) task.cancel();
                Timer timer = timerHolder.timer;
                if (timer != null) timer.cancel();

                Timer timer2 = new Timer();
                timerHolder.timer = timer2;
                RunnableTimerTask timerTask = new RunnableTimerTask(snapshotUpdateRunnable);
                timerHolder.task = timerTask;

                // java.util.Timer runs the task on its own background thread, not the main thread.
                timer2.scheduleAtFixedRate(timerTask, 1000, timing);

                observeBackupWork(true);

                isFullyStarted = true;
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        if (isFullyStarted) return START_STICKY;

        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Snapshot status read by buildNotification: eventData gives the status and progress,
     * timestamp feeds the "Last snapshot" time, and workInfo supplies the ENQUEUED check.
     */
    public static final class SnapshotState {
        public WorkInfo workInfo;
        public long timestamp;
        public EventData eventData;

        public SnapshotState(WorkInfo workInfo, long ts, EventData eventData) {
            this.workInfo = workInfo;
            this.timestamp = ts;
            this.eventData = eventData;
        }
    }

    /**
     * Keeps the timer and its task together so both can be cancelled in onStartCommand and in
     * onDestroy.
     */
    public static final class TimerHolder {
        public Timer timer;
        public RunnableTimerTask task;
    }
}
