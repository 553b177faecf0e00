package y;

import android.view.View;

import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.FolderLoadThread;
import com.talmedex.android.ui.browser.StorageBrowser;

import java.util.List;

/**
 * Runs on the main thread once a FolderLoadThread has listed its folder: shows the nodes in the
 * browser, hides its progress bar and tells the browser's load listener.
 */
public class FolderResultRunnable implements Runnable {
    public final FolderLoadThread thread;
    public final List<FileNode> nodes;

    public FolderResultRunnable(FolderLoadThread thread, List<FileNode> nodes) {
        this.thread = thread;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        StorageBrowser browser = thread.browser;
        browser.adapter.setNodes(nodes, BrowserAdapter.AdapterType.Storage);
        browser.progressView.setVisibility(View.GONE);
        if (browser.loadListener != null) {
            browser.loadListener.onLoad(nodes);
        }
    }
}
