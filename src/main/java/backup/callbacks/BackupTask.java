/*
 * Base for backup jobs run as Callables returning T: each keeps the backup context, a progress
 * listener and a DriveHelper built from the context's Android context, and getDrive asks that
 * helper for a Drive service each time it is called.
 */
package backup.callbacks;

import app.drive.transfer.DriveHelper;
import com.talmedex.android.backup.BackupContext;
import com.google.api.services.drive.Drive;

import java.util.concurrent.Callable;

public abstract class BackupTask<T> implements Callable<T> {

    public BackupContext context;
    public FileNodeListener progressListener;
    public DriveHelper driveClient;

    public BackupTask(BackupContext context, FileNodeListener progressListener) {
        this.context = context;
        this.driveClient = new DriveHelper(this.context.context);
        this.progressListener = progressListener;
    }

    public Drive getDrive() {
        return driveClient.createService();
    }



}
