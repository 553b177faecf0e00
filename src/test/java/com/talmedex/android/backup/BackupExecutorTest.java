/*
 * Runs the backup worker through WorkManager against the local Drive server and a device prepared
 * with game 1.20.81, then checks the remote file names each command leaves, the local database
 * rows and the world folders. Helpers build the expected remote names of a revision, create and
 * push a world, and wait for work by tag before reading one request's info by id. The tests
 * compare whole sets of remote names, so a missing revision fails a test just as an extra one
 * does.
 */
package com.talmedex.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.filesystem.BCFilesystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.drive.transfer.DriveHelper;
import cache.CacheStore;

/**
 * The backup worker's commands as the app enqueues them (add, push now, pull, delete), run by
 * WorkManager against the local Drive server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupExecutorTest {

    private Context app;
    private File worlds;
    private BCFilesystem filesystem;
    private BackupScheduler scheduler;
    /**
     * The device's prefix, taken from the backup context's device id; every expected remote name
     * starts with it.
     */
    private String folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        worlds = TestHost.device("1.20.81");
        filesystem = BCApplication.instance.createFilesystem();
        // The scheduler under test is the backupManager field of the filesystem the application
        // creates.
        scheduler = filesystem.backupManager;
        folder = "mcpe-backup-v1/" + scheduler.getBackupContext().getDeviceId() + "/";
    }

    /**
     * Each revision is two remote files. For example, world "AbCdEf=" with hash 5 at revision 0
     * gives folder + "AbCdEf=---5---0---content" and the same base ending in "info".
     */
    private Set<String> revision(String world, long hash, int revision) {
        String base = folder + world + "---" + hash + "---" + revision + "---";
        return Set.of(base + "content", base + "info");
    }

    /**
     * Creates the world, adds its node and waits on the work tagged with the node's id, which must
     * succeed. The final false leaves the plan's limit in force, as BackupSchedulerTest shows.
     */
    private FileNode pushed(String world, String levelName) throws Exception {
        Worlds.create(worlds, world, levelName, 0);
        FileNode node = TestHost.node(world);
        scheduler.addBackup(node, false, null, false);
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(node.id).get(0).getState());
        return node;
    }

    /**
     * Waits on the tag first, then reads this one request's info by id, so its output data belongs
     * to that request.
     */
    private WorkInfo await(UUID id, String tag) throws Exception {
        TestHost.awaitWork(tag);
        return WorkManager.getInstance(app).getWorkInfoById(id).get();
    }

    @Test
    public void addedWorldIsPushedAndAChangeAddsARevision() throws Exception {
        pushed("AbCdEf=", "Island");
        long first = TestHost.item("AbCdEf=").changeHash;
        assertEquals(revision("AbCdEf=", first, 0), RemoteFiles.names(app, "AbCdEf="));

        File levelDat = new File(worlds, "AbCdEf=/level.dat");
        // Moving level.dat's modification time back by 60000 ms changes the world's change hash,
        // as the assertNotEquals below confirms.
        levelDat.setLastModified(levelDat.lastModified() - 60_000L);
        scheduler.enqueueBackup(4, 0L, "from_edit_menu_fragment");
        TestHost.awaitWork("from_edit_menu_fragment");

        long second = TestHost.item("AbCdEf=").changeHash;
        assertNotEquals(first, second);
        Set<String> both = new HashSet<>(revision("AbCdEf=", first, 0));
        // The new hash is stored as revision 1, and revision 0 is kept alongside it.
        both.addAll(revision("AbCdEf=", second, 1));
        assertEquals(both, RemoteFiles.names(app, "AbCdEf="));
        assertTrue(TestHost.item("AbCdEf=").lastBackupTimestamp > 0);
    }

    @Test
    public void pushingOverElevenRevisionsDropsTheOldestAndKeepsTheCount() throws Exception {
        Set<String> expected = new HashSet<>();
        // Stores eleven revisions, 0 to 10, with hashes 1000 to 1010 and one byte each. All of
        // them except revision 0 are expected to survive the run.
        for (int revision = 0; revision <= 10; revision++) {
            for (String name : revision("Old=", 1000 + revision, revision)) {
                RemoteFiles.store(app, name, new byte[]{1});
                if (revision > 0) {
                    expected.add(name);
                }
            }
        }
        Worlds.create(worlds, "Old=", "Old", 0);

        scheduler.enqueueBackup(4, 0L, "from_browser_fragment");
        TestHost.awaitWork("from_browser_fragment");

        // The run adds revision 11 and drops revision 0, so eleven revisions remain: 1 to 11.
        expected.addAll(revision("Old=", TestHost.item("Old=").changeHash, 11));
        assertEquals(expected, RemoteFiles.names(app, "Old="));
    }

    @Test
    public void pullRestoresAWorldAndARenamedPullAddsACopyWithTheNewLevelName() throws Exception {
        pushed("AbCdEf=", "Island");
        // The local folder is removed through the context's storage, so the pull below has to
        // recreate it.
        scheduler.getBackupContext().getStorage().delete(new File(worlds, "AbCdEf="));
        FileNode node = TestHost.node("AbCdEf=");

        WorkInfo restore = await(filesystem.enqueueDownload(node, null), "com.talmedex.android.backup.single_file_pull_tag");

        // With no new name, the world is restored at its own folder name.
        assertEquals("AbCdEf=", restore.getOutputData().getString("pulled_file_local_path"));
        assertEquals(node.id, restore.getOutputData().getString("pulled_file_id"));
        assertEquals("Island", Worlds.levelName(new File(worlds, "AbCdEf=")));

        WorkInfo copy = await(filesystem.enqueueDownload(node, "Island copy"), "com.talmedex.android.backup.single_file_pull_tag");

        String copyName = copy.getOutputData().getString("pulled_file_local_path");
        // With a new name, the copy gets a folder named by 32 lowercase hex digits and its own
        // level name, and the original stays as it was.
        assertTrue(copyName.matches("[0-9a-f]{32}"));
        assertEquals("Island copy", Worlds.levelName(new File(worlds, copyName)));
        assertEquals("Island", Worlds.levelName(new File(worlds, "AbCdEf=")));
        assertTrue(new File(worlds, copyName + "/db/CURRENT").isFile());
    }

    @Test
    public void deleteRemovesEveryRevisionAndTakesTheWorldOutOfTheBackupSet() throws Exception {
        FileNode node = pushed("AbCdEf=", "Island");
        pushed("GhIjKl=", "Castle");
        // as the edit menu's delete enqueues it
        String key = String.valueOf(System.currentTimeMillis());
        CacheStore.putString(app, "file_contents_json" + key, new Gson().toJson(TestHost.node(node.localName)));
        Data input = new Data.Builder().putString("config", filesystem.buildBackupOptions(0).toJson())
                .putString("remote_file", key).putString("command", "delete").build();
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(BackupExecutor.class)
                .addTag("com.talmedex.android.backup.single_file_delete_tag")
                .setConstraints(BackupScheduler.buildConstraints(null)).setInputData(input).build());
        TestHost.awaitWork("com.talmedex.android.backup.single_file_delete_tag");

        // Every revision of the deleted world is gone, the other world's two files remain, its
        // row's status goes back to 0, and the local world is kept.
        assertEquals(Set.of(), RemoteFiles.names(app, "AbCdEf="));
        assertEquals(2, RemoteFiles.names(app, "GhIjKl=").size());
        assertEquals(0, TestHost.item("AbCdEf=").status);
        assertTrue(new File(worlds, "AbCdEf=/level.dat").exists());
    }

    @Test
    public void aRunThatCannotReachDriveFailsAndMarksTheBackup() throws Exception {
        Worlds.create(worlds, "AbCdEf=", "Island", 0);
        // Points the Drive root at port 1 on the loopback address, so the run's requests fail.
        System.setProperty(DriveHelper.ROOT_URL_SETTING, "http://127.0.0.1:1/");

        scheduler.enqueueBackup(4, 0L, "from_browser_fragment");

        assertEquals(WorkInfo.State.FAILED, TestHost.awaitWork("from_browser_fragment").get(0).getState());
        // The failure is recorded on the backup setup's status, and the world is not marked as
        // backed.
        assertEquals(102, scheduler.getBackupContext().getBackupSetup().status);
        assertFalse(TestHost.item("AbCdEf=").backed);
    }
}
