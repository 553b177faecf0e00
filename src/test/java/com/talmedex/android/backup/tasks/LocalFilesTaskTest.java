/*
 * Checks that LocalFilesTask scans the device's worlds folder and keeps one BackupItem row per
 * world. Each test builds world folders with Worlds.create and then calls scan, which runs the
 * task and reads back the rows stored under the context's current version. setUp signs in and
 * stores the flavor preference before it builds the BackupContext. It then creates the local
 * folder that the tests fill. The last test instead checks how BackupContext.readDescription reads
 * a world's name and game type from its level.dat.
 */
package com.talmedex.android.backup.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.database.BackupItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import editor.MetadataWriter;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTaskTest {

    private BackupContext context;
    private File worlds;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // every engine task builds its Drive client for the signed-in account
        TestHost.signIn();
        // the flavor chosen at setup
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_minecraft_flavor", "MCPE").commit();
        context = new BackupContext(app, new BCBackupConfig(app));
        worlds = context.getLocalFolder();
        worlds.mkdirs();
    }

    /**
     * Runs the task once with a null second argument, then maps each row under
     * context.getVersion() by its filePath (the world's folder name). Each call scans again, so a
     * test that calls it twice sees the second scan's rows.
     */
    private Map<String, BackupItem> scan() {
        new LocalFilesTask(context, null).call();
        Map<String, BackupItem> rows = new HashMap<>();
        for (BackupItem item : context.getSettings().findByBackupUid(context.getVersion())) {
            rows.put(item.filePath, item);
        }
        return rows;
    }

    @Test
    public void scanRecordsEachWorldAndSkipsCopiesAndPlainFolders() throws Exception {
        // Two real worlds, a third folder whose name ends in ---copy, and a folder holding no
        // world; only the first two must get rows.
        Worlds.create(worlds, "AbCdEf=", "Island", 0);
        Worlds.create(worlds, "GhIjKl=", "Castle", 1);
        Worlds.create(worlds, "Island---copy", "Island", 0);
        new File(worlds, "screenshots").mkdirs();

        Map<String, BackupItem> rows = scan();

        assertEquals(2, rows.size());
        BackupItem island = rows.get("AbCdEf=");
        // A world seen for the first time starts at status 0 and revision 0, is marked verified,
        // and gets a non-zero change hash.
        assertEquals(0, island.status);
        assertEquals(0, island.revision);
        assertEquals(1, island.verified);
        assertNotEquals(0L, island.changeHash);
        assertEquals(context.getVersion(), rows.get("GhIjKl=").backupUid);
    }

    @Test
    public void aChangedWorldGetsANewRevisionAndADeletedOneIsDropped() throws Exception {
        File island = Worlds.create(worlds, "AbCdEf=", "Island", 0);
        File castle = Worlds.create(worlds, "GhIjKl=", "Castle", 1);
        long firstHash = scan().get("AbCdEf=").changeHash;

        // Moving level.dat's modification time back a minute changes the world's hash, so the next
        // scan raises its revision from 0 to 1.
        new File(island, "level.dat").setLastModified(new File(island, "level.dat").lastModified() - 60_000L);
        // Removing Castle from disk must drop its row on the next scan, which leaves one row.
        context.getStorage().delete(castle);
        Map<String, BackupItem> rows = scan();

        assertEquals(1, rows.size());
        assertEquals(1, rows.get("AbCdEf=").revision);
        assertNotEquals(firstHash, rows.get("AbCdEf=").changeHash);
        // A third scan with nothing changed must keep revision 1, so an unchanged hash does not
        // raise it again.
        assertEquals(1, scan().get("AbCdEf=").revision);
    }

    @Test
    public void aFolderLeftByARestoreIsDeletedFromDisk() throws Exception {
        Worlds.create(worlds, "AbCdEf=", "Island", 0);
        // This folder is named like an existing world with __bc_rem_x appended; the scan deletes
        // it from disk and gives it no row.
        File leftOver = Worlds.create(worlds, "AbCdEf=__bc_rem_x", "Island", 0);

        Map<String, BackupItem> rows = scan();

        assertFalse(leftOver.exists());
        assertEquals(1, rows.size());
    }

    @Test
    public void descriptionComesFromLevelDatAndAnUnreadableOneGivesTheFolderName() throws Exception {
        Worlds.create(worlds, "AbCdEf=", "Island", 1);
        // An empty level.dat cannot be read, so the description falls back to the folder name and
        // game type -1.
        File broken = new File(worlds, "MnOpQr=");
        broken.mkdirs();
        new File(broken, "level.dat").createNewFile();

        MetadataWriter.ItemDescription island = context.readDescription("AbCdEf=");
        MetadataWriter.ItemDescription unreadable = context.readDescription("MnOpQr=");

        assertEquals("Island", island.levelName);
        assertEquals(1, island.gameType);
        // Reading a description also records the level name in the static
        // MetadataWriter.levelNames map, keyed by folder name.
        assertEquals("Island", MetadataWriter.levelNames.get("AbCdEf="));
        assertEquals("MnOpQr=", unreadable.levelName);
        assertEquals(-1, unreadable.gameType);
    }
}
