/*
 * Robolectric tests of DriveHelper against the local Drive server: setUp gives each test an
 * installed game, a signed-in account and a running server, and RemoteFiles.store places named
 * files on it. One test reads the account's quota through FetchQuotaCallable, the other checks
 * exact name lookup and partial-name search.
 */
package app.drive.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.About;
import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.RemoteFiles;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.tasks.FetchQuotaCallable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localdrive.LocalDriveServer;

/**
 * The Drive account as the app reads it: the storage quota the signed-in setup fetches, and the
 * name queries the uploads and deletes rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveHelperTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.installGame("1.20.81");
        TestHost.signIn();
        TestHost.startDrive();
    }

    @Test
    public void quotaReadsTheAccountsLimitAndUsage() throws Exception {
        RemoteFiles.store(app, "mcpe-backup-v1/a---b---1/W=---1---0---content", new byte[100]);
        RemoteFiles.store(app, "mcpe-backup-v1/a---b---1/W=---1---0---info", new byte[50]);

        // as the signed-in setup runs it
        FetchQuotaCallable fetchQuota = new FetchQuotaCallable(new DriveHelper(app).createService());
        // The callable runs on the backup scheduler's executor, and TestHost.await waits for its
        // Task to finish.
        About about = TestHost.await(Tasks.call(BCApplication.instance.createFilesystem().backupScheduler.contextProvider.executor, fetchQuota));

        // No limit is passed to startDrive in setUp, so the server reports its default.
        assertEquals(LocalDriveServer.DEFAULT_LIMIT, (long) about.getStorageQuota().getLimit());
        // 150 = 100 + 50 bytes of the two files stored above.
        assertEquals(150L, (long) about.getStorageQuota().getUsage());
    }

    @Test
    public void aNameIsFoundWholeEvenWithQuotesAndASearchWithPlusNeedsEveryPart() throws Exception {
        RemoteFiles.store(app, "mcpe-backup-v1/dev/Bob's=---1---10---info", new byte[1]);
        RemoteFiles.store(app, "mcpe-backup-v1/dev/Ab+Cd=---2---0---info", new byte[1]);
        DriveHelper drive = new DriveHelper(app);

        assertTrue(drive.hasFileNamed("mcpe-backup-v1/dev/Bob's=---1---10---info"));
        // A leading part of an existing name is not a match: hasFileNamed needs the whole name.
        assertFalse(drive.hasFileNamed("mcpe-backup-v1/dev/Bob's=---1---1"));
        assertEquals(1, drive.searchFiles("mcpe-backup-v1/dev/Ab+Cd=---2").size());
        // The stored name starts with the first query; changing the part after the plus gives no
        // result, so that part counts too.
        assertEquals(0, drive.searchFiles("mcpe-backup-v1/dev/Ab+Xy=---2").size());
    }
}
