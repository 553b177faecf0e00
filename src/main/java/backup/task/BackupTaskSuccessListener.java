/*
 * Adapts a task's outcome to a scheduler context callback. A success result is cast to
 * BackupResolution and passed on, and a failure exception is passed on. Both are dropped when the
 * callback is null.
 */
package backup.task;

import com.talmedex.android.backup.BackupScheduler;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class BackupTaskSuccessListener
        implements OnSuccessListener, OnFailureListener {

    public final BackupScheduler.ContextCallback callback;

    public BackupTaskSuccessListener(BackupScheduler.ContextCallback contextCallback, int variant) {
        this.callback = contextCallback;
    }

    @Override
    public void onSuccess(Object obj) {
        BackupResolution resolution = (BackupResolution) obj;
        if(callback != null)
            callback.onSuccess(resolution);
    }

    @Override
    public void onFailure(Exception e) {
        if(callback != null)
            callback.onFailure(e);
    }
}
