/*
 * Handles the scheduler's result for the browser's top-level listing. It chooses which nodes to
 * show from the view model's mode, then marks the load finished. Like the node lookup listener, it
 * requires the callback to be a BrowserViewModel.BrowserViewModelLoader, and it writes LiveData
 * with setValue, which must run on the main thread.
 */
package com.talmedex.android.filesystem;

import androidx.annotation.NonNull;

import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.BrowserViewModel;
import com.talmedex.android.ui.browser.ViewMode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import backup.task.BackupResolution;

public class RootListListener implements BackupScheduler.ContextCallback {

    public final BCFilesystem.BrowserCallback listener;

    public RootListListener(final BCFilesystem filesystem, @NonNull BCFilesystem.BrowserCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(BackupResolution result) {

        BrowserViewModel.BrowserViewModelLoader listener = (BrowserViewModel.BrowserViewModelLoader) this.listener;
        // The whole resolution is kept on the view model as its load job before any nodes are
        // published.
        listener.viewModel.loadJob = result;

        GFileDirList rootDirList = result.remoteDirList;

        Collection<? extends VNode> nodes;
        // Only the root's first child is entered, and it is pushed onto pathStack so the browser
        // starts one level down. For example, a root with children A and B shows A's children, and
        // the stack gains A.
        if (listener.viewModel.viewMode == ViewMode.allDevices) {
            // we don't list the root itself, instead, we list the first node after root (the device node).
            VNode deviceNode = rootDirList.getRootNode();

            // With no children there is no node to enter, so an empty list is shown and pathStack
            // is left unchanged.
            if (!deviceNode.children.isEmpty()) {
                VNode firstAfterDeviceNode = deviceNode.children.get(0);
                listener.viewModel.pathStack.add(firstAfterDeviceNode);
                nodes = firstAfterDeviceNode.children;
                listener.viewModel.nodesData.setValue(nodes);
            } else {
                // no devices
                listener.viewModel.nodesData.setValue(Collections.emptyList());
            }
        } else {
            // Other modes take only this device's files from the same listing.
            nodes = rootDirList.getFilesForThisDevice();
            listener.viewModel.nodesData.setValue(nodes);
        }

        // Status is set after nodesData, so observers reacting to finish already see the new
        // nodes.
        listener.viewModel.statusData.setValue(BrowserViewModel.LoadStatus.finish);
    }

    @Override
    public void onFailure(Exception e) {
        final BrowserViewModel viewModel = ((BrowserViewModel.BrowserViewModelLoader) listener).viewModel;
        viewModel.lastError = e;
        viewModel.statusData.setValue(BrowserViewModel.LoadStatus.error);
    }
}
