/*
 * Reacts to a fragment's ON_STOP event when the fragment is not being removed. The constructor
 * that is called sets the kind: 0 for a BrowserFragment, 1 for a StorageFragment. A browser
 * fragment re-applies the static BrowserFragment.selectedTarget through setTarget. A storage
 * fragment refreshes the browser for the flavor of the node currently chosen in
 * BottomEditMenuDialogFragment. All other lifecycle events are ignored.
 */
package app.browser.listeners;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.StorageFragment;

public final class LifecycleStopObserver implements LifecycleEventObserver {
    /**
     * The declared type of owner is Object, and onStateChanged casts it according to kind, so kind
     * and owner must come from the same constructor.
     */
    public final Object owner;
    public final int kind;

    public LifecycleStopObserver(StorageFragment owner) {
        this.kind = 1;
        this.owner = owner;
    }

    public LifecycleStopObserver(BrowserFragment owner) {
        this.kind = 0;
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch(this.kind) {
            case 0:
                BrowserFragment browser = (BrowserFragment)this.owner;
                // A stop caused by removing the fragment is skipped, and so is every event other
                // than ON_STOP.
                if (event != Lifecycle.Event.ON_STOP || browser.isRemoving()) {
                    break;
                }
                // When no target is pending, nothing is applied.
                BrowserFragment.PathHolder path = BrowserFragment.selectedTarget;
                if (path != null) {
                    browser.setTarget(path);
                }

                return;
            default:
                StorageFragment storage = (StorageFragment)this.owner;
                if (event == Lifecycle.Event.ON_STOP && !storage.isRemoving()) {
                    FileNode node = BottomEditMenuDialogFragment.selectedNode;
                    if (node != null) {
                        // A node without a backup config leads to no refresh. A node that has one
                        // must hold a BCBackupConfig, because the cast below would otherwise
                        // throw.
                        BackupConfig config2 = node.getBackupConfig();
                        if (config2 != null) {
                            BCBackupConfig config = (BCBackupConfig) config2;
                            storage.getBrowser(config.getFlavor()).refresh();
                            break;
                        }
                    }
                }
        }

    }
}
