/*
 * Reacts to two LiveData streams of the browser fragment in one class, chosen by kind. Kind 0
 * receives the node collection, loads it into the adapter, and picks a list or two-column grid
 * layout. Any other kind receives a load status: it shows an error text, hides or shows the
 * loading state, restores a saved scroll position, scrolls to a previously selected node, and
 * opens the versions menu for a file the activity asked for. The fragment's displayMode,
 * firstVisiblePosition and the static selectedTarget carry state between calls.
 */
package app.browser.listeners;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.BrowserViewModel;
import com.talmedex.android.ui.browser.ViewMode;

import java.util.Collection;
import java.util.Iterator;

public final class BrowserObserver implements Observer {
    public final BrowserFragment browser;
    /**
     * 0 means the value is a Collection of nodes; any other value means it is a
     * BrowserViewModel.LoadStatus.
     */
    public final int kind;

    public BrowserObserver(BrowserFragment browser, int kind) {
        this.kind = kind;
        this.browser = browser;
    }

    @Override
    public void onChanged(Object object) {
        LinearLayoutManager mgr;
        switch(this.kind) {
            case 0:
                Collection nodes = (Collection)object;
                BrowserViewModel.DisplayMode newDisplayMode = BrowserViewModel.DisplayMode.list;
                // Grid is chosen only outside myDevice mode and with fewer than two path entries.
                // For example, allDevices with a path stack of size 1 gives a grid, while the same
                // mode with size 2 gives a list.
                if (this.browser.viewModel.viewMode == ViewMode.myDevice || this.browser.viewModel.pathStack.size() >= 2){
                    newDisplayMode = BrowserViewModel.DisplayMode.list;
                } else {
                    newDisplayMode = BrowserViewModel.DisplayMode.grid;
                }

                // Nodes go into the adapter before the layout check, so both branches below show
                // the new data.
                this.browser.adapter.setNodes(nodes, BrowserAdapter.AdapterType.Backups);
                BrowserViewModel.DisplayMode currentDisplayMode = this.browser.displayMode;
                // A null displayMode, as on the first delivery, always takes the else branch and
                // installs a layout manager. When the mode is unchanged, only a refresh is needed
                // and the current layout manager and its scroll state are kept.
                if (currentDisplayMode != null && currentDisplayMode == newDisplayMode) {
                    this.browser.refreshNavigation();
                    this.browser.adapter.notifyDataSetChanged();
                } else {
                    if (newDisplayMode == BrowserViewModel.DisplayMode.list) {
                        mgr = new LinearLayoutManager(this.browser.getContext());
                    } else {
                        mgr = new GridLayoutManager(this.browser.getContext(), 2);
                    }

                    // The adapter is set again after the manager is swapped so the rows are
                    // rebound with the new layout. Storing the mode lets the next delivery in the
                    // same mode take the cheaper branch.
                    this.browser.recyclerView.setLayoutManager(mgr);
                    this.browser.recyclerView.setAdapter(this.browser.adapter);
                    this.browser.displayMode = newDisplayMode;
                    this.browser.refreshNavigation();
                }
                break;
            default:
                BrowserViewModel.LoadStatus loadStatus = (BrowserViewModel.LoadStatus)object;
                // On error the loading state is hidden and the empty view is shown in its place.
                if (loadStatus == BrowserViewModel.LoadStatus.error) {
                    BrowserFragment browser0 = this.browser;
                    browser0.setLoading(false);
                    browser0.emptyView.setVisibility(View.VISIBLE);
                    Exception e = browser0.viewModel.lastError;
                    // If lastError is null, the empty view keeps whatever text it already had.
                    if (e != null) {
                        Package causePackage = e.getClass().getPackage();
                        // An exception whose class lives in a package starting with java.net, such
                        // as java.net.UnknownHostException, gets the generic network message. Any
                        // other exception shows its own message.
                        if (causePackage != null && causePackage.getName().startsWith("java.net")) {
                            browser0.emptyView.setText(R.string.browser_network_error);
                        }else{
                            browser0.emptyView.setText(e.getMessage());
                        }
                    }
                } else if (loadStatus == BrowserViewModel.LoadStatus.finish) {
                    BrowserFragment browser0 = this.browser;
                    // A saved position of 0 or less is not restored. GridLayoutManager extends
                    // LinearLayoutManager, so both layouts pass the instanceof check.
                    if (browser0.firstVisiblePosition > 0) {
                        RecyclerView.LayoutManager layoutManager = browser0.recyclerView.getLayoutManager();
                        if (layoutManager instanceof LinearLayoutManager) {
                            layoutManager.scrollToPosition(browser0.firstVisiblePosition);
                        }
                    }

                    // The saved position is cleared so it is applied only once.
                    browser0.firstVisiblePosition = 0;
                    browser0.setLoading(false);
                    // The static selectedTarget is shared with LifecycleStopObserver. Here it is
                    // matched by FileNode id against the adapter's visible nodes, and only the
                    // first match is used.
                    BrowserFragment.PathHolder path = BrowserFragment.selectedTarget;
                    if (path != null) {
                        String nodeId = path.path;
                        if (nodeId != null) {
                            // Scroll to the previously selected node, if it is still listed.
                            int index = -1;
                            int position = 0;
                            Iterator iterator = browser0.adapter.getVisibleNodes().iterator();

                            while(iterator.hasNext()) {
                                VNode n = (VNode)iterator.next();
                                if (n instanceof FileNode && nodeId.equals(((FileNode)n).id)) {
                                    index = position;
                                    break;
                                }

                                ++position;
                            }

                            // If no visible node matches, the index stays -1 and no scroll
                            // happens.
                            if (index > -1) {
                                browser0.recyclerView.scrollToPosition(index);
                            }
                        }
                    }

                    // The target is cleared whether or not it was found, so a later load does not
                    // scroll to it again.
                    BrowserFragment.selectedTarget = null;
                    Activity act = browser0.getActivity();
                    if (act != null && (!act.isDestroyed() || !act.isFinishing())) {
                        // This assumes the host activity is MCPEMainActivity, whose requestedFile
                        // holds a file waiting to have its versions shown.
                        MCPEMainActivity bc = (MCPEMainActivity)act;
                        FileNode file;
                        if ((file = bc.requestedFile) != null) {
                            // The full nodesData is searched rather than the visible list. On a
                            // matching id the request is cleared and the edit menu opens on the
                            // showVersions action.
                            Collection currentNodes = browser0.viewModel.nodesData.getValue();
                            if (currentNodes != null) {
                                Iterator iterator = currentNodes.iterator();

                                while(iterator.hasNext()) {
                                    VNode n = (VNode)iterator.next();
                                    if (n instanceof FileNode) {
                                        FileNode node = (FileNode)n;
                                        if (node.id.equals(file.id)) {
                                            bc.requestedFile = null;
                                            browser0.showEditMenu(node, BottomEditMenuDialogFragment.Action.showVersions);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Any status other than error or finish, null included, puts the fragment into
                    // the loading state.
                    this.browser.setLoading(true);
                }
        }
    }
}
