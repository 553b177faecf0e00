package com.talmedex.android.backup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import localdrive.LocalDriveServer;

/**
 * What the device and Google's services hold for a test: the game installed with its worlds
 * folder, a Google account signed in through the Firebase Auth stand-in, the local Drive server
 * the app's Drive client talks to, and WorkManager set up so that work runs.
 */
public final class TestHost {

    public static final String EMAIL = "player@example.com";
    public static final String GAME_PACKAGE = "com.mojang.minecraftpe";

    private TestHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The game's package on the device, and its worlds folder on external storage. */
    public static File installGame(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME_PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME_PACKAGE;
        shadowOf(app().getPackageManager()).installPackage(info);
        File worlds = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
        worlds.mkdirs();
        return worlds;
    }

    /** A Google account on the device, signed in. */
    public static void signIn() {
        shadowOf(AccountManager.get(app())).addAccount(new Account(EMAIL, "com.google"));
        FirebaseAuth.getInstance().signInWithCredential(new AuthCredential("google.com", EMAIL, "Player"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Drive server on this machine with an empty store; the app's Drive client points at it. */
    public static String startDrive() throws IOException {
        String url = LocalDriveServer.start(Files.createTempDirectory("drive").toFile());
        System.setProperty(LocalDriveServer.ROOT_URL_PROPERTY, url);
        return url;
    }

    /**
     * WorkManager set up before the program first asks for it. Under Robolectric the application
     * info has no process name, so the default process is named here; work runs on a background
     * thread (WorkManager's own database refuses the main thread). The device is on a working
     * Wi-Fi network, so work that needs a connection runs. The instance an earlier test of the
     * class left is dropped first.
     */
    public static void initWorkManager() {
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
