/*
 * Decides whether a browser node matches the current search query, by a case-insensitive substring
 * test on the node's searchableName. A null query accepts every node. A FileNode whose
 * searchableName still equals getName() first gets that name replaced and cached on the node, so
 * later tests skip the lookup. The new name is the level name read from the backup context's
 * description of its local file, or the local file name itself when there is none.
 */
package app.browser.listeners;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.BrowserAdapter;

import java.util.function.Predicate;

public final class SearchFilter implements Predicate<Object> {
    public final BrowserAdapter.FilterState.FilterTask filter;

    @Override
    public final boolean test(Object o1) {
        BrowserAdapter.FilterState.FilterTask filter = this.filter;
        VNode node = (VNode)o1;
        boolean accepted;
        if (filter.query == null) {
            accepted = true;
        } else {
            // resolve the descriptive name once, while it still equals the plain node name
            if (node.searchableName.equals(node.getName()) && node.searchableName.equals(node.getName()) && node instanceof FileNode) {
                String localName = ((FileNode) node).localName;
                String description = BCApplication.instance.createFilesystem().backupManager.getBackupContext()
                        .readDescription(localName).levelName;
                if (description != null) {
                    node.searchableName = description;
                } else {
                    node.searchableName = localName;
                }
            }
            // Both sides are lowercased, e.g. query "Craft" matches searchableName "my crafty
            // world".
            accepted = node.searchableName.toLowerCase().contains(filter.query.toLowerCase());
        }
        return accepted;
    }

    public SearchFilter(BrowserAdapter.FilterState.FilterTask filterTask) {
        this.filter = filterTask;
    }
}
