/*
 * Forwards file-node progress events from a backup run to a BackupExecutor. On one trigger event
 * it first asks the scheduler for a backup pass over Scope.localDevicesScope, and the mode decides
 * which event number that is. A failing pass is only printed and does not stop the report. Every
 * event, whether it triggers a pass or not, is then built into event data and published with
 * setProgressAsync.
 */
package backup.task;

import com.talmedex.android.backup.BackupExecutor;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.tasks.Scope;

import backup.callbacks.FileNodeListener;

/**
 * A FileNodeListener implementation that inform the task executor of the progress performed by a
 * backup scheduler running as a task.
 */
public final class BackupProgressListener implements FileNodeListener {

    // 0 refreshes the local scope on event 3, any other value on event 23
    public final int mode;
    public final BackupExecutor executor;
    public final BackupScheduler scheduler;

    public BackupProgressListener(BackupExecutor executor, BackupScheduler scheduler, int mode) {
        this.mode = mode;
        this.executor = executor;
        this.scheduler = scheduler;
    }

    @Override
    public final void onProgress(FileNode fileNode, int stepProgress, int event) {
        switch (mode) {
            case 0:
                if (event == 3) {
                    try {
                        // The pass runs synchronously inside onProgress, before the triggering
                        // event itself is published.
                        scheduler.performBackup(Scope.localDevicesScope, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for every event, so a triggering event is reported only after its backup
                // pass has returned or failed.
                executor.setProgressAsync(executor.buildEventData(fileNode, stepProgress, event));
                return;
            default:
                if (event == 23) {
                    try {
                        scheduler.performBackup(Scope.localDevicesScope, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                executor.setProgressAsync(executor.buildEventData(fileNode, stepProgress, event));
                return;
        }
    }
}
