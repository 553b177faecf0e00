/*
 * Background worker that runs the command in its input data: a full or single-file backup, a
 * remote file delete, or a remote file copy. doWork picks the command and runs it under a
 * foreground notification; any thrown exception becomes a failed result that is reported to
 * Crashlytics. runBackup runs BackupRun, loads the device state, then pushes and pulls according
 * to direction bits in the parsed BackupOptions. One BackupManager is created lazily and reused
 * for the whole run. One CancelState is shared with the push and pull tasks so that onStopped can
 * flag cancellation.
 */
package com.talmedex.backup.android.work.workmanager;

import a8.WorkStates;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.talmedex.android.backup.R;
import com.talmedex.backup.android.config.BackupOptions;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.remotefilesystem.FileNode;
import com.talmedex.backup.base.revision.PullRevision;
import com.talmedex.backup.base.tasks.Scope;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import d3.BackupProgressListener;
import d3.PullProgressListener;
import d3.SingleFilePullListener;

import e0.NotificationBuilder;

import e3.ResolutionResult;

import i5.SharedPrefsHolder;

import j2.PathMapper;

import java.util.Collections;

import q3.BackupRun;
import q3.BackupTask;
import q3.CancelState;
import q3.PullTask;
import q3.RemoteFileCopier;
import q3.RemoteFileDeleter;

public class BackupExecutor extends Worker {
	public BackupManager backupManager = null;
	/**
	 * Created in doWork from the work id; it is null until then, which onStopped allows for.
	 */
	public CancelState cancelState;
	public int pushCount = 0;
	public int processedCount = 0;
	public FirebaseAnalytics analytics;
	/**
	 * Milliseconds taken by the last runBackup. It stays 0 when runBackup was not reached or
	 * threw, and logStatus sends it with every event.
	 */
	public long elapsedTime;

	public static boolean supportsChannels() {
		return Build.VERSION.SDK_INT >= 26;
	}

	public BackupExecutor(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
	}

	/**
	 * Reports event 51 at 0 percent, runs the copy, reloads state for all devices, then reports
	 * event 52 at 100 percent. A failing copy is reported as event 54 and not rethrown, so doWork
	 * still succeeds. Does nothing when the input has no remote file.
	 */
	public final void copyRemoteFile(WorkInput workInput) throws Exception {
		getApplicationContext();
		FileNode remoteFile = workInput.getRemoteFile();
		BackupManager backupManager = getBackupManager(workInput);
		if (remoteFile != null) {
			setProgressAsync(progressData(remoteFile, 0, 51));
			RemoteFileCopier remoteFileCopier = new RemoteFileCopier(backupManager.createContext(), remoteFile);
			try {
				remoteFileCopier.execute();
			} catch (Exception e) {
				setProgressAsync(progressData(remoteFile, 0, 54));
				return;
			}
			backupManager.loadState(Scope.allDevices);
			setProgressAsync(progressData(remoteFile, 100, 52));
		}
	}

	/**
	 * Both builders use notification id 10002 with the same channel and group, so a progress
	 * notification replaces this one instead of adding another. The action cancels this work by
	 * its id.
	 */
	public final ForegroundInfo createForegroundInfo() {
		Context applicationContext = getApplicationContext();
		String title = applicationContext.getString(R.string.notification_title);
		String cancelDownload = applicationContext.getString(R.string.cancel_download);
		PendingIntent createCancelPendingIntent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(getId());
		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel();
		}
		NotificationBuilder notificationBuilder = new NotificationBuilder(applicationContext, "BACKUP_CHANNEL");
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setTicker(title);
		notificationBuilder.notification.icon = R.drawable.ic_logo_notification;
		notificationBuilder.setOngoing();
		notificationBuilder.groupKey = "com.talmedex.backup.android.backup.NOTIFICATION_GROUP";
		notificationBuilder.addAction(android.R.drawable.ic_delete, cancelDownload, createCancelPendingIntent);
		Notification notification = notificationBuilder.build();
		return new ForegroundInfo(10002, notification);
	}

	public final ForegroundInfo createProgressForegroundInfo(String message, int progress) {
		Context applicationContext = getApplicationContext();
		String cancelDownload = applicationContext.getString(R.string.cancel_download);
		PendingIntent createCancelPendingIntent = WorkManager.getInstance(applicationContext).createCancelPendingIntent(getId());
		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel();
		}
		NotificationBuilder notificationBuilder = new NotificationBuilder(applicationContext, "BACKUP_CHANNEL");
		notificationBuilder.setContentTitle(message);
		notificationBuilder.setTicker(message);
		// A progress of -1 shows an indeterminate bar; otherwise, for example, 40 shows 40 of 100.
		notificationBuilder.setProgress(100, progress, progress == -1);
		notificationBuilder.notification.icon = R.drawable.ic_logo_notification;
		notificationBuilder.setOngoing();
		notificationBuilder.groupKey = "com.talmedex.backup.android.backup.NOTIFICATION_GROUP";
		notificationBuilder.addAction(android.R.drawable.ic_delete, cancelDownload, createCancelPendingIntent);
		Notification notification = notificationBuilder.build();
		return new ForegroundInfo(10002, notification);
	}

	public final void createNotificationChannel() {
		Context applicationContext = getApplicationContext();
		String name = applicationContext.getString(R.string.channel_name);
		String description = applicationContext.getString(R.string.channel_description);
		// Low importance and no sound keep the backup notification silent. Creating a channel
		// whose id already exists only updates its name and description, so every build can call
		// this.
		NotificationChannel notificationChannel = new NotificationChannel("BACKUP_CHANNEL", name, NotificationManager.IMPORTANCE_LOW);
		notificationChannel.setDescription(description);
		notificationChannel.setSound(null, null);
		NotificationManager notificationManager = applicationContext.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public final Result doWork() {
		Data data;
		// Must be set before the first logStatus, which does nothing while analytics is null.
		this.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
		logStatus("start");
		setForegroundAsync(createForegroundInfo());
		WorkInput input = new WorkInput(getInputData());
		this.cancelState = new CancelState(getId().toString());
		try {
			BackupManager backupManager = getBackupManager(input);
			// On API 26 and above, a periodic run yields to a running immediate backup and asks
			// WorkManager to retry later.
			if (supportsChannels() && getTags().contains("com.talmedex.backup.android.backup.periodic_backup_worker") && backupManager.findWorkInStates("com.talmedex.backup.android.backup.immediate_backup_worker", WorkStates.setOf(WorkInfo.State.RUNNING)) != null) {
				logStatus("delayed");
				return Result.retry();
			}
			String command = input.data.getString("command");
			// A missing command means backup. An unknown command runs nothing and still succeeds
			// with no output.
			if (command == null || command.equals("backup")) {
				data = runBackup(input);
			} else {
				if (command.equals("delete")) {
					getApplicationContext();
					FileNode remoteFile = input.getRemoteFile();
					BackupManager backupManager2 = getBackupManager(input);
					// Delete reports events 31 then 33; unlike copy, a failing delete propagates
					// and fails the work.
					if (remoteFile != null) {
						setProgressAsync(progressData(remoteFile, 0, 31));
						new RemoteFileDeleter(backupManager2.createContext(), remoteFile).execute();
						backupManager2.loadState(Scope.allDevices);
						setProgressAsync(progressData(remoteFile, 100, 33));
					}
				} else if (command.equals("copyRemoteBackupFile")) {
					copyRemoteFile(input);
				}
				data = null;
			}
			logStatus("finish");
			Thread.sleep(500);
			return data != null ? Result.success(data) : Result.success();
		} catch (Exception e2) {
			// Every exception from any command, including an interrupted sleep, ends as a failed
			// result with no retry.
			e2.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e2);
			logStatus("error: " + e2.getMessage());
			return Result.failure();
		}
	}

	public final Data runBackup(WorkInput input) throws Exception {
		long currentTimeMillis = System.currentTimeMillis();
		BackupOptions options = BackupOptions.fromJSon(input.data.getString("config"));
		// Missing or unparsable config ends the backup with no output data.
		if (options == null) {
			return null;
		}
		// Bit 4 enables pushing and bit 8 enables pulling; for example, a mask of 12 does both,
		// and 4 only pushes.
		int maskedDirection = options.getMaskedDirection();
		BackupManager backupManager = getBackupManager(input);
		boolean periodic = false;
		for (String tag : getTags()) {
			if ("com.talmedex.backup.android.backup.periodic_backup_worker".equals(tag)) {
				periodic = true;
				break;
			}
		}
		// A periodic run fails outright when findWork returns a job for the immediate tag.
		if (periodic && backupManager.findWork("com.talmedex.backup.android.backup.immediate_backup_worker") != null) {
			throw new Exception("Already running a backup job (once)");
		}
		BackupContext context = backupManager.createContext();
		new BackupRun(context, null).call();
		Scope scope = Scope.thisDevice;
		ResolutionResult result = backupManager.loadState(scope);
		getApplicationContext();
		FileNode remoteFile = input.getRemoteFile();
		// push direction
		if (result.isValid() && (maskedDirection & 4) != 0) {
			pushCount = result.pushes.size();
			processedCount = 0;
			// A remote file in the input is passed as a one-element array, otherwise null. The
			// state store is flushed after the push.
			new BackupTask(context, result.pushes, new BackupProgressListener(this, backupManager), remoteFile != null ? new FileNode[]{remoteFile} : null, cancelState).execute();
			context.stateStore.flush();
		}
		Data data;
		// pull direction
		if ((maskedDirection & 8) != 0) {
			if (remoteFile != null) {
				// A single-file pull may be saved under the name in download_as_rename_to. The
				// returned path is looked up in freshly loaded state to get the pulled file's id,
				// which is null if no node matches.
				PullRevision revision = new PullRevision(remoteFile, input.data.getString("download_as_rename_to"));
				String localPath = new PullTask(context, Collections.singletonList(revision), cancelState, new SingleFilePullListener(this, input)).call();
				FileNode pulledNode = backupManager.loadState(scope).findNode(localPath);
				String pulledId = pulledNode != null ? pulledNode.getId() : null;
				data = new Data.Builder().putString("pulled_file_local_path", localPath).putString("pulled_file_id", pulledId).build();
			} else {
				if (!result.pulls.isEmpty()) {
					new PullTask(context, result.pulls, cancelState, new PullProgressListener(this, backupManager)).call();
				}
				data = null;
			}
		} else {
			data = null;
		}
		backupManager.loadState(Scope.allDevices);
		// The log uses integer division, so 2500 ms is logged as 2 seconds.
		elapsedTime = System.currentTimeMillis() - currentTimeMillis;
		Log.d("BackupExecutor", "Backup executed in " + elapsedTime / 1000L + " seconds.");
		return data;
	}

	public final void logStatus(String status) {
		if (this.analytics == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		bundle.putString("elapsed_time", String.valueOf(this.elapsedTime));
		this.analytics.logEvent("backup_execution", bundle);
	}

	/**
	 * Created once from the config class of the first input seen; later calls return the same
	 * manager whatever input they get.
	 */
	public final BackupManager getBackupManager(WorkInput workInput) throws Exception {
		if (this.backupManager == null) {
			this.backupManager = BackupManager.create(getApplicationContext(), BackupOptions.fromJSon(workInput.data.getString("config")).getConfigClass());
		}
		return this.backupManager;
	}

	@Override
	public final ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
		SettableFuture<ForegroundInfo> create = SettableFuture.create();
		// Below API 26 no notification is built: the work is cancelled and the returned future is
		// left without a value.
		if (supportsChannels()) {
			create.set(createForegroundInfo());
		} else {
			WorkManager.getInstance(getApplicationContext()).cancelWorkById(getId());
		}
		return create;
	}

	@Override
	public final void onStopped() {
		super.onStopped();
		CancelState cancelState = this.cancelState;
		if (cancelState != null) {
			// Running tasks see this because they hold this same CancelState instance.
			cancelState.cancelled = true;
		}
	}

	/**
	 * Output read by progress observers: percent, event code, and the node's id and local name.
	 */
	public final Data progressData(FileNode fileNode, int progress, int event) {
		Data.Builder fileLocalName = new Data.Builder().
				putInt("progress", progress).
				putInt("event", event).
				putString("file_node_id", fileNode.getId()).
				putString("file_local_name", fileNode.localName);
		return fileLocalName.build();
	}

	public static final class WorkInput {
		public final Data.Builder builder = new Data.Builder();
		public Data data;

		public WorkInput(Data data) {
			this.data = data;
		}

		/**
		 * Removes the cached contents entry for the input's remote file, committing synchronously
		 * or applying in the background according to the holder's flag. Does nothing when there is
		 * no remote file.
		 */
		public final void clearCachedContents() {
			String remoteFile = data.getString("remote_file");
			if (remoteFile != null) {
				SharedPrefsHolder preferences = PathMapper.preferences;
				String key = "file_contents_json_V2" + remoteFile;
				SharedPreferences.Editor editor = preferences.delegate.edit().remove(key);
				if (preferences.commitSynchronously) {
					editor.commit();
				} else {
					editor.apply();
				}
			}
		}

		/**
		 * Parses the JSON that PathMapper returns for the remote_file value into a FileNode;
		 * returns null when the key is absent.
		 */
		public final FileNode getRemoteFile() {
			String string = data.getString("remote_file");
			if (string != null) {
				return FileNode.fromJson(PathMapper.getFileJson(string));
			}
			return null;
		}
	}
}
