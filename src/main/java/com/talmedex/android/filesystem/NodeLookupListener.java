/*
 * Handles the scheduler's result when the browser opens a specific folder. It looks up the stored
 * node in the freshly loaded remote tree and publishes that node's children, or an error, into the
 * browser view model's LiveData. The listener must be a BrowserViewModel.BrowserViewModelLoader,
 * since every path casts it.
 */
package com.talmedex.android.filesystem;

import androidx.annotation.NonNull;

import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.BrowserViewModel;

import backup.task.BackupResolution;

public class NodeLookupListener implements BackupScheduler.ContextCallback {
    public final BCFilesystem filesystem;
    public final VNode node;
    public final BCFilesystem.BrowserCallback listener;

    public NodeLookupListener(BCFilesystem filesystem, VNode node, @NonNull BCFilesystem.BrowserCallback listener) {
        this.filesystem = filesystem;
        this.node = node;
        this.listener = listener;
    }

    @Override
    public void onSuccess(BackupResolution result) {
        GFileDirList rootDirList = result.remoteDirList;
        // The search starts at the root of the new listing and matches by VNode.equals, so an
        // equal node kept from an earlier listing is found in this one.
        VNode resultNode = filesystem.findNode(this.node, rootDirList.getRootNode());
        if (resultNode != null) {
            ((BrowserViewModel.BrowserViewModelLoader) listener).viewModel.nodesData.setValue(resultNode.children);
            ((BrowserViewModel.BrowserViewModelLoader) listener).viewModel.statusData.setValue(BrowserViewModel.LoadStatus.finish);
        } else {
            // A node absent from the new listing is reported as an error rather than as an empty
            // folder.
            Exception e = new Exception("Invalid node");
            ((BrowserViewModel.BrowserViewModelLoader) listener).viewModel.lastError = e;
            ((BrowserViewModel.BrowserViewModelLoader) listener).viewModel.statusData.setValue(BrowserViewModel.LoadStatus.error);
        }
    }

    /**
     * Failures from the scheduler go straight to lastError with error status, the same way a
     * missing node is reported.
     */
    @Override
    public void onFailure(Exception e) {
        ((BrowserViewModel.BrowserViewModelLoader) this.listener).viewModel.lastError = e;
        ((BrowserViewModel.BrowserViewModelLoader) this.listener).viewModel.statusData.setValue(BrowserViewModel.LoadStatus.error);

    }
}
