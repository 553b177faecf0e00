/*
 * Lists one folder under the storage root on a background thread and turns each entry into a
 * FileNode for the browser. run first creates the folder when it is absent. It then builds a
 * remote path for each file and wraps the file and its modification time in a node under a fresh
 * root node. The finished list is posted to the browser's RecyclerView through
 * FolderResultRunnable, so the result is handled on that view's UI thread.
 */
package com.talmedex.android.ui.browser;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.RemoteFileType;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.storage.StorageLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.FolderResultRunnable;

public class FolderLoadThread extends Thread {
    public final StorageBrowser browser;
    public final BackupContext context;
    public final String folderName;

    public FolderLoadThread(StorageBrowser browser, BackupContext context,
                            String folderName) {
        this.browser = browser;
        this.context = context;
        this.folderName = folderName;
    }

    @Override
    public void run() {
        File dir = new File(context.getStorage().getRootDir(), folderName);
        // Creates the folder first so the listing below has a directory to read.
        if(!dir.exists())
            //Create folder
            context.getStorage().createFolder(dir);

        List<FileNode> nodes;
        BackupContext context = this.context;
        String folderName = this.folderName;
        StorageLocation storage = context.getStorage();
        VNode rootNode = context.createRootNode();
        File[] remoteFiles = storage.listFiles(new File(storage.getRootDir(), folderName));
        // A null listing becomes an empty immutable list, so the posted result is never null.
        if(remoteFiles == null) {
            //Empty list
            nodes = Collections.emptyList();
        } else {
            nodes = new ArrayList<>(
                    remoteFiles.length);
            for (int i = 0; i < remoteFiles.length; i++) {
                File file = remoteFiles[i];
                String folderRemotePath = context.buildRemotePath(
                        RemoteFileType.CONTENT, file.getName(), 0L, 0L);
                // The node name is the third '/' segment of the remote path, for example "c" from
                // "a/b/c"; a path with fewer than three segments throws
                // ArrayIndexOutOfBoundsException.
                String[] componenents = folderRemotePath.split("/");
                nodes.add(new FileNode(rootNode, folderRemotePath,
                        componenents[2], null, 0L, false, true, file.lastModified(),
                        context.config, true, file));
            }
        }
        browser.recyclerView.post(new FolderResultRunnable(this, nodes));
    }
}
