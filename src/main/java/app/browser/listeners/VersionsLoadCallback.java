/*
 * Fills the version dialog once a node's versions have loaded. A non-empty list replaces the
 * browser's nodes in Snapshots mode and hides the empty view. An empty list shows the
 * versions_empty_msg text instead. A failure changes only the dialog's title.
 */
package app.browser.listeners;

import android.view.View;

import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.VersionBrowser;
import com.talmedex.android.ui.browser.VersionDialog;

import java.util.ArrayList;

public class VersionsLoadCallback implements BackupScheduler.FileCallback {
    public final VersionDialog browser;

    @Override
    public void onFileReady(FileNode file) {
        FileNode loadedNode = file;

        VersionDialog B = browser;

        if (!loadedNode.versions.isEmpty()) {
            VersionBrowser BR = B.browser;

            // Copying into a new list keeps the adapter from holding the node's own versions
            // collection.
            ArrayList n = new ArrayList<>();
            n.addAll(loadedNode.versions);

            BR.adapter.setNodes(n, BrowserAdapter.AdapterType.Snapshots);

            B.emptyView.setVisibility(View.GONE);
        } else {
            // display message about lack of versions
            B.emptyView.setText(R.string.versions_empty_msg);
            // The adapter's previous nodes are not cleared here. Only the message is shown.
            B.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailure(Exception e) {
        VersionDialog B = browser;
        // The list and the empty view are left as they were. Only the title reports the failure.
        B.titleView.setText("Error loading versions for this World");
    }

    public VersionsLoadCallback(VersionDialog browser) {
        this.browser = browser;
    }
}
