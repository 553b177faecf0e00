/*
 * Handles broadcasts for the snapshot feature. Boot completion starts or stops the snapshot
 * service according to the settings. Any other action must carry a folder extra, which is resolved
 * under the local backup folder. The turn-off action disables notification actions and checks the
 * service state again. Every other action looks up the folder's file node and runs an
 * add-to-backup task on the backup manager's dispatcher, then attaches error and success listeners
 * to the result.
 */
package com.talmedex.backup.android.quicksnapshot.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talmedex.backup.android.BCApplication;
import com.talmedex.backup.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.remotefilesystem.FileNode;
import com.talmedex.backup.jvmcommon.work.CoroutineResult;
import com.talmedex.backup.jvmcommon.work.CoroutineToolboxKt;

import listener.ErrorListener;
import listener.SuccessListener;

import settings.SettingsStore;

import storage.BackupKey;

import task.AddFileToBackupTask;

public class SnapshotBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SnapshotBroadcastReceiver";

    public static final int defaultNotificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null, and each comparison below checks for that first.
        String action = intent.getAction();

        String log = "Action: " + action + "\n" +
                "World: " + intent.getStringExtra("WORLD_FOLDER") + "\n" +
                "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
        Log.d(TAG, log);

        // Boot handling needs no folder extra, so it is tested before the folder is checked.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            SnapshotForegroundService.startOrStopService(context);
        } else {
            String folder = intent.getStringExtra("WORLD_FOLDER");

            // Missing folders and paths that contain a ".." segment end the call here; for example
            // "worlds/../x" returns without doing anything.
            if (folder == null || !staysInBackupFolder(folder)) {
                return;
            }

            BackupManager backupManager = BCApplication.instance.getAppComponent().getBackupManager();
            BackupKey itemKey = backupManager.createContext().config.getLocalBackupFolder();

            BackupKey folderKey = new BackupKey(itemKey, folder);
            // Because the folder check runs first, ACTION_TURN_OFF also needs a valid WORLD_FOLDER
            // extra before it takes effect.
            if (action != null && action.equals("ACTION_TURN_OFF")) {
                SettingsStore.putBoolean("notification_actions_enabled", false);
                SnapshotForegroundService.startOrStopService(context);
            } else {
                CoroutineResult result;
                // Same tag string that SnapshotForegroundService watches in WorkManager.
                String[] tags = new String[]{"com.sampledev.backup.android.backup.immediate_backup_worker"};
                BackupContext backupContext = backupManager.createContext();
                FileNode node = backupContext.database.findFileNode(folderKey, backupContext);
                if (node == null) {
                    Log.e(TAG, "File node not found. Could not add to backup", new Exception("File node not found. Could not add to backup"));
                    // When the node is missing, an empty result on the same dispatcher is created,
                    // so the listener registration below runs in both branches.
                    result = new CoroutineResult<>(backupManager.workSetup.dispatcher, null);
                } else {
                    result = CoroutineToolboxKt.runCallableTask(backupManager.workSetup.dispatcher, new AddFileToBackupTask(backupManager, node, tags));
                }

                ErrorListener errorListener = new ErrorListener(context);
                result.errorListeners.add(errorListener);

                SuccessListener successListener = new SuccessListener(context);
                result.successListeners.add(successListener);
            }
        }
    }

    private static boolean staysInBackupFolder(String folder) {
        // Splits on both forward and back slashes; "a\\..\\b" gives a, .., b and returns false,
        // while "a..b" passes because only whole segments are compared.
        for (String segment : folder.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
