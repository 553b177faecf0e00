/*
 * Checks fetchItemProperties for a world that is backed up and still on the device, and for worlds
 * that exist only on Drive. setUp creates world Island with game type 1, adds a backup of it
 * through backupManager, and waits for that work by the node's id. A backup item and a last event
 * therefore exist before each test starts. When the world is gone from the device, the description
 * has to come from the backup's info file, and a backup without an info file fails with an error.
 */
package com.talmedex.android.backup.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.RemoteFiles;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
import com.talmedex.android.filesystem.BCFilesystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A world's properties as the browser rows and the edit menu load them: from the database and the
 * world on the device, else from the backup's info file on Drive.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadItemPropertiesTaskTest {

    private Context app;
    private File worlds;
    private BCFilesystem filesystem;
    private BackupScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        worlds = TestHost.device("1.20.81");
        filesystem = BCApplication.instance.createFilesystem();
        scheduler = filesystem.backupManager;
        Worlds.create(worlds, "AbCdEf=", "Island", 1);
        FileNode node = TestHost.node("AbCdEf=");
        scheduler.addBackup(node, false, null, false);
        // The work is tagged with the node id, so waiting on that id ensures the backup has
        // finished before any properties are read.
        TestHost.awaitWork(node.id);
    }

    @Test
    public void aBackedUpWorldShowsItsLevelDatItsStateAndItsLastEvent() throws Exception {
        FileNode node = TestHost.node("AbCdEf=");

        ItemProperties properties = TestHost.await(filesystem.fetchItemProperties(node, true));

        assertEquals("Island", properties.description);
        assertEquals(1, properties.gameType);
        // 4096 is the SizeOnDisk value that Worlds.create writes into level.dat.
        assertEquals(4096L, properties.sizeOnDisk);
        assertEquals(MergeStatus.UpToDate, properties.mergeStatus);
        assertEquals("AbCdEf=", properties.backupItem.filePath);
        assertEquals(3, properties.lastEvent.event);
        assertEquals(100, properties.lastEvent.pct);
        // The world was never shared, so it has no shared item.
        assertNull(properties.sharedItem);
    }

    @Test
    public void aWorldNoLongerOnTheDeviceIsDescribedByItsInfoFileAndOneWithoutIsAnError() throws Exception {
        // Once the world is removed from the device, only its backup on Drive is left to describe
        // it.
        scheduler.getBackupContext().getStorage().delete(new File(worlds, "AbCdEf="));
        String folder = "mcpe-backup-v1/" + scheduler.getBackupContext().getDeviceId() + "/";
        // A backup with a content file but no info file, used for the error case.
        RemoteFiles.store(app, folder + "NoInfo=---5---0---content", new byte[]{1});

        ItemProperties properties = TestHost.await(filesystem.fetchItemProperties(TestHost.node("AbCdEf="), false));

        assertEquals("Island", properties.description);
        // With the world only on Drive, there is no backup item and the merge status is Pull.
        assertNull(properties.backupItem);
        assertEquals(MergeStatus.Pull, properties.mergeStatus);
        Exception e = assertThrows(Exception.class,
                () -> TestHost.await(filesystem.fetchItemProperties(TestHost.node("NoInfo="), false)));
        assertEquals("Could not retrieve file info", e.getMessage());
    }
}
