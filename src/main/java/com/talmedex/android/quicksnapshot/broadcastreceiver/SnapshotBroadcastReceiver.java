/*
 * Handles broadcasts that drive the snapshot notification. On boot completed it only re-evaluates
 * whether SnapshotForegroundService should run. Every other action needs a WORLD_FOLDER extra that
 * resolves to a path inside the local backup folder, and is then routed by action name.
 * ACTION_TURN_OFF disables notification actions and stops the service. ACTION_SHOW_SNAPSHOT opens
 * the main activity on that world. Any other action, such as the notification's ACTION_SNAPSHOT,
 * queues a backup under the worker tag that the service observes and refreshes the service when
 * the backup succeeds.
 */
package com.talmedex.android.quicksnapshot.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;

import app.backup.ui.PreferenceHelper;
import backup.task.BackupCallable;
import cache.BackupCache;
import app.callbacks.CallbackDispatcher;

public class SnapshotBroadcastReceiver extends BroadcastReceiver
{
  public final static int UNSET = 0;

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
   * The separator is appended so that a sibling folder sharing the prefix does not match. For
   * example, with folder /data/backups, the file /data/backups2/x does not start with
   * "/data/backups/". Likewise, a WORLD_FOLDER of "../other" resolves to /data/other and is
   * rejected.
   */
  private static boolean isInsideFolder(File folder, File file)
  {
    try
    {
      String folderPath = folder.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
      return filePath.startsWith(prefix);
    }
    catch (IOException e)
    {
      // If either path cannot be resolved, the file counts as outside, so the receiver ignores the
      // broadcast.
      return false;
    }
  }

  @Override
	public void onReceive(Context context, Intent intent)
	{
    Log.d("SnapshotBroadcastReceiver", "Action: " + intent.getAction() + "\n"
         +"World: " + intent.getStringExtra("WORLD_FOLDER") + "\n"
         +"URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n");

    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
    {
      // The service reads the notification-actions preference itself, so after a reboot it starts
      // only if the user left it enabled.
      SnapshotForegroundService.startOrStopService(context);
    }
    else
    {
      String worldFolder = intent.getStringExtra("WORLD_FOLDER");
      if (worldFolder != null)
      {
        BCFilesystem filesystem = BCApplication.instance.createFilesystem();
        BackupScheduler backupScheduler = filesystem.backupManager;

        File backupFolder = backupScheduler.getBackupContext().config.getLocalBackupFolder();

        // no backup folder yet / not initialized
        if (backupFolder == null)
          return;

        // WORLD_FOLDER is the bare folder name that the service puts into its action intents,
        // resolved here against the backup folder.
        File world = new File(backupFolder, worldFolder);

        // the world must be located inside the backup folder
        if (!isInsideFolder(backupFolder, world))
          return;

        if (intent.getAction().equals("ACTION_TURN_OFF"))
        {
          // The preference must be written before startOrStopService, because that method reads it
          // to decide whether to stop the service.
          PreferenceHelper.putBooleanPref(context, "notification_actions_enabled", false);
          SnapshotForegroundService.startOrStopService(context);
        }
        else if (intent.getAction().equals("ACTION_SHOW_SNAPSHOT"))
        {
          // Collapses the notification shade so the activity started below is visible.
          context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
          FileNode worldFileNode = backupScheduler.createFileNode(world);

          // Reset the list cache timestamp
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BackupCache.getInstance(context).context)
              .edit();
          // The write goes to the default preferences of the cache's context, and apply() commits
          // it asynchronously.
          editor.putLong("last_list_cache_ts", 0L);
          editor.apply();

          Intent i = new Intent(context, MCPEMainActivity.class);
          // Required because a receiver context is not an activity and cannot start one in an
          // existing task.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          i.putExtra("show_snapshots_for_file", worldFileNode);
          context.startActivity(i);
        }
        else
        {
          // This tag matches the one that SnapshotForegroundService.observeWorkInfo watches, so
          // the work's progress reaches the notification.
          final String[] workTag = { "immediate_notification_backup_worker" };
          // Chained onto the task that yields the backup context (a fresh local scan), so the
          // backup starts once that context is ready.
          Task task = backupScheduler.contextProvider.getContextTask();
          BackupCallable backupCallable = new BackupCallable(backupScheduler, task, world, true, workTag);
          task.continueWithTask(new CallbackDispatcher(backupScheduler, backupCallable))
              .addOnSuccessListener(new OnSuccessListener<BackupItem>()
          {
            @Override
            public void onSuccess(BackupItem backupItem)
            {
              // Restarting the service makes onStartCommand rebuild the notification from the new
              // state.
              SnapshotForegroundService.startOrStopService(context);
            }
          }).addOnFailureListener(new OnFailureListener()
          {
            @Override
            public void onFailure(Exception e)
            {
              Log.e("SnapshotBroadcastReceiver", "Received exception!", e);
              // Failures are only logged and shown as a toast; the service and notification are
              // left as they were.
              Toast.makeText(context, "Snapshotting error!", Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
	}
}
