/*
 * Starts a copy of the selected files between two storage locations when a dialog button is
 * pressed. The click runs a CopyFilesCallable in conflict-check mode on the backup scheduler's
 * executor, off the UI thread, and passes its result to CopyConflictCheckListener, which either
 * enqueues the copy or shows a dialog first. The storage locations feed the check, while the
 * flavors and activity are only forwarded to the next listener.
 */
package app.browser.listeners;

import android.content.DialogInterface;

import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.tasks.CopyFilesCallable;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;
import com.google.android.gms.tasks.Tasks;

import app.callbacks.SwitchCallback;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

public final class CopyFilesClickListener implements DialogInterface.OnClickListener {

    public final MCPEMainActivity activity;
    public final BCFilesystem.Flavor destFlavor;
    public final StorageLocation destStorage;
    public final List files;
    public final StorageFragment browser;
    public final BCFilesystem.Flavor sourceFlavor;
    public final StorageLocation sourceStorage;
    public final String targetName;

    public CopyFilesClickListener(StorageFragment browser, List files, StorageLocation sourceStorage, String targetName, StorageLocation destStorage, BCFilesystem.Flavor sourceFlavor, BCFilesystem.Flavor destFlavor, MCPEMainActivity activity) {
        this.browser = browser;
        this.files = files;
        this.sourceStorage = sourceStorage;
        this.targetName = targetName;
        this.destStorage = destStorage;
        this.sourceFlavor = sourceFlavor;
        this.destFlavor = destFlavor;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface di, int which) {
        StorageFragment browser = this.browser;
        List files = this.files;
        StorageLocation sourceStorage = this.sourceStorage;
        String targetName = this.targetName;
        StorageLocation destStorage = this.destStorage;
        BCFilesystem.Flavor sourceFlavor = this.sourceFlavor;
        BCFilesystem.Flavor destFlavor = this.destFlavor;
        MCPEMainActivity activity = this.activity;
        int targetFilesCount = StorageBrowser.DEFAULT_POSITION;
        // Throws a NullPointerException before anything is scheduled if the listener was built
        // with a null browser.
        Objects.requireNonNull(browser);
        BackupScheduler backupScheduler = BCApplication.instance.createFilesystem().backupScheduler;
        BackupScheduler.ContextProvider provider = backupScheduler.contextProvider;
        // The check runs on this executor rather than on the thread that delivered the click, so
        // the dialog does not block while the destination is examined.
        Executor executor = provider.executor;

        // ABORT is the conflict policy given to this check-only call, together with the
        // CHECK_CONFLICT action and a fresh CancelSignal.
        CopyFilesCallable.OnConflict conflict = CopyFilesCallable.OnConflict.ABORT;

        // Only checks the destination for name conflicts; the copy itself is started on success
        CopyFilesCallable callable = new CopyFilesCallable(new CopyFilesCallable.CancelSignal(), files,
                sourceStorage, targetName, destStorage, conflict,
                CopyFilesCallable.Action.CHECK_CONFLICT, null);
        // If the check throws, it ends in SwitchCallback.CASE_6, whose failure branch does nothing,
        // so neither a copy nor a dialog follows.
        Tasks.call(executor, callable)
                .addOnSuccessListener(new CopyConflictCheckListener(browser, files, sourceFlavor, targetName, destFlavor, activity))
                .addOnFailureListener(SwitchCallback.CASE_6);
    }
}
