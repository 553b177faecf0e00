package com.talmedex.android.backup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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
     * thread (WorkManager's own database refuses the main thread). The instance an earlier test
     * made (same class loader, another application) is dropped first.
     */
    public static void initWorkManager() {
        try {
            for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
                Field instance = WorkManagerImpl.class.getDeclaredField(name);
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
}
