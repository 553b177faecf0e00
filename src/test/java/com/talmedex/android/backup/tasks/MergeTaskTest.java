/*
 * Checks that MergeTask compares this device's item rows with a remote listing and sorts the
 * worlds into pulls, pushes, untracked and up-to-date sets. The task also writes the revision and
 * status back to the items and stores a per-node merge state. setUp creates four worlds and scans
 * them with LocalFilesTask, so each gets a row at status 0. It then moves only Added= into the
 * backup set. stored adds fake Drive files to remote, and the test wraps them in a GFileDirList
 * before running the merge.
 */
package com.talmedex.android.backup.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.BCFile;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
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

import app.backup.db.ItemDao;
import app.backup.db.Merge;
import backup.task.BackupResolution;

@RunWith(RobolectricTestRunner.class)
public class MergeTaskTest {

    private BackupContext context;
    private ItemDao items;
    /**
     * Drive file records that stand for what this device already stored; filled by stored and
     * handed to GFileDirList.
     */
    private final List<BCFile> remote = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // every engine task builds its Drive client for the signed-in account
        TestHost.signIn();
        // the flavor chosen at setup
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_minecraft_flavor", "MCPE").commit();
        context = new BackupContext(app, new BCBackupConfig(app));
        items = context.getSettings();
        java.io.File worlds = context.getLocalFolder();
        Worlds.create(worlds, "Added=", "Added", 0);
        Worlds.create(worlds, "Untracked=", "Untracked", 0);
        Worlds.create(worlds, "Same=", "Same", 0);
        Worlds.create(worlds, "Changed=", "Changed", 0);
        new LocalFilesTask(context, null).call();
        // Added= gets status 1 but has no remote files, so the merge must push it as new
        // (PushAdd). Untracked= keeps status 0 and is reported as untracked.
        BackupItem added = items.findByBackupUidAndPath(context.getVersion(), "Added=");
        added.status = 1;
        items.save(added);
    }

    /** A world's content and info files as this device stored them. */
    private void stored(String world, long hash, int revision) {
        // Each stored revision is two files, content and info, named
        // prefix/deviceId/world---hash---revision---type. The id joins world, type and revision,
        // so each file gets its own id.
        for (String type : new String[]{"content", "info"}) {
            File file = new File().setName("mcpe-backup-v1/" + context.getDeviceId() + "/" + world
                    + "---" + hash + "---" + revision + "---" + type)
                    .setId(world + type + revision).setSize(100L).setCreatedTime(new DateTime(1000L));
            remote.add(new BCFile(file));
        }
    }

    /**
     * Collects each revision's path into a set, so the result sets can be compared without regard
     * to order.
     */
    private static Set<String> names(Set<? extends Revision> revisions) {
        Set<String> names = new HashSet<>();
        for (Revision revision : revisions) {
            names.add(revision.path);
        }
        return names;
    }

    @Test
    public void mergeSortsWorldsIntoPullsPushesUntrackedAndUpToDateAndStoresTheirState() {
        // Same= is stored at revision 2 with its local hash, so it is up to date. Changed= is
        // stored at revision 4 with hash 12345, which differs from its local hash, so it is
        // pushed. Remote= exists only remotely, so it is pulled.
        long sameHash = items.findByBackupUidAndPath(context.getVersion(), "Same=").changeHash;
        stored("Same=", sameHash, 2);
        stored("Changed=", 12345L, 4);
        stored("Remote=", 777L, 1);
        GFileDirList list = new GFileDirList(context, context.createRootNode(), remote);

        BackupResolution resolution = new MergeTask(context, list,
                items.findByBackupUid(context.getVersion())).call();

        assertEquals(Set.of("Remote="), names(resolution.pulls));
        assertEquals(Set.of("Added=", "Changed="), names(resolution.pushes));
        assertEquals(Set.of("Untracked="), names(resolution.untrackeds));
        assertEquals(Set.of("Same="), names(resolution.upToDates));
        assertTrue(resolution.remoteDirList == list);

        // A pushed update takes the remote revision plus one: 4 + 1 = 5. It is stored with status
        // 1 and backed set. Same= adopts the remote revision 2.
        BackupItem changed = items.findByBackupUidAndPath(context.getVersion(), "Changed=");
        assertEquals(5, changed.revision);
        assertEquals(1, changed.status);
        assertTrue(changed.backed);
        assertEquals(2, items.findByBackupUidAndPath(context.getVersion(), "Same=").revision);

        assertEquals(MergeStatus.Pull, stateOf(list, "Remote="));
        assertEquals(MergeStatus.PushUpdate, stateOf(list, "Changed="));
        assertEquals(MergeStatus.UpToDate, stateOf(list, "Same="));
        assertEquals(MergeStatus.PushAdd, stateOf(list, "Added="));
    }

    /**
     * Finds the Merge row by the id of the world's node in the list and maps its integer status
     * through MergeStatus ordinal order, so reordering that enum changes what this returns.
     */
    private MergeStatus stateOf(GFileDirList list, String world) {
        Merge row = context.getDatabase(context.context).getFileDao().findByFileNodeId(list.findNodeByName(world).id);
        return MergeStatus.values()[row.status];
    }
}
