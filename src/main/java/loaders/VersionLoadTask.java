package loaders;

import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.VersionDialog;

import app.browser.listeners.VersionsLoadCallback;
import app.dispatch.CallbackDispatcher;

/**
 * Posted by VersionDialog once it starts: loads the versions of VersionDialog.selectedNode into
 * the dialog's list, and its title from the node's properties.
 */
public class VersionLoadTask implements Runnable {
    public final VersionDialog dialog;
    public final BCFilesystem filesystem;

    public VersionLoadTask(VersionDialog dialog, BCFilesystem filesystem) {
        this.dialog = dialog;
        this.filesystem = filesystem;
    }

    @Override
    public void run() {
        FileNode node = VersionDialog.selectedNode;
        if (node == null) {
            return;
        }
        filesystem.backupManager.downloadFile(node, new VersionsLoadCallback(dialog));
        filesystem.fetchItemProperties(node, false).addOnSuccessListener(new CallbackDispatcher(dialog));
    }
}
