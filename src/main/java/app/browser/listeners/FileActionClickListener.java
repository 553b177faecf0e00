/*
 * Handles taps on the per-file buttons of the edit menu; each listener is bound to one FileNode
 * and one action code. Codes 0 and 1 open the fragment's restore confirmation and versions views,
 * and code 2 asks for confirmation before resetting the world's tick and time. Code 3 queues
 * deletion of the backed-up file through BackupExecutor, and any other code queues deletion of a
 * shared copy through ShareExecutor. Both deletions are WorkManager jobs whose ids are passed to
 * observeOperation, so the fragment can follow them.
 */
package app.browser.listeners;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talmedex.android.backup.BackupExecutor;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.sharing.ShareExecutor;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cache.CacheStore;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class FileActionClickListener implements View.OnClickListener {

    public final BottomEditMenuDialogFragment dialog;
    /**
     * The node given at construction, not the static selectedNode, is the one each action works
     * on.
     */
    public final FileNode node;
    public final int action;

    public FileActionClickListener(BottomEditMenuDialogFragment dialog, FileNode node, int action) {
        this.action = action;
        this.dialog = dialog;
        this.node = node;
    }

    @Override
    public void onClick(View v) {
        BottomEditMenuDialogFragment fragment;
        FileNode file;
        switch (action) {
            case 0:
                fragment = dialog;
                file = node;
                FileNode node1 = BottomEditMenuDialogFragment.selectedNode;
                fragment.showRestoreConfirm(file, false);
                return;
            case 1:
                fragment = dialog;
                file = node;
                FileNode node2 = BottomEditMenuDialogFragment.selectedNode;
                fragment.showVersions(file);
                return;
            case 2:
                fragment = dialog;
                file = node;
                FileNode node3 = BottomEditMenuDialogFragment.selectedNode;
                Context dialogContext = fragment.getContext();
                // When there is no context, for example when the fragment is not attached, the tap
                // shows nothing.
                if (dialogContext != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext)
                            .setTitle("Ticker reset")
                            .setMessage("Reset the time and the tick of this world? This action cannot be undone. \n\nImportant: Close your Minecraft before proceeding")
                            .setIcon(R.drawable.ticker_icon_24_color)
                            .setPositiveButton("Reset", new ActionDialogClickListener(fragment, file));
                    // Cancel has no listener, so it only closes the alert; only Reset runs
                    // ActionDialogClickListener type 1 on this node.
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
                return;
            case 3:
                fragment = dialog;
                file = node;
                FileNode node4 = BottomEditMenuDialogFragment.selectedNode;
                BCFilesystem filesystem = fragment.getFilesystem();
                BackupScheduler backupScheduler = filesystem.backupScheduler;
                // Backup options built with argument 0 are sent to the worker as JSON under the
                // key config.
                BackupOptions backupOptions = filesystem.buildBackupOptions(0);
                Objects.requireNonNull(backupScheduler);
                androidx.work.Data.Builder dataBuilder = new Data.Builder();
                dataBuilder.putString("config", backupOptions.toJson());

                Context context = backupScheduler.getBackupContext().context;
                Objects.requireNonNull(file);
                Gson gson = new GsonBuilder().create();
                String json = gson.toJson(file);
                // The current time in milliseconds serves as the id: for example, 12345 gives the
                // cache key file_contents_json12345, and the same 12345 is sent as remote_file, so
                // the worker has to look the node up under that prefix.
                String fileId = System.currentTimeMillis() + "";
                // The node is too large for work data, so only its cache key is passed
                CacheStore.putString(context, "file_contents_json" + fileId, json);

                dataBuilder.putString("remote_file", fileId);
                // The command value delete is sent along with the cache id in the same input data.
                dataBuilder.putString("command", "delete");

                // The tags let other code find this work by name, and constraints come from
                // buildConstraints(null). LINEAR backoff from 10000 ms waits 10 s, 20 s, 30 s and
                // so on before successive retries.
                androidx.work.OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(BackupExecutor.class)
                        .addTag("com.talmedex.android.backup.single_file_delete_tag")
                        .addTag("immediate_backup_worker")
                        .setConstraints(BackupScheduler.buildConstraints(null))
                        .setBackoffCriteria(androidx.work.BackoffPolicy.LINEAR, 10000L, java.util.concurrent.TimeUnit.MILLISECONDS)
                        .setInputData(dataBuilder.build());
                androidx.work.OneTimeWorkRequest request = requestBuilder.build();

                androidx.work.WorkManager manager = WorkManager.getInstance(backupScheduler.context);
                String uniqueQueueName = "com.talmedex.android.backup.executor.single";
                // APPEND_OR_REPLACE queues this request after any unfinished work in the same
                // unique chain, and starts a new chain if the earlier work failed or was
                // cancelled, so one failed delete does not block later ones.
                androidx.work.ExistingWorkPolicy conflictStrategy = ExistingWorkPolicy.APPEND_OR_REPLACE;
                manager.enqueueUniqueWork(uniqueQueueName, conflictStrategy, request);
                // Observing starts right after enqueueing, with the request's own id and the
                // DELETE operation.
                fragment.observeOperation(request.getId(), BottomEditMenuDialogFragment.Operation.DELETE);
                return;
            default:
                fragment = dialog;
                file = node;
                FileNode node5 = BottomEditMenuDialogFragment.selectedNode;
                BCFilesystem filesystem1 = fragment.getFilesystem();
                BackupScheduler backupScheduler1 = filesystem1.backupScheduler;
                Objects.requireNonNull(backupScheduler1);
                // Unlike code 3, the node goes into ShareData through setFile together with the
                // backup context, and the class of the scheduler's config is recorded as well.
                ShareExecutor.ShareData data = new ShareExecutor.ShareData();
                data.setCommand("delete");
                data.setFile(backupScheduler1.getBackupContext().context, file);
                data.setConfigClass(backupScheduler1.config.getClass());

                androidx.work.OneTimeWorkRequest.Builder requestBuilder1 = new OneTimeWorkRequest.Builder(ShareExecutor.class)
                        .addTag("delete_shared_file_worker")
                        .setConstraints(BackupScheduler.buildConstraints(null))
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                        .setInputData(data.build());
                androidx.work.OneTimeWorkRequest request1 = requestBuilder1.build();

                androidx.work.WorkManager manager1 = WorkManager.getInstance(backupScheduler1.context);
                // This unique name is separate from the backup executor's single queue, so share
                // deletions do not queue behind backup deletions.
                String uniqueQueueName1 = "com.talmedex.android.backup.share.delete";
                androidx.work.ExistingWorkPolicy conflictStrategy1 = ExistingWorkPolicy.APPEND_OR_REPLACE;
                manager1.enqueueUniqueWork(uniqueQueueName1, conflictStrategy1, request1);
                fragment.observeOperation(request1.getId(), BottomEditMenuDialogFragment.Operation.DELETE_SHARE);
                return;
        }
    }
}
