/*
 * Runs ShareExecutor through WorkManager under Robolectric the way the app enqueues it, then
 * checks the results on Drive, in the shared-item table, in the quota settings and in the
 * preferences. setUp gives each test a device with one world, folder "AbCdEf=" named Island, plus
 * a small icon file. share() builds ShareData for that world, enqueues it as unique work named
 * after the command, and blocks until the tagged work finishes. Every test runs create first,
 * because update, delete and install all start from the SharedItem and Drive file that create
 * leaves behind.
 */
package com.talmedex.android.backup.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.database.SharedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.drive.transfer.DriveHelper;
import model.SharedFile;

/**
 * Sharing a world by link as the edit menu and the share-install dialog run it: create (and
 * update), resolve the link, install on a device, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExecutorTest {

    private Context app;
    private File worlds;
    private BackupScheduler scheduler;
    private BackupContext context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        worlds = TestHost.device("1.20.81");
        scheduler = TestHost.scheduler();
        context = scheduler.getBackupContext();
        // The folder name "AbCdEf=" is the key that TestHost.node and sharedItem use to find this
        // world.
        File island = Worlds.create(worlds, "AbCdEf=", "Island", 0);
        // A small icon file is placed beside level.dat; the create test expects a thumbnail file
        // on Drive named after the shared file.
        try (FileOutputStream icon = new FileOutputStream(new File(island, "world_icon.jpeg"))) {
            icon.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
    }

    /** The share command for the world, enqueued as the edit menu does. */
    private WorkInfo share(String command, String tag) throws Exception {
        ShareExecutor.ShareData data = new ShareExecutor.ShareData();
        data.setCommand(command);
        data.setFile(app, TestHost.node("AbCdEf="));
        // The worker receives the scheduler config's class rather than an instance.
        data.setConfigClass(scheduler.config.getClass());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ShareExecutor.class).addTag(tag)
                .setConstraints(BackupScheduler.buildConstraints(null)).setInputData(data.build()).build();
        // REPLACE under a name built from the command means a second share with the same command
        // replaces any pending one. awaitWork then waits on the tag, not on the name.
        WorkManager.getInstance(app).enqueueUniqueWork("com.example.android.backup.share." + command, ExistingWorkPolicy.REPLACE, request);
        TestHost.awaitWork(tag);
        // getWorkInfoById returns a future; get() blocks, and by this point the work has already
        // finished.
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
    }

    private SharedItem sharedItem() {
        // The lookup uses the context's version and the world's folder name. It returns null once
        // the share has been deleted.
        return context.getItemDao().findByBackupUidAndFilePath(context.getVersion(), "AbCdEf=");
    }

    private int quota(String key) {
        // findByKey's result is dereferenced directly, so the test fails with an exception if no
        // quota row exists for the key.
        return (int) context.getDatabase(app).getSettingsDao().findByKey(key).usedAmount;
    }

    /**
     * Any GoogleJsonResponseException from the get, such as a not-found response, counts as the
     * file being absent. Other exceptions propagate.
     */
    private static boolean exists(Drive drive, String fileId) throws Exception {
        try {
            drive.files().get(fileId).execute();
            return true;
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            return false;
        }
    }

    @Test
    public void createUploadsTheWorldForAnyoneWithTheLinkAndStoresTheShare() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, share("create", "create_shared_file_worker").getState());

        SharedItem item = sharedItem();
        Drive drive = new DriveHelper(app).createService();
        // setFields limits the response to the name and permissions, the two fields checked below.
        com.google.api.services.drive.model.File shared = drive.files().get(item.storageFileId).setFields("name, permissions").execute();
        assertEquals("Island.mcworld", shared.getName());
        Permission permission = shared.getPermissions().get(0);
        assertEquals("anyone", permission.getType());
        assertEquals("reader", permission.getRole());
        // The stored link carries a nested URL in its "link" query parameter. That inner deep link
        // holds id, the shared Drive file, and thumb, the id of the thumbnail file.
        Uri deepLink = Uri.parse(Uri.parse(item.link).getQueryParameter("link"));
        assertTrue(item.link.startsWith(ShareLinks.DOMAIN_URI_PREFIX));
        assertEquals(item.storageFileId, deepLink.getQueryParameter("id"));
        assertEquals(ShareLinks.THUMBNAIL_PREFIX + item.storageFileId,
                drive.files().get(deepLink.getQueryParameter("thumb")).execute().getName());
        assertEquals("Island", item.description);
        // One create counts once against share_create.
        assertEquals(1, quota("share_create"));
    }

    @Test
    public void anUpdateReplacesTheSharedCopyAndDeleteRemovesItAll() throws Exception {
        share("create", "create_shared_file_worker");
        SharedItem first = sharedItem();

        // A second create on an already-shared world acts as an update: the SharedItem keeps its
        // uid, a new Drive file replaces the old one, and the count goes to share_update instead
        // of share_create.
        share("create", "create_shared_file_worker");

        SharedItem second = sharedItem();
        Drive drive = new DriveHelper(app).createService();
        assertEquals(first.uid, second.uid);
        assertNotEquals(first.storageFileId, second.storageFileId);
        assertTrue(!exists(drive, first.storageFileId) && exists(drive, second.storageFileId));
        assertEquals(1, quota("share_create"));
        assertEquals(1, quota("share_update"));
        // the edit menu sums both quotas
        assertEquals(2, context.getDatabase(app).getSettingsDao().findByKeys(new String[]{"share_create", "share_update"}).size());

        share("delete", "delete_shared_file_worker");

        assertNull(sharedItem());
        // searchFiles by the old id returns nothing after delete. copyOf turns its result into a
        // List so it can be compared with List.of().
        assertEquals(List.of(), List.copyOf(new DriveHelper(app).searchFiles(second.storageFileId)));
        assertTrue(!exists(drive, second.storageFileId));
    }

    @Test
    public void aResolvedLinkInstallsTheSharedWorldIntoTheWorldsFolder() throws Exception {
        share("create", "create_shared_file_worker");
        TaskCompletionSource<SharedFile> resolved = new TaskCompletionSource<>();
        // LinkResolverThread reports through the listener on its own thread. The
        // TaskCompletionSource turns either callback into a Task the test can await.
        new LinkResolverThread(app, sharedItem().link, new ShareLinks.ShareLinkListener() {
            @Override
            public void onLinkResolved(SharedFile file) {
                resolved.setResult(file);
            }

            @Override
            public void onLinkFailed(Exception e) {
                resolved.setException(e);
            }
        }).start();
        SharedFile file = TestHost.await(resolved.getTask());
        assertEquals("Island.mcworld", file.name);
        assertEquals("Player", file.userName);

        // as the share-install dialog starts the download
        ShareExecutor.ShareData data = new ShareExecutor.ShareData();
        data.setGoogleFileId(file.googleFileId);
        // savePath is the worlds folder. The output path at 242 is resolved against it, so it
        // names the installed folder relative to worlds.
        data.setSavePath(worlds.getAbsolutePath());
        data.setCommand("install");
        data.setConfigClass(scheduler.config.getClass());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ShareExecutor.class).addTag("retrieve_shared_file_worker")
                .setConstraints(BackupScheduler.buildConstraints(null)).setInputData(data.build()).build();
        WorkManager.getInstance(app).enqueueUniqueWork("com.example.android.backup.share.download", ExistingWorkPolicy.REPLACE, request);
        TestHost.awaitWork("retrieve_shared_file_worker");

        WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
        String installed = info.getOutputData().getString("pulled_file_local_path");
        assertEquals("Island", Worlds.levelName(new File(worlds, installed)));
        // A db/CURRENT file shows the whole folder was installed, not only level.dat.
        assertTrue(new File(worlds, installed + "/db/CURRENT").isFile());
        // Install records the processed link in the default preferences under
        // last_processed_download_link.
        assertEquals(sharedItem().link, PreferenceManager.getDefaultSharedPreferences(app).getString("last_processed_download_link", null));
    }
}
