package com.talmedex.android.backup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.tasks.Scope;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.VersionDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.drive.transfer.DriveHelper;
import app.storage.StorageAccess;
import localdrive.LocalDriveServer;

/**
 * What the device and Google's services hold for a test: the game installed with its worlds
 * folder, a Google account signed in through the Firebase Auth stand-in, the local Drive server
 * the app's Drive client talks to, and WorkManager set up so that work runs.
 *
 * All tests share one process, and with it the program's static fields and its thread pools. So
 * the first of these steps in a test ends what earlier tests left running (see
 * {@link #endEarlierTests}) before this test's Drive server and WorkManager take over.
 */
public final class TestHost {

    public static final String EMAIL = "player@example.com";
    public static final String GAME_PACKAGE = "com.mojang.minecraftpe";

    /** The application of the test for which earlier tests' work was last ended. */
    private static Application settled;

    private TestHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device of a returning user: the game installed with the flavor chosen at setup, the
     * onboarding seen and the game's folder granted, signed in, WorkManager ready and a Drive
     * server with an empty store. Returns the worlds folder.
     */
    public static File device(String gameVersion) throws IOException {
        File worlds = installGame(gameVersion);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("current_minecraft_flavor", "MCPE")
                .putBoolean("showed_onboarding_v2", true)
                .commit();
        grant("/games/com.mojang");
        initWorkManager();
        signIn();
        startDrive();
        return worlds;
    }

    /** The app's backup scheduler, from a filesystem made as the app makes it. */
    public static BackupScheduler scheduler() {
        return BCApplication.instance.createFilesystem().backupManager;
    }

    /** A world's row in the backup set. */
    public static BackupItem item(String folder) {
        BackupContext context = scheduler().getBackupContext();
        return context.getSettings().findByBackupUidAndPath(context.getVersion(), folder);
    }

    /** The world's node as the browser lists it. */
    public static FileNode node(String world) throws Exception {
        return scheduler().performBackup(Scope.allDevicesScope, false).remoteDirList.findNodeByName(world);
    }

    /** The game's package on the device, and its worlds folder on external storage. */
    public static File installGame(String versionName) {
        installPackage(GAME_PACKAGE, versionName);
        File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        worlds.mkdirs();
        return worlds;
    }

    /** A package on the device, without any folder of its own. */
    public static void installPackage(String packageName, String versionName) {
        endEarlierTests();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The persisted read and write grant on a flavor's folder tree, as the folder picker leaves it. */
    public static void grant(String flavorPath) {
        app().getContentResolver().takePersistableUriPermission(new StorageAccess(app(), flavorPath).getTreeUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** A Google account on the device, signed in. */
    public static void signIn() {
        endEarlierTests();
        shadowOf(AccountManager.get(app())).addAccount(new Account(EMAIL, "com.google"));
        FirebaseAuth.getInstance().signInWithCredential(new AuthCredential("google.com", EMAIL, "Player"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Drive server on this machine with an empty store; the app's Drive client points at it. */
    public static String startDrive() throws IOException {
        return startDrive(Files.createTempDirectory("drive").toFile(), LocalDriveServer.DEFAULT_LIMIT);
    }

    /** A Drive server over this folder, with this quota, in place of the one before. */
    public static String startDrive(File store, long quota) throws IOException {
        endEarlierTests();
        String url = LocalDriveServer.start(store, quota);
        System.setProperty(DriveHelper.ROOT_URL_SETTING, url);
        return url;
    }

    /**
     * WorkManager set up before the program first asks for it. Under Robolectric the application
     * info has no process name, so the default process is named here; work runs on a background
     * thread (WorkManager's own database refuses the main thread). The device is on a working
     * Wi-Fi network, so work that needs a connection runs.
     */
    public static void initWorkManager() {
        endEarlierTests();
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WorkManager.initialize(app(), new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(app().getPackageName())
                .build());
    }

    /**
     * Ends, once per test, what earlier tests left running. Their scans, listings and workers go
     * on in the program's thread pools and their WorkManager; they reach Drive at whatever address
     * the property holds when they call, and hand their results to the main looper, where the
     * earlier test's screens take them up with BCApplication.instance, which is this test's
     * application by then (pushing, listing into this test's list cache, enqueueing work). So:
     * the pools are waited for, the earlier WorkManager's workers are stopped, what was handed to
     * the main looper is dropped, and the program's static fields, WorkManager's and AndroidX's
     * view-model factory (which keeps the application it was first made with) are set back to how
     * a new process has them.
     */
    private static void endEarlierTests() {
        if (settled == app()) {
            return;
        }
        settled = app();
        try {
            awaitThreadPools();
            WorkManagerImpl earlier = WorkManagerImpl.getInstance();
            if (earlier != null && earlier.getApplicationContext() != app()
                    && earlier.getConfiguration().getExecutor() instanceof ExecutorService) {
                ExecutorService workers = (ExecutorService) earlier.getConfiguration().getExecutor();
                workers.shutdownNow();
                workers.awaitTermination(30, TimeUnit.SECONDS);
                awaitThreadPools();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        BottomEditMenuDialogFragment.selectedNode = null;
        VersionDialog.selectedNode = null;
        BrowserFragment.selectedTarget = null;
        BCFilesystem.initialized = false;
        BCFilesystem.storageCachePath = null;
        BCFilesystem.storageCache = null;
        StorageAccess.activityLauncher = null;
        StorageAccess.pendingCallback = null;
        StorageAccess.pendingTree = null;
    }

    /** Waits, at most 30 s, until no thread pool but the test's own thread runs a task. */
    private static void awaitThreadPools() throws InterruptedException {
        long start = System.currentTimeMillis();
        while (poolTaskRunning() && System.currentTimeMillis() < start + 30_000) {
            Thread.sleep(20);
        }
    }

    /** A pool's thread between taking a task and asking for the next one. */
    private static boolean poolTaskRunning() {
        String pool = ThreadPoolExecutor.class.getName();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean running = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(pool)) {
                    if (frame.getMethodName().equals("getTask")) {
                        running = false;
                        break;
                    }
                    running |= frame.getMethodName().equals("runWorker");
                }
            }
            if (running && thread.getKey() != Thread.currentThread()) {
                return true;
            }
        }
        return false;
    }

    /** Waits until all work with this tag has finished, running the main looper meanwhile. */
    public static List<WorkInfo> awaitWork(String tag) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
            boolean finished = !infos.isEmpty();
            for (WorkInfo info : infos) {
                finished &= info.getState().isFinished();
            }
            if (finished || System.currentTimeMillis() > end) {
                return infos;
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a task that runs off the main thread, running the main looper meanwhile. */
    public static <T> T await(Task<T> task) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (task.getException() != null) {
            throw task.getException();
        }
        return task.getResult();
    }
}
