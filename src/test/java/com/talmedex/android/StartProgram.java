package com.talmedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import app.storage.StorageAccess;

/**
 * The README's start command (./start.sh), not a test: its name keeps it out of the test run.
 * It starts the local Drive server, installs the game with a world on the device, launches the
 * main activity through the real application and manifest, and prints each screen (the visible
 * views' ids and texts) and saves it as a PNG under target/start/. With -Dstart.walk=true it goes
 * on as a user would: through the onboarding, the folder access and sign-in to the Setup tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    private final File out = new File("target/start");
    private int shots;

    @Test
    public void start() throws Exception {
        // Frames come one per 15 ms of the clock, as on a device: otherwise each frame the
        // Setup tab's walkers ask for would move the clock on at once, and the main looper
        // would never run out of work.
        ShadowChoreographer.setPaused(true);
        // no notes on unclosed database handles in the output
        CloseGuard.setEnabled(false);
        System.out.println("Drive server: " + TestHost.startDrive());
        TestHost.initWorkManager();
        File worlds = TestHost.installGame("1.17.41");
        Worlds.create(worlds, "AbCdEf=", "My World", 0);
        System.out.println("Game " + TestHost.GAME_PACKAGE + " installed, world \"My World\" in " + worlds);

        ActivityController<MCPEMainActivity> controller = Robolectric.buildActivity(MCPEMainActivity.class).setup();
        MCPEMainActivity activity = controller.get();
        idle();
        show("first start: onboarding", activity);
        if (!Boolean.getBoolean("start.walk")) {
            return;
        }

        for (int slide = 1; slide < 4; slide++) {
            activity.findViewById(R.id.button_next).performClick();
        }
        idle();
        show("onboarding, last slide", activity);
        activity.findViewById(R.id.start_button).performClick();
        idle();
        show("setup check: access to the worlds folder", activity);

        // The dialog's OK opens the system folder picker; the user picks the folder it suggests.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("\nFolder picker opened: " + picker.intent.getAction() + ", the user picks " + StorageAccess.pendingTree);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(StorageAccess.pendingTree));
        idle();
        show("sign-in prompt", activity);

        // Sign-in runs the FirebaseUI stand-in with the device's Google account, then the app resumes.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(TestHost.EMAIL, "com.google"));
        activity.findViewById(R.id.action_button).performClick();
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        controller.pause().stop();
        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup().get();
        System.out.println("\nSign-in screen: " + (shadowOf(kickoff).getResultCode() == Activity.RESULT_OK ? "signed in as " + TestHost.EMAIL : "cancelled"));
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());
        controller.restart().resume();
        idle();
        // The status card asks the backup engine (the local Drive server) for the state
        View spinner = activity.findViewById(com.google.android.material.R.id.progress_circular);
        for (int i = 0; i < 100 && spinner != null && spinner.getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        show("signed in: Setup tab", activity);
    }

    /**
     * Lets a second pass on the main thread (animations end, delayed posts run), giving background
     * work (Drive, database) the time to answer.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void show(String title, Activity activity) throws IOException {
        System.out.println("\n=== Screen: " + title);
        print(activity.findViewById(android.R.id.content), "  ");
        save(title, activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- Dialog:");
            print(dialog.findViewById(android.R.id.content), "  ");
            save(title + " (dialog)", dialog.getWindow().getDecorView());
        }
    }

    /** Each visible view with an id or a text, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? name(view) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        boolean shown = id != null || (text != null && !text.isEmpty());
        if (shown) {
            StringBuilder line = new StringBuilder(indent).append(id != null ? id : view.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) {
                line.append(": \"").append(text.replace('\n', ' ')).append('"');
            } else if (view instanceof ImageView) {
                line.append(" (image)");
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Lays the window out at the screen's size and draws it into a PNG. */
    private void save(String title, View view) throws IOException {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        out.mkdirs();
        File file = new File(out, String.format("%d-%s.png", ++shots, title.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("-$", "")));
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("(screenshot " + file + ")");
    }
}
