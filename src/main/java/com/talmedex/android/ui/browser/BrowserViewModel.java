/*
 * Keeps the browser's navigation state and starts listings for it. pathStack holds the opened
 * nodes from the root down. load asks the backup manager either for the children of the top node
 * or for the root list, and browserCallback receives the outcome.
 */
package com.talmedex.android.ui.browser;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.filesystem.NodeLookupListener;
import com.talmedex.android.filesystem.RootListListener;

import backup.task.BackupResolution;

import java.util.ArrayList;
import java.util.Collection;

public class BrowserViewModel extends AndroidViewModel {
    public final MutableLiveData<Collection<? extends VNode>> nodesData = new MutableLiveData<>();
    public final ArrayList<VNode> pathStack = new ArrayList<>();
    public final MutableLiveData<LoadStatus> statusData = new MutableLiveData<>();
    public ViewMode viewMode;
    public final BCFilesystem filesystem;
    public Exception lastError;
    public BackupResolution loadJob;
    /**
     * Built by a field initializer, so it already holds this view model before the constructor
     * body runs.
     */
    public final BCFilesystem.BrowserCallback browserCallback = new BrowserViewModelLoader(this);

    /**
     * The listing listeners publish through this loader into its view model.
     */
    public static class BrowserViewModelLoader implements BCFilesystem.BrowserCallback {
        public final BrowserViewModel viewModel;

        public BrowserViewModelLoader(BrowserViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    public enum DisplayMode {
        list,
        grid
    }

    public enum LoadStatus {
        start,
        finish,
        error
    }

    public BrowserViewModel(Application application) {
        super(application);
        // The application must be a BCApplication; each view model gets its own filesystem from
        // it.
        this.filesystem = ((BCApplication) application).createFilesystem();
    }

    public VNode currentNode() {
        // The last pushed node is the open one; an empty stack means the root list.
        return this.pathStack.isEmpty() ? null : (VNode) this.pathStack.get(this.pathStack.size() - 1);
    }

    public final void load() {
        // LiveData.setValue must be called on the main thread, so load must be called there too.
        this.statusData.setValue(LoadStatus.start);
        // myDevice mode always lists roots, whatever pathStack holds, and allDevices with an empty
        // stack does the same.
        if (this.viewMode == ViewMode.allDevices && !this.pathStack.isEmpty()) {
            // browse inside the currently opened node
            BCFilesystem bcFilesystem = this.filesystem;
            VNode currentNode = currentNode();
            BCFilesystem.BrowserCallback browserCallback = this.browserCallback;
            bcFilesystem.backupManager.checkState(new NodeLookupListener(bcFilesystem, currentNode, browserCallback), false);
            return;
        }
        BCFilesystem bcFilesystem = this.filesystem;
        bcFilesystem.backupManager.checkState(new RootListListener(bcFilesystem, this.browserCallback), false);
    }
}
