/*
 * Checks the periodic request the scheduler stores in WorkManager's own database (its worker
 * class, interval and network constraint) as the frequency and Wi-Fi switches change, and checks
 * the plan's limit on how many worlds are added. Periodic work is found and awaited by its tag,
 * and its stored WorkSpec is read on a separate thread. The limit test lowers the plan's maximum
 * in the database before adding worlds, so the scheduler sees the new value.
 */
package com.talmedex.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.tasks.Scope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.backup.db.Backup;
import b2.BackupFrequency;

/**
 * The scheduler's rules: the periodic job the settings switches ask for, and the plan's limit on
 * the worlds added to the backup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupSchedulerTest {

    /**
     * The tag on the periodic request; the test finds the request by it and waits on it.
     */
    private static final String PERIODIC_TAG = "com.talmedex.android.backup.periodic_backup_worker";

    private Context app;
    private File worlds;
    private BackupScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        worlds = TestHost.device("1.20.81");
        scheduler = TestHost.scheduler();
    }

    /** Options as the auto-backup and cellular switches build them. */
    private BackupOptions options(BackupFrequency frequency, boolean wifiOnly) {
        // Builds options with direction mask 4, BCBackupConfig as the config class, and the chosen
        // frequency and Wi-Fi flag.
        return new BackupOptions.Builder(app, BCBackupConfig.class).setFrequency(frequency)
                .setConfigClass(BCBackupConfig.class).setBackupOnWifiOnly(wifiOnly).setDirectionMask(4).build();
    }

    private List<WorkInfo> periodic() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(PERIODIC_TAG).get();
    }

    /** The stored request, read off the main thread as WorkManager's database requires. */
    private WorkSpec spec(WorkInfo info) throws Exception {
        // Each call opens a new single-thread executor and blocks on get until the read returns.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                .getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
    }

    @Test
    public void periodicBackupRunsAtTheFrequencysIntervalOnWifiOnlyAndOffCancelsIt() throws Exception {
        // offline, so the scheduled job waits
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // getResult().get() waits until the enqueue is stored before the request is read back.
        scheduler.schedulePeriodicBackup(options(BackupFrequency.PERIODIC, true)).getResult().get();

        assertEquals(WorkInfo.State.ENQUEUED, periodic().get(0).getState());
        WorkSpec daily = spec(periodic().get(0));
        assertEquals(BackupExecutor.class.getName(), daily.workerClassName);
        // PERIODIC gives a 40-minute interval on unmetered networks only, and the scheduler then
        // reports DAILY as the stored frequency.
        assertEquals(TimeUnit.MINUTES.toMillis(40), daily.intervalDuration);
        assertEquals(NetworkType.UNMETERED, daily.constraints.getRequiredNetworkType());
        assertEquals(BackupFrequency.DAILY, scheduler.loadFrequency());

        scheduler.schedulePeriodicBackup(options(BackupFrequency.WEEKLY, false)).getResult().get();

        // the cancelled request leaves its unique name to the new one
        WorkInfo weekly = periodic().get(0);
        assertEquals(1, periodic().size());
        assertEquals(WorkInfo.State.ENQUEUED, weekly.getState());
        // WEEKLY without Wi-Fi only gives a 280-minute interval and needs just a connection.
        assertEquals(TimeUnit.MINUTES.toMillis(280), spec(weekly).intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec(weekly).constraints.getRequiredNetworkType());

        // OFF returns null instead of an operation, so the test waits on the tag until the
        // cancellation is recorded.
        assertNull(scheduler.schedulePeriodicBackup(options(BackupFrequency.OFF, false)));
        TestHost.awaitWork(PERIODIC_TAG);

        assertEquals(WorkInfo.State.CANCELLED, periodic().get(0).getState());
        assertEquals(BackupFrequency.OFF, scheduler.loadFrequency());
    }

    @Test
    public void thePlansLimitRefusesAFurtherWorldUnlessLimitsAreIgnored() throws Exception {
        Worlds.create(worlds, "AbCdEf=", "Island", 0);
        Worlds.create(worlds, "GhIjKl=", "Castle", 0);
        BackupContext context = scheduler.getBackupContext();
        Backup backup = context.getBackupSetup();
        // The plan's maximum is set to one world and written through the DAO, so the scheduler
        // reads the new value.
        backup.maxItems = 1;
        context.backupDao.update(backup);
        backup.task.BackupResolution resolution = scheduler.performBackup(Scope.allDevicesScope, false);

        scheduler.addBackup(resolution.remoteDirList.findNodeByName("AbCdEf="), false, null, false);
        // Adding the same world again passes; only a second, different world goes over the limit
        // of one.
        scheduler.addBackup(resolution.remoteDirList.findNodeByName("AbCdEf="), true, null, false);
        assertThrows(AddException.class,
                () -> scheduler.addBackup(resolution.remoteDirList.findNodeByName("GhIjKl="), false, null, false));
        // The refused world's row keeps status 0.
        assertEquals(0, context.getSettings().findByBackupUidAndPath(context.getVersion(), "GhIjKl=").status);
        // The final true lets the world in despite the limit, so both rows reach status 1.
        scheduler.addBackup(resolution.remoteDirList.findNodeByName("GhIjKl="), false, null, true);

        assertEquals(2, context.getSettings().findByStatus(1).size());
        // A change hash of 0 shows that no push has stored a hash for the world yet.
        assertEquals(0L, context.getSettings().findByBackupUidAndPath(context.getVersion(), "AbCdEf=").changeHash);
        // Waits for the immediate backup these adds enqueued, so it finishes before the test ends.
        TestHost.awaitWork("immediate_backup_worker");
    }
}
