/*
 * Keeps a foreground notification for the newest file in the local backup folder, titled with that
 * world's level name. Its action buttons broadcast to SnapshotBroadcastReceiver.
 * startOrStopService starts or stops the service according to the preference. onStartCommand
 * creates the channel and builds the notification. If there is a world, the service enters the
 * foreground, polls every 12 seconds and observes WorkManager infos for the backup worker tag.
 * Otherwise it enters the foreground with a placeholder and stops itself at once.
 * notificationBuilder, currentFile and currentWorld persist between calls. A builder set to null,
 * or the rebuildNotification flag, makes the next buildNotification call recreate the actions.
 */
package com.talmedex.android.quicksnapshot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.backup.db.EventTracker;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.quicksnapshot.broadcastreceiver.SnapshotBroadcastReceiver;
import com.talmedex.android.storage.StorageLocation;

import app.backup.ui.PreferenceHelper;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.dispatch.CallbackDispatcher;
import observers.DelegatingObserver;
import polling.NotificationPollTask;

public class SnapshotForegroundService extends Service
{
  /**
   * A static flag that forces the next buildNotification call to recreate the builder; that call
   * resets it.
   */
  public static boolean rebuildNotification = false;

  public NotificationCompat.Builder notificationBuilder;
  public NotificationManagerCompat notificationManager;

  public String currentWorld = null;
  /**
   * Increases with every PendingIntent built, so each one gets a distinct request code.
   */
  public int requestCounter = 0;
  /**
   * The latest work state, used for progress and status text; while it is null, the text stays
   * "Expand for options".
   */
  public SnapshotState snapshotState;
  /**
   * currentFile and currentWorld cache the newest backup file and its level name, so the
   * description is read again only when that file changes.
   */
  public File currentFile = null;
  public final TimerHolder timers = new TimerHolder();
  public long lastNotifyTime = 0;

  /**
   * The service is not a LifecycleOwner, so this observer is attached with observeForever and must
   * be removed in onDestroy.
   */
  public final Observer<List<WorkInfo>> workInfoObserver = new DelegatingObserver(new CallbackDispatcher(this));
  private LiveData<List<WorkInfo>> workInfoLiveData = null;

  @Override
  public IBinder onBind(Intent intent)
  {
    // Returns null, so the service can only be started and cannot be bound.
    return null;
  }

  public final BCFilesystem getFilesystem()
  {
    // Calls createFilesystem on every access, so callers do not share one instance through this
    // method.
    return BCApplication.instance.createFilesystem();
  }

  static public void startOrStopService(Context context)
  {
    final boolean serviceEnabled = PreferenceHelper.isNotificationActionsEnabled(context);
    Intent intent = new Intent(context, SnapshotForegroundService.class);

    if (serviceEnabled)
    {
      // From Android O onward, a service started from the background must be started as a
      // foreground service and must then call startForeground soon. onStartCommand therefore
      // always calls it, even when there is nothing to show.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ContextCompat.startForegroundService(context, intent);
      else
        context.startService(intent);
    }
    else
      context.stopService(new Intent(context, SnapshotForegroundService.class));
  }

  /**
   * Builds a notification to show the most recent backup.
   *
   * Returns null if there is no world to show.
   */
  public final Notification buildNotification(boolean haveWork)
  {
    // Which world are we visible for?
    BCFilesystem filesystem = getFilesystem();
    String newWorld = null;

    File[] files;
    File newFile = null;
    boolean storageAvailable = true;

    try
    {
      // Storage that reports itself unavailable suppresses the notification. A null storage, or a
      // null anywhere in this chain, leaves storageAvailable true.
      StorageLocation storage = filesystem.backupManager.getBackupContext().config.getStorage();
      if (storage != null && !storage.isAvailable())
        storageAvailable = false;
    }
    catch (NullPointerException e)
    {
      // Missing configuration is treated like available storage
    }

    if (storageAvailable)
    {
      files = filesystem.backupManager.getBackupContext().listBackupFiles();
      if (files != null)
      {
        for (File f : files)
        {
          // Picks the file with the latest modification time; when times are equal, the earlier
          // file is kept. For example, times of 100, 300 and 200 select the second file.
          if (newFile == null || newFile.lastModified() < f.lastModified())
            newFile = f;
        }
      }
      if (newFile != null)
      {
        if (currentFile == null || !currentFile.equals(newFile) || currentWorld == null)
        {
          // A different newest file means stale titles and action extras, so the builder is
          // dropped to force a full rebuild.
          notificationBuilder = null;
          currentFile = newFile;
          String folderName = newFile.getName();
          editor.MetadataWriter.ItemDescription desc = filesystem.backupManager.getBackupContext().readDescription(folderName);
          currentWorld = desc.levelName;
        }

        newWorld = currentWorld;
      }
    }

    // Returns null when storage is unavailable, the folder has no files, or the description has no
    // level name. In each case the callers post nothing.
    if (newWorld == null)
      return null;


    if (currentFile == null)
      return null;

    String text = "Expand for options";
    int total = 0, current = 0;
    if (snapshotState != null)
    {
      // Queued work counts as work, so the notification shows a progress bar instead of action
      // buttons.
      if (snapshotState.workInfo.getState() == WorkInfo.State.ENQUEUED)
        haveWork = true;

      switch (snapshotState.progress.event)
      {
        case 3:
          // Finished
          notificationBuilder = null;
          text = "Last snapshot: " + DateUtils.getRelativeDateTimeString(this, snapshotState.timestamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
          break;
        case 1:
          // Running, with percentage
          text = "Snapshot in progress " + snapshotState.progress.pct + " %";
          // Example: a pct of 40 gives the text "Snapshot in progress 40 %" and a determinate bar
          // of 40 out of 100.
          current = snapshotState.progress.pct;
          total = 100;
          haveWork = true;
          break;
        case 4:
        case 102:
          text = "Error snapshotting. Please try again";
          break;
        default:
          text = "";
      }
    }

    // Redo the Builder if we nuked it
    if (notificationBuilder == null || rebuildNotification || haveWork)
    {
      rebuildNotification = false;

      notificationBuilder = new NotificationCompat.Builder(this, "com.example.android.backup.SNAPSHOT_NOTIFICATION_CHANNEL");
      notificationBuilder.setContentTitle("Current: " + newWorld);
      notificationBuilder.setSilent(true);
      notificationBuilder.setSmallIcon(R.drawable.icon_24);
      notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
      notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
      notificationBuilder.setGroup("com.example.android.backup.NOTIFICATION_GROUP");
      notificationBuilder.setWhen(0);
      notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
      notificationBuilder.setTicker(getText(R.string.ticker_text));

      File snapshotWorld = currentFile;
      BCFilesystem snapshotFilesystem = getFilesystem();
      BackupContext backupContext  = snapshotFilesystem.backupManager.getBackupContext();
      // The file name is looked up under the current backup version; only a status of 1 counts as
      // already backed up.
      BackupItem snapshotItem = backupContext.getSettings().findByBackupUidAndPath(backupContext.getVersion(), snapshotWorld.getName());
      boolean inBackup = snapshotItem != null && snapshotItem.status == 1;

      // Both branches send ACTION_SNAPSHOT, which the receiver routes to its backup branch; only
      // the button label differs between them.
      if (!haveWork)
      {
        if (inBackup)
        {
          // Make snapshot action
          Intent shareIntent = new Intent(this, SnapshotBroadcastReceiver.class);
          shareIntent.setAction("ACTION_SNAPSHOT");
          shareIntent.putExtra("ACTION_SNAPSHOT_EXTRA_NOTIFICATION_ID", 0);
          shareIntent.putExtra("WORLD_FOLDER", currentFile.getName());
          // Each PendingIntent gets a new request code. Without FLAG_UPDATE_CURRENT an existing
          // matching one would keep its old extras, so a new code keeps WORLD_FOLDER current.
          PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ++requestCounter, shareIntent, PendingIntent.FLAG_IMMUTABLE);
          notificationBuilder.addAction(R.drawable.snapshot_icon_24, getString(R.string.action_take_snapshot_label), pendingIntent);

          // Off action
          shareIntent = new Intent(this, SnapshotBroadcastReceiver.class);
          shareIntent.setAction("ACTION_TURN_OFF");
          shareIntent.putExtra("ACTION_SNAPSHOT_EXTRA_NOTIFICATION_ID", 0);
          shareIntent.putExtra("WORLD_FOLDER", currentFile.getName());
          pendingIntent = PendingIntent.getBroadcast(this, ++requestCounter, shareIntent, PendingIntent.FLAG_IMMUTABLE);
          notificationBuilder.addAction(R.drawable.snapshot_icon_24, getString(R.string.action_turn_off_label), pendingIntent);
        }
        else
        {
          // Add to snapshot action
          Intent shareIntent = new Intent(this, SnapshotBroadcastReceiver.class);
          shareIntent.setAction("ACTION_SNAPSHOT");
          shareIntent.putExtra("ACTION_SNAPSHOT_EXTRA_NOTIFICATION_ID", 0);
          shareIntent.putExtra("WORLD_FOLDER", currentFile.getName());
          PendingIntent pendingIntent = PendingIntent.getBroadcast(this, ++requestCounter, shareIntent, PendingIntent.FLAG_IMMUTABLE);
          notificationBuilder.addAction(R.drawable.snapshot_icon_24, getString(R.string.action_add_to_backup_label), pendingIntent);
        }
      }
    }

    // Apply progress updates
    if (haveWork)
      if (current == 0)
      {
        // Indeterminate
        notificationBuilder.setContentText("");
        notificationBuilder.setProgress(0, 0, true);
      }
      else
        // Known progress
        notificationBuilder.setProgress(total, current, false);
    else
    {
      // setProgress(0, 0, false) removes any bar left over from earlier progress before the status
      // text is shown.
      notificationBuilder.setProgress(0, 0, false);
      notificationBuilder.setContentText(text);
    }

    return notificationBuilder.build();
  }

  public final void observeWorkInfo(boolean enable)
  {
    // Prepare to deliver results
    BCFilesystem filesystem = getFilesystem();
    // The LiveData is fetched only once, so adding and removing the observer always act on the
    // same instance.
    if (workInfoLiveData == null)
      workInfoLiveData = WorkManager.getInstance(filesystem.backupManager.context).getWorkInfosByTagLiveData("immediate_notification_backup_worker");
    if (enable)
      workInfoLiveData.observeForever(workInfoObserver);
    else
      workInfoLiveData.removeObserver(workInfoObserver);
  }

  public final void updateNotification(boolean workInProgress)
  {
    Notification notification = buildNotification(workInProgress);

    // With no world, the notification already shown is left unchanged.
    if (notification == null)
      return;

    // This reuses the foreground id 109, so it replaces the service's own notification. Before
    // onStartCommand sets notificationManager, nothing is posted, although lastNotifyTime is still
    // updated.
    if (notificationManager != null) notificationManager.notify(null, 109, notification);
    lastNotifyTime = System.currentTimeMillis();
  }

  @Override
	public void onDestroy()
	{
		super.onDestroy();

    // The timer is stopped and the observer detached, so nothing updates the notification after
    // the service is gone. currentWorld and currentFile are cleared, so the next start reads the
    // description again.
    if (timers.timerTask != null)
      timers.timerTask.cancel();
    if (timers.timer != null)
      timers.timer.cancel();

    observeWorkInfo(false);
    currentWorld = null;
    currentFile = null;
    lastNotifyTime = 0;
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The manager is assigned here, so updateNotification can post only after the service has been
    // started.
    notificationManager = NotificationManagerCompat.from(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String channelName = getString(R.string.channel_name);
      String channelDescription = getString(R.string.snapshot_channel_description);
      // This id must match the channel id given to each builder in this class. Creating a channel
      // that already exists only updates its name and description.
      NotificationChannel channel = new NotificationChannel("com.example.android.backup.SNAPSHOT_NOTIFICATION_CHANNEL",
          channelName, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(channelDescription);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    Notification notification = buildNotification(false);

    boolean started = true;
    if (notification == null)
    {
      // Placeholder notification so the service can enter the foreground before stopping
      notificationBuilder = new NotificationCompat.Builder(this, "com.example.android.backup.SNAPSHOT_NOTIFICATION_CHANNEL");
      notificationBuilder.setContentTitle("");
      notificationBuilder.setSilent(true);
      notificationBuilder.setSmallIcon(R.drawable.icon_24);
      notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
      notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
      notificationBuilder.setGroup("com.example.android.backup.NOTIFICATION_GROUP");
      notificationBuilder.setWhen(0);
      notificationBuilder.setTicker(getText(R.string.ticker_text));

      // The service must satisfy the startForeground requirement before stopping. The placeholder
      // is cancelled right away, so it does not stay on screen.
      startForeground(109, notificationBuilder.build());
      notificationManager.cancel(null, 109);
      started = false;
    }
    else
    {
      // Show the world notification
      startForeground(109, notification);

      Runnable testTask = new NotificationPollTask(this, 12000);
      // Any earlier timer is cancelled first, so repeated start commands do not stack polling
      // timers.
      if (timers.timerTask != null)
        timers.timerTask.cancel();
      if (timers.timer != null)
        timers.timer.cancel();
      timers.timer = new Timer();
      timers.timerTask = new RunnableTimerTask(timers, testTask);
      // The poll task first runs after one second, then every 12 seconds at a fixed rate.
      timers.timer.scheduleAtFixedRate(timers.timerTask, 1000, 12000);
      observeWorkInfo(true);
    }

    if (started == false)
    {
      stopForeground(true);
      stopSelf();
      // START_NOT_STICKY keeps the system from recreating a service that had nothing to show.
      // START_STICKY asks it to recreate the service after the process is killed.
      return Service.START_NOT_STICKY;

    }
    else
      return Service.START_STICKY;
  }

  /**
   * Keeps the timer and its task together so onStartCommand and onDestroy can cancel both.
   */
  public static class TimerHolder
  {
    public TimerTask timerTask;
    public Timer timer;

    public TimerHolder()
    {
      timer = null;
      timerTask = null;
    }
  }

  /**
   * A snapshot of the latest work: its WorkInfo, its progress event, and the timestamp used in the
   * "Last snapshot" text.
   */
  public static class SnapshotState
  {
    public WorkInfo workInfo;
    public EventTracker.EventData progress;
    public long timestamp;

    public SnapshotState(WorkInfo i, long t, EventTracker.EventData d, String descriptionWorld)
    {
      workInfo = i;
      timestamp = t;
      progress = d;
    }
  };
}
