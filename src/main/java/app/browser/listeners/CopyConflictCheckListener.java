/*
 * Receives the Boolean result of the destination check started by CopyFilesClickListener and
 * decides what follows. A true result enqueues the copy on the browser straight away, using the
 * paths of the source and destination flavors. A false result shows a "Folder exists" dialog whose
 * action button gets a TransferConfirmClickListener built from the same files, name and flavors.
 */
package app.browser.listeners;

import android.content.DialogInterface;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;
import java.util.Objects;

/**
 * All six fields are fixed at construction and read only once, in onSuccess.
 */
public final class CopyConflictCheckListener implements OnSuccessListener {

    public final BCFilesystem.Flavor destFlavor;
    public final List files;
    public final StorageFragment browser;
    public final MCPEMainActivity activity;
    public final String targetName;
    public final BCFilesystem.Flavor sourceFlavor;

    public CopyConflictCheckListener(StorageFragment browser, List files, BCFilesystem.Flavor sourceFlavor, String targetName, BCFilesystem.Flavor destFlavor, MCPEMainActivity activity) {
        this.browser = browser;
        this.files = files;
        this.sourceFlavor = sourceFlavor;
        this.targetName = targetName;
        this.destFlavor = destFlavor;
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object obj) {
        StorageFragment browser = this.browser;
        List files = this.files;
        BCFilesystem.Flavor sourceFlavor = this.sourceFlavor;
        String targetName = this.targetName;
        BCFilesystem.Flavor destFlavor = this.destFlavor;
        MCPEMainActivity activity = this.activity;
        // Unboxing throws a NullPointerException if the task produced null instead of a Boolean.
        boolean conflictExists = ((Boolean) obj).booleanValue();
        int pos = StorageBrowser.DEFAULT_POSITION;
        Objects.requireNonNull(browser);
        String title;
        String message;
        String actionLabel;
        boolean isTintIcon;
        DialogInterface.OnClickListener listener;
        if (conflictExists) {
            // Only the flavors' path strings reach the copy; the flavor objects themselves are
            // used in the dialog branch.
            browser.enqueueCopyFiles(files, sourceFlavor.path, targetName, destFlavor.path);
        } else {
            title = "Folder exists";
            message = "One or more files with the same name already exists on destination.";
            actionLabel = "Make a copy";
            isTintIcon = true;
            // No copy is enqueued in this branch; one can only follow from the dialog's action
            // button.
            listener = new TransferConfirmClickListener(browser, files, sourceFlavor, targetName, destFlavor);
            activity.showDialog(title, message, actionLabel, 0, isTintIcon, listener);
        }
    }
}
