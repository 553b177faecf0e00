/*
 * Exercises copying worlds between the game's two storage locations, both through the
 * CopyFileExecutor worker and by calling CopyFilesCallable directly. setUp installs the game,
 * selects the MCPE flavor, starts WorkManager, and resolves the source and destination from the
 * selected flavor and its opposite. It then creates the destination's minecraftWorlds folder and
 * one world named Island in the source. copy() runs the callable on the scheduler's executor:
 * CHECK_CONFLICT returns whether the copy may go ahead, and EXECUTE performs it under the given
 * OnConflict policy.
 */
package com.talmedex.android.backup.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Tasks;
import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.CopyFileExecutor;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.revision.CopyFileItem;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.storage.StorageLocations;
import cache.CacheStore;

/**
 * Copying worlds between the two storage locations of the game (its old and its new data folder),
 * as the Storage tab runs it: the conflict check first, then the copy worker.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyFilesCallableTest {

    private Context app;
    /** The game's old data folder and its new one. */
    private BCFilesystem.Flavor from;
    private BCFilesystem.Flavor to;
    private StorageLocation source;
    private StorageLocation dest;
    private File sourceWorlds;
    private File destWorlds;
    private File island;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sourceWorlds = TestHost.installGame("1.20.81");
        // The flavor preference must be stored, with commit writing it synchronously, before
        // getSelectedFlavor reads it at 313.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_minecraft_flavor", "MCPE").commit();
        TestHost.initWorkManager();
        from = BCFilesystem.getSelectedFlavor(app);
        // Using opposite makes every copy cross from one location to the other.
        to = from.opposite;
        source = StorageLocations.resolve(app, from.path);
        dest = StorageLocations.resolve(app, to.path);
        destWorlds = new File(dest.getRoot(), "minecraftWorlds");
        // The destination folder is created up front so that list() returns an array, not null, in
        // the conflict test.
        destWorlds.mkdirs();
        island = Worlds.create(sourceWorlds, "AbCdEf=", "Island", 0);
    }

    private List<CopyFileItem> items() {
        // Each call returns a fresh mutable list holding only the Island world, with null as the
        // item's second argument.
        return new ArrayList<>(Arrays.asList(new CopyFileItem(island.getAbsolutePath(), null)));
    }

    /** The conflict check or the copy, run as the copy dialog's button runs the check. */
    private boolean copy(List<CopyFileItem> items, CopyFilesCallable.OnConflict onConflict, CopyFilesCallable.Action action) throws Exception {
        // The scheduler comes from a new filesystem. The callable runs on its contextProvider
        // executor, and await blocks for the Boolean result.
        BackupScheduler scheduler = BCApplication.instance.createFilesystem().backupScheduler;
        return TestHost.await(Tasks.call(scheduler.contextProvider.executor, new CopyFilesCallable(new CopyFilesCallable.CancelSignal(),
                items, source, destWorlds.getAbsolutePath(), dest, onConflict, action, null)));
    }

    @Test
    public void theCopyWorkerCopiesAWorldIntoTheOtherLocation() throws Exception {
        // as the Storage tab enqueues it
        long id = System.currentTimeMillis();
        CacheStore.putString(app, "file_copy_executor_data_json" + id, CopyFileItem.toJsonArray(items()).toString());
        Data input = new Data.Builder().putLong("file_copy_data_id", id)
                .putString("destAbsolutePath", destWorlds.getAbsolutePath())
                .putString("sourceStoragePath", from.path).putString("destStoragePath", to.path).build();
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(CopyFileExecutor.class)
                .addTag("com.talmedex.android.backup.run_once_copy_files")
                .setConstraints(BackupScheduler.buildConstraints(null)).setInputData(input).build());

        // Only one request was enqueued under this tag, so index 0 is that request.
        List<WorkInfo> infos = TestHost.awaitWork("com.talmedex.android.backup.run_once_copy_files");

        assertEquals(WorkInfo.State.SUCCEEDED, infos.get(0).getState());
        File copy = new File(destWorlds, "AbCdEf=");
        assertEquals("Island", Worlds.levelName(copy));
        // Comparing the db/CURRENT bytes shows the folder's contents were copied, not just
        // level.dat.
        assertArrayEquals(Files.readAllBytes(new File(island, "db/CURRENT").toPath()),
                Files.readAllBytes(new File(copy, "db/CURRENT").toPath()));
    }

    @Test
    public void aPlainFileInTheWorldsFolderIsCopiedToo() throws Exception {
        // A loose file rather than a world folder, so the copy has no level.dat to read.
        File pack = new File(sourceWorlds, "pack.mcworld");
        Files.write(pack.toPath(), "world archive".getBytes());

        assertTrue(copy(new ArrayList<>(Arrays.asList(new CopyFileItem(pack.getAbsolutePath(), null))),
                CopyFilesCallable.OnConflict.RENAME, CopyFilesCallable.Action.EXECUTE));

        assertArrayEquals("world archive".getBytes(), Files.readAllBytes(new File(destWorlds, "pack.mcworld").toPath()));
    }

    @Test
    public void aNameTakenInTheDestinationFailsTheCheckAbortsOrIsCopiedUnderANewName() throws Exception {
        // Before any clash exists, the check passes.
        assertTrue(copy(items(), CopyFilesCallable.OnConflict.ABORT, CopyFilesCallable.Action.CHECK_CONFLICT));
        Worlds.create(destWorlds, "AbCdEf=", "Other", 0);

        // With the name taken, the check returns false and copies nothing, so the destination
        // still holds one entry.
        assertFalse(copy(items(), CopyFilesCallable.OnConflict.ABORT, CopyFilesCallable.Action.CHECK_CONFLICT));
        assertEquals(1, destWorlds.list().length);
        Exception abort = assertThrows(Exception.class,
                () -> copy(items(), CopyFilesCallable.OnConflict.ABORT, CopyFilesCallable.Action.EXECUTE));
        // The message carries the number of conflicting items, here 1.
        assertEquals("Conflicts occurred 1", abort.getMessage());
        assertEquals(1, destWorlds.list().length);

        // RENAME leaves the existing "Other" world in place and writes the copy under a new name.
        assertTrue(copy(items(), CopyFilesCallable.OnConflict.RENAME, CopyFilesCallable.Action.EXECUTE));

        assertEquals("Other", Worlds.levelName(new File(destWorlds, "AbCdEf=")));
        for (String name : destWorlds.list()) {
            if (!name.equals("AbCdEf=")) {
                // The renamed copy gets a 32-character lowercase hex name, and it still reads as
                // Island.
                assertTrue(name.matches("[0-9a-f]{32}"));
                assertEquals("Island", Worlds.levelName(new File(destWorlds, name)));
            }
        }
        // The destination holds exactly the untouched original and one renamed copy.
        assertEquals(2, destWorlds.list().length);
    }
}
