/*
 * Adds one local file to a backup scheduler as a step in a task chain. call runs after a preceding
 * task and casts that task's result to a backup context. It then wraps the file in a node made by
 * the same scheduler and adds it with the stored recursion flag and skip list.
 */
package backup.task;

import com.talmedex.android.backup.AddException;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.BackupScheduler;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.concurrent.Callable;

public final class BackupCallable implements Callable {

    public final File file;
    public final BackupScheduler backupSession;
    public final Task task;
    public final boolean recursive;
    public final String[] skipList;

    public BackupCallable(

            BackupScheduler scheduler,
            Task task,
            File file,
            boolean recursive,
            String[] skipList) {
        this.backupSession = scheduler;
        this.task = task;
        this.file = file;
        this.recursive = recursive;
        this.skipList = skipList;
    }

    @Override
    public final Object call() throws AddException {
        // Fails unless the preceding task produced a backup context
        BackupContext context = (BackupContext) task.getResult();
        // The trailing false goes unchanged to addBackup, and an AddException from it propagates
        // out of call.
        backupSession.addBackup(backupSession.createFileNode(file), recursive, skipList, false);
        return null;
    }
}
