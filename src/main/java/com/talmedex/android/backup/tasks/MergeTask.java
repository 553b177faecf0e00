/*
 * Reconciles local backup items with the remote file nodes under this device's node and returns a
 * BackupResolution of pulls, pushes, untracked and up-to-date revisions. Each item is matched to a
 * remote node by path, and its revision and change hash decide the outcome. Where needed, the item
 * row is updated through the settings DAO. Remote nodes that no item claims become pulls. Each
 * matched, created or pulled node also gets its MergeStatus stored as a Merge row keyed by node id
 * through saveStatus.
 */
package com.talmedex.android.backup.tasks;

import android.util.Log;

import app.backup.db.ItemDao;
import app.backup.db.Merge;
import app.backup.db.MergeDao;

import backup.callbacks.BackupTask;
import backup.task.BackupResolution;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
import com.talmedex.android.backup.remotefilesystem.RemoteFileType;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.revision.PullRevision;
import com.talmedex.android.backup.revision.PushRevision;
import com.talmedex.android.backup.revision.UntrackedRevision;
import com.talmedex.android.backup.revision.UpToDateRevision;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class MergeTask extends BackupTask<BackupResolution> {

    public static final String TAG = "BackupLog::" + MergeTask.class.getSimpleName();
    public final Collection<BackupItem> items;
    public final GFileDirList remoteList;

    public MergeTask(BackupContext backupContext, GFileDirList remoteList, Collection<BackupItem> items) {
        super(backupContext, null);
        this.remoteList = remoteList;
        this.items = items;
    }

    @Override
    public BackupResolution call() {

        GFileDirList remoteList = this.remoteList;
        Collection<BackupItem> files = this.items;
        BackupResolution mr = new BackupResolution();
        mr.pulls = new HashSet<>();
        mr.pushes = new HashSet<>();
        mr.untrackeds = new HashSet<>();
        mr.upToDates = new HashSet<>();
        mr.changeStatus = new HashSet<>();
        mr.remoteDirList = remoteList;
        VNode deviceNode = remoteList.getThisDeviceNode();
        Collection<FileNode> remoteFileList = deviceNode.getChildrenNodes();
        // remote files not yet matched by a local item
        ArrayList<FileNode> notProcessedRemoteFiles = new ArrayList<>(remoteFileList);
        ItemDao settings = context.getSettings();
        // Declared outside the loop, so a status set for one item carries into the next unless a
        // branch overwrites it.
        MergeStatus curStatus = null;

        for (BackupItem item : files) {

            FileNode remote = null;

            // The first node whose localName equals the item's filePath wins; matching is by exact
            // string.
            for (FileNode node : remoteFileList) {

                if (!item.filePath.equals(node.localName)) continue;

                remote = node;
                break;
            }

            //there is no remote item with the given name
            if (remote == null) {
                // The content path's third '/'-separated segment (index 2) becomes the node's
                // class name, so the path needs at least three segments.
                String remoteFilePath = context.buildRemotePath(RemoteFileType.CONTENT, item.filePath, item.revision, item.changeHash);
                String[] remoteFileParts = remoteFilePath.split("/");
                VNode parent = remoteList.getThisDeviceNode();
                String className = remoteFileParts[2];
                File file = new File(context.getLocalFolder(), item.filePath);

                remote = new FileNode(parent, remoteFilePath, className,
                        null, 0,
                        false, true,
                        file.lastModified(),
                        context.config, true, null);

                // The new node is registered on the remote list but was never in
                // notProcessedRemoteFiles, so it cannot turn into a pull.
                remoteList.addNonManagedFile(remote);

                // Status 1 marks a tracked item, which is pushed as an add; any other status only
                // yields an untracked revision.
                if (item.status == 1) {
                    mr.pushes.add(new PushRevision(remote, item, PushRevision.PushAction.PUSH_ADD));
                } else {
                    mr.untrackeds.add(new UntrackedRevision(remote));
                }
                curStatus = MergeStatus.PushAdd;
            } else if (!item.backed) {
                // An item not yet backed adopts the remote node's id. If the hashes differ it is
                // pushed one revision past the remote, so remote revision 3 gives item revision 4.
                // If they match it takes the remote revision and counts as up to date. Both paths
                // set backed and status 1.
                if (item.changeHash != remote.changeHash) {
                    notProcessedRemoteFiles.remove(remote);
                    item.revision = remote.revision + 1;
                    item.fileNodeId = remote.id;
                    item.status = 1;
                    settings.save(item);
                    curStatus = MergeStatus.PushUpdate;
                    mr.pushes.add(new PushRevision(remote, item, PushRevision.PushAction.PUSH_UPDATE));
                    item.backed = true;
                    settings.save(item);
                } else {
                    curStatus = MergeStatus.UpToDate;
                    item.revision = remote.revision;
                    item.fileNodeId = remote.id;
                    item.status = 1;
                    notProcessedRemoteFiles.remove(remote);
                    item.backed = true;
                    settings.save(item);
                    mr.upToDates.add(new UpToDateRevision(remote));
                }
            } else {
                // For backed items the revisions decide: local ahead means push or untracked, and
                // equal means up to date. When the remote revision is higher neither branch runs,
                // so the node stays unclaimed and is pulled below.
                if (remote.revision < item.revision) {

                    notProcessedRemoteFiles.remove(remote);

                    if (item.status == 1) {
                        mr.pushes.add(new PushRevision(remote, item, PushRevision.PushAction.PUSH_UPDATE));
                    } else {
                        mr.untrackeds.add(new UntrackedRevision(remote));
                    }

                    curStatus = MergeStatus.PushUpdate;
                } else if (remote.revision == item.revision) {
                    notProcessedRemoteFiles.remove(remote);
                    curStatus = MergeStatus.UpToDate;
                    item.status = 1;
                    settings.save(item);
                    mr.upToDates.add(new UpToDateRevision(remote));
                }
            }

            // Attaches the item to its node, including nodes created above for items with no
            // remote match.
            remote.backupItem = item;

            if (curStatus == null) {
                curStatus = MergeStatus.Unknown;
            }

            saveStatus(remote, curStatus);
        }

        // Whatever remains is remote-only or newer than its backed local item, and is queued for
        // download.
        for (FileNode remote : notProcessedRemoteFiles) {
            curStatus = MergeStatus.Pull;
            mr.pulls.add(new PullRevision(remote));
            saveStatus(remote, curStatus);
        }

        Log.d(TAG, " ----------------------------------------------------- ");
        Log.d(TAG, "               MERGE RESOLUTION   ");
        Log.d(TAG, " ----------------------------------------------------- ");

        Log.d(TAG, "  Pulls: " + mr.formatSet(mr.pulls));
        Log.d(TAG, "  Pushes: " + mr.formatSet(mr.pushes));
        Log.d(TAG, "  Status Change: " + mr.formatSet(mr.changeStatus));
        Log.d(TAG, "  Untrackeds: " + mr.formatSet(mr.untrackeds));

        Log.d(TAG, " ----------------------------------------------------- ");

        return mr;
    }

    /**
     * Upserts one Merge row per node id, fetching the DAO once and caching it on the shared
     * context. The status is stored by ordinal, so reordering the MergeStatus constants would
     * change the meaning of saved rows.
     */
    public final void saveStatus(FileNode node, MergeStatus status) {

        BackupContext ctx = this.context;

        if (ctx.fileDao == null) {
            ctx.fileDao = ctx.getDatabase(ctx.context).getFileDao();
        }

        MergeDao dao = ctx.fileDao;
        Merge settings = dao.findByFileNodeId(node.id);

        if (settings == null) {
            settings = new Merge();
            settings.fileNodeId = node.id;
            settings.filePath = node.localName;
        }

        settings.status = status.ordinal();

        // A uid above 0 means the row came from the DAO; otherwise the row is inserted and the
        // returned id is kept on the object.
        if (settings.uid > 0) {
            dao.update(settings);
        } else {
            settings.uid = dao.insert(settings);
        }
    }
}
