/*
 * Checks the remote tree that BackupScheduler.checkState builds from files stored through
 * RemoteFiles, and its list cache. Stored names follow the pattern folder +
 * world---hash---revision---type, and store() writes one single-byte file for each type.
 * checkState() bridges the scheduler's callback into a Task and blocks on it; useCache decides
 * whether a recently fetched list may be served again. The tests read device folders, world nodes
 * with their version chains, the head's info file and the pulls list from the returned
 * BackupResolution.
 */
package com.talmedex.android.backup.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.RemoteFiles;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.revision.Revision;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backup.task.BackupResolution;

/**
 * The remote listing as the browser asks for it (the scheduler's checkState): the device/world
 * tree with its versions, and the two-minute list cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRemoteFilesTaskTest {

    /**
     * A second device folder under the same root as the test device's own folder.
     */
    private static final String OTHER_DEVICE = "mcpe-backup-v1/samsung---SM-G991B---2045482028/";

    private Context app;
    private BackupScheduler scheduler;
    private String device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.device("1.20.81");
        scheduler = TestHost.scheduler();
        // The test device's own folder is named after this id.
        device = scheduler.getBackupContext().getDeviceId();
    }

    private void store(String folder, String world, long hash, int revision, String... types) throws Exception {
        for (String type : types) {
            // For example, store(mine, "Island=", 13, 10, "content", "info") writes mine +
            // "Island=---13---10---content" and mine + "Island=---13---10---info".
            RemoteFiles.store(app, folder + world + "---" + hash + "---" + revision + "---" + type, new byte[]{1});
        }
    }

    private BackupResolution checkState(boolean useCache) throws Exception {
        TaskCompletionSource<BackupResolution> result = new TaskCompletionSource<>();
        scheduler.checkState(new BackupScheduler.ContextCallback() {
            @Override
            public void onSuccess(BackupResolution resolution) {
                result.setResult(resolution);
            }

            @Override
            public void onFailure(Exception e) {
                result.setException(e);
            }
        }, useCache);
        return TestHost.await(result.getTask());
    }

    private static List<String> names(List<? extends VNode> nodes) {
        List<String> names = new ArrayList<>();
        for (VNode node : nodes) {
            names.add(node.getName());
        }
        return names;
    }

    /**
     * The head's revision comes first, followed by its versions in the order the node holds them.
     */
    private static List<Integer> revisions(FileNode head) {
        List<Integer> revisions = new ArrayList<>();
        revisions.add(head.revision);
        for (FileNode version : head.versions) {
            revisions.add(version.revision);
        }
        return revisions;
    }

    @Test
    public void listingBuildsTheDeviceAndWorldTreeWithVersionsNewestFirst() throws Exception {
        String mine = "mcpe-backup-v1/" + device + "/";
        store(mine, "Island=", 11, 0, "content", "info");
        store(mine, "Island=", 12, 2, "content", "info");
        store(mine, "Island=", 13, 10, "content", "info");
        // Ghost has an info file but no content file, and the test expects no node for it.
        store(mine, "Ghost=", 5, 0, "info");
        store(OTHER_DEVICE, "Farm=", 7, 3, "content", "info");

        BackupResolution resolution = checkState(false);

        GFileDirList list = resolution.remoteDirList;
        VNode root = list.getRootNode().findChild("mcpe-backup-v1");
        assertEquals(Set.of(device, "samsung---SM-G991B---2045482028"), new HashSet<>(names(root.children)));
        FileNode island = list.findNodeByName("Island=");
        assertEquals(root.findChild(device), island.parentNode);
        // Revisions 0, 2 and 10 must come back in numeric order, newest first. A descending string
        // sort would give 2, 10, 0 instead.
        assertEquals(List.of(10, 2, 0), revisions(island));
        // The head's info file is the one from revision 10, with hash 13.
        assertEquals(mine + "Island=---13---10---info", island.infoFile.getName());
        assertNull(list.findNodeByName("Ghost="));
        FileNode farm = list.findNodeByName("Farm=");
        assertEquals(root.findChild("samsung---SM-G991B---2045482028"), farm.parentNode);
        assertEquals(3, farm.revision);
        // pulls holds only Island=; neither the other device's Farm= nor the info-only Ghost=
        // appears.
        assertEquals(List.of("Island="), pulled(resolution));
    }

    private static List<String> pulled(BackupResolution resolution) {
        List<String> names = new ArrayList<>();
        for (Revision revision : resolution.pulls) {
            names.add(revision.path);
        }
        return names;
    }

    @Test
    public void theCachedListServesWithinTwoMinutesAndDriveIsAskedAfter() throws Exception {
        String mine = "mcpe-backup-v1/" + device + "/";
        store(mine, "Island=", 11, 0, "content", "info");
        store(mine, "Island=", 12, 1, "content", "info");
        // The first call fills the cache with Island revisions 1 and 0.
        checkState(true);
        store(mine, "Farm=", 7, 0, "content", "info");

        // Farm was stored after the cache was filled, so a cached answer does not include it.
        BackupResolution cached = checkState(true);

        assertEquals(List.of(1, 0), revisions(cached.remoteDirList.findNodeByName("Island=")));
        assertNull(cached.remoteDirList.findNodeByName("Farm="));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("last_list_cache_ts", System.currentTimeMillis() - 2 * 60 * 1000 - 1000).commit();
        BackupResolution fresh = checkState(true);

        assertEquals(0, fresh.remoteDirList.findNodeByName("Farm=").revision);
    }
}
