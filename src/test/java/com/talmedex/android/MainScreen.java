package com.talmedex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;

import com.talmedex.android.backup.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main activity as the launcher starts it, and what the start tests share. */
final class MainScreen {

    private MainScreen() {
    }

    /** The onboarding was seen on an earlier start. */
    static void onboardingSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showed_onboarding_v2", true).commit();
    }

    /** The document tree of a folder on the primary storage, e.g. "games/com.mojang". */
    static Uri tree(String folder) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder);
    }

    /** The user granted the app this folder in the system folder picker on an earlier start. */
    static void folderGranted(String folder) {
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree(folder), 3);
    }

    /**
     * Launches the main activity and takes it to RESUMED. Frames come one per 16 ms of the clock,
     * as on a device: otherwise each frame the Setup tab's endless walkers ask for would move the
     * clock on at once, and the main looper would never run out of work.
     */
    static ActivityController<MCPEMainActivity> start() {
        ShadowChoreographer.setPaused(true);
        ActivityController<MCPEMainActivity> controller = Robolectric.buildActivity(MCPEMainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main thread has to do in the next frame. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the main looper until the condition holds: background work (Drive, database) answers there. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("the screen did not get there in time", condition.getAsBoolean());
    }

    static Fragment shown(MCPEMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The dialog on the screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
