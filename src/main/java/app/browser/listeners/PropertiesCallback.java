/*
 * Refreshes the edit sheet's share status once a download for a node finishes, using the
 * ItemProperties captured when it was built. On success it shows the node delivered to
 * onFileReady. On failure it shows the node captured at construction, so the status is redrawn
 * either way.
 */
package app.browser.listeners;

import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;

public class PropertiesCallback implements BackupScheduler.FileCallback {
    public final BottomEditMenuDialogFragment fragment;
    public final ItemProperties properties;
    public final FileNode node;

    public PropertiesCallback(BottomEditMenuDialogFragment fragment, ItemProperties props, FileNode node) {
        this.fragment = fragment;
        this.properties = props;
        this.node = node;
    }

    @Override
    public void onFileReady(FileNode info) {
        fragment.showShareStatus(info, properties);
    }

    @Override
    public void onFailure(Exception e) {
        fragment.showShareStatus(node, properties);
    }
}
