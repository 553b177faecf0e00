/*
 * Chains the listing steps of a backup check as task continuations. Stage 0 makes sure the
 * provider's scheduler has a context and lists local items on the provider's executor. It then
 * continues with a new stage-1 instance that carries the same provider and flags. Stage 1 lists
 * remote files, for all devices or only local ones and optionally from cache. It hands the remote
 * listing task, together with the task it received, to a CallbackDispatcher.
 */
package backup.task;

import app.callbacks.CallbackDispatcher;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.tasks.ListLocalItemsCallable;
import com.talmedex.android.backup.tasks.ListRemoteFilesTask;
import com.talmedex.android.backup.tasks.Scope;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class BackupContinuation implements Continuation {

    // 0 lists the local items first, any other value lists the remote files
    public final int stage;
    /**
     * When true the remote listing uses Scope.allDevicesScope, otherwise Scope.localDevicesScope.
     */
    public final boolean allDevices;
    /**
     * Passed unchanged as the last argument of ListRemoteFilesTask; the constructor receives it as
     * preferCached.
     */
    public final boolean useCache;

    public final BackupScheduler.ContextProvider provider;

    public BackupContinuation(

            BackupScheduler.ContextProvider contextProvider,
            boolean allDevices,
            boolean preferCached,
            int stage) {
        this.stage = stage;
        this.provider = contextProvider;
        this.allDevices = allDevices;
        this.useCache = preferCached;
    }

    @Override
    public final Object then(Task task) {
        switch (stage) {
            case 0: {
                BackupScheduler scheduler = provider.owner;
                // The next stage calls ensureContext again with the same scheduler and context.
                BackupContext context = BackupScheduler.ensureContext(scheduler, scheduler.context);
                ListLocalItemsCallable listLocalItemsCallable = new ListLocalItemsCallable(context);
                // Continuing with a stage-1 instance makes the remote listing wait until the local
                // listing task completes, and that completed task becomes the stage-1 argument.
                return Tasks.call(provider.executor, listLocalItemsCallable).continueWithTask(
                        new BackupContinuation(provider, allDevices, useCache, 1));
            }
            default: {
                BackupScheduler scheduler = provider.owner;
                ListRemoteFilesTask listRemoteFilesTask = new ListRemoteFilesTask(
                        BackupScheduler.ensureContext(scheduler, scheduler.context),
                        allDevices ? Scope.allDevicesScope : Scope.localDevicesScope,
                        useCache);
                // When reached through stage 0, task is the local listing task, so the dispatcher
                // receives both the local and the remote listing.
                return Tasks.call(provider.executor, listRemoteFilesTask).continueWithTask(
                        new CallbackDispatcher(provider, task));
            }
        }
    }
}
