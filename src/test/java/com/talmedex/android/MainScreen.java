package com.talmedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen as a returning user sees it: the game installed with a world, onboarding done,
 * the game's folder granted, signed in, the Drive server up; the activity started from its launch.
 */
public final class MainScreen {

    private MainScreen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device after setup (see TestHost.device) with one world "Island"; returns the world folder. */
    static File prepare() throws IOException {
        return Worlds.create(TestHost.device("1.17.40"), "AbCdEf=", "Island", 0);
    }

    /** The onboarding was seen on an earlier start. */
    static void onboardingSeen() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("showed_onboarding_v2", true).commit();
    }

    static MCPEMainActivity start() {
        return launch().get();
    }

    /** The activity taken to RESUMED, with its controller for what the system does to it later. */
    static ActivityController<MCPEMainActivity> launch() {
        return launch(null);
    }

    /** The same, launched with this intent (null: the launcher's). */
    static ActivityController<MCPEMainActivity> launch(Intent intent) {
        // Frames run only as the clock moves: the Setup tab's walkers, each starting the next,
        // would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        ActivityController<MCPEMainActivity> controller = Robolectric.buildActivity(MCPEMainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The screen in the activity's fragment container. */
    static Fragment shown(MCPEMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The dialog on the screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The work with this tag as WorkManager holds it now. */
    static List<WorkInfo> work(String tag) {
        try {
            return WorkManager.getInstance(app()).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
    }

    /** Runs the main thread's work, and a second of frames (transitions, sheets). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
