/*
 * Checks the Setup tab's status card against the backup work. A world is first backed up through
 * the snapshot receiver. Then the activity is started and polled until BackupFragment is shown and
 * its progress indicator is gone. The card text, the add and cancel buttons and the tip balloon
 * are read straight from the activity's views. WorkManager's entries under WORK_TAG show whether a
 * cancel reached the work. Tests move the world's level.dat time forward or drop the network
 * before acting, to put the card in the state under test.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.quicksnapshot.broadcastreceiver.SnapshotBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.backup.ui.BackupFragment;
import app.backup.ui.PreferenceHelper;

/**
 * The Setup tab's backup status card: what it says follows the backup work, its button adds the
 * waiting worlds to a backup and the cancel button stops a backup that waits.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTabTest {

    /**
     * Tag of the work that the card's add button queues and its cancel button stops.
     */
    private static final String WORK_TAG = "com.talmedex.android.backup.periodic_non_backup_worker";

    private Context app;
    private File world;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh device with one world for each test; the world is kept so its level.dat can be
        // touched and its folder name sent to the receiver.
        world = MainScreen.prepare();
    }

    /** The world was added to the backup from its notification action, and backed up. */
    private void backedUp() throws Exception {
        // Sends the intent the notification's add action carries, naming the world by its folder
        // name, then awaits the immediate backup work and requires it to succeed.
        new SnapshotBroadcastReceiver().onReceive(app, new Intent("ACTION_SNAPSHOT").putExtra("WORLD_FOLDER", world.getName()));
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork("immediate_notification_backup_worker").get(0).getState());
    }

    private static MCPEMainActivity setupTab() throws Exception {
        MCPEMainActivity activity = MainScreen.start();
        // The tab loads asynchronously, so its texts are read only once the fragment is in place
        // and its progress indicator has gone.
        MainScreen.waitFor(() -> MainScreen.shown(activity) instanceof BackupFragment
                && activity.findViewById(com.google.android.material.R.id.progress_circular).getVisibility() == View.GONE);
        // waitFor returns without failing after 30 s, so this assertion is what turns a timeout
        // into a failure.
        assertTrue(MainScreen.shown(activity) instanceof BackupFragment);
        return activity;
    }

    private static String card(MCPEMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.main_info_text)).getText().toString();
    }

    private static int shown(MCPEMainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void theCardAddsTheWaitingWorldToABackupAndItsCancelStopsIt() throws Exception {
        backedUp();
        // played since: the world waits for a backup
        new File(world, "level.dat").setLastModified(System.currentTimeMillis() + 60_000L);
        MCPEMainActivity activity = setupTab();
        assertEquals("Worlds waiting for a backup: 1", card(activity));
        assertEquals(View.VISIBLE, shown(activity, R.id.add_to_backup_button));
        assertEquals(View.GONE, shown(activity, R.id.push_cancel_button));

        // offline, so the backup waits for the network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.add_to_backup_button).performClick();
        // While the work waits the card changes its text and swaps the buttons: cancel shows and
        // add hides.
        MainScreen.waitFor(() -> "Preparing the backup…".equals(card(activity)));
        assertEquals("Preparing the backup…", card(activity));
        assertEquals(View.VISIBLE, shown(activity, R.id.push_cancel_button));
        assertEquals(View.GONE, shown(activity, R.id.add_to_backup_button));

        activity.findViewById(R.id.push_cancel_button).performClick();
        MainScreen.waitFor(() -> "Worlds waiting for a backup: 1".equals(card(activity)));
        assertEquals("Worlds waiting for a backup: 1", card(activity));
        assertEquals(View.GONE, shown(activity, R.id.push_cancel_button));
        assertEquals(View.VISIBLE, shown(activity, R.id.add_to_backup_button));
        // Counts the CANCELLED entries under the tag; exactly one shows that the click cancelled
        // the single waiting work item and nothing more.
        int cancelled = 0;
        for (WorkInfo work : MainScreen.work(WORK_TAG)) {
            cancelled += work.getState() == WorkInfo.State.CANCELLED ? 1 : 0;
        }
        assertEquals(1, cancelled);
    }

    @Test
    public void afterABackupTheCardTellsWhenItWasDone() throws Exception {
        backedUp();

        MCPEMainActivity activity = setupTab();

        // The card text is the failure message, so a failed prefix check shows what the card
        // actually said.
        assertTrue(card(activity), card(activity).startsWith("Last backup: "));
        assertEquals(View.GONE, shown(activity, R.id.push_container));
    }

    @Test
    public void withNoWorldInTheBackupTheTabTellsHowToAddOne() throws Exception {
        // Nothing was backed up here, so the card text is hidden and the tip on adding worlds is
        // shown instead.
        MCPEMainActivity activity = setupTab();

        assertEquals(View.GONE, shown(activity, R.id.main_info_text));
        assertEquals(View.VISIBLE, shown(activity, R.id.tip_balloon_container_view));
        assertEquals("Add your worlds to the backup from the Backups tab.",
                ((TextView) activity.findViewById(R.id.tip_text_view)).getText().toString());

        activity.findViewById(R.id.tip_balloon_button).performClick();
        MainScreen.waitFor(() -> shown(activity, R.id.tip_balloon_container_view) == View.GONE);
        assertEquals(View.GONE, shown(activity, R.id.tip_balloon_container_view));
        // Dismissing the tip records the first_time_backup_msg confirmation.
        assertTrue(PreferenceHelper.isConfirmationShown(app, "first_time_backup_msg"));
        // a tip shown again after the fade-out is seen
        activity.showTipBalloon(null, "Tip", "OK", null);
        // Alpha is back at 1 even though the previous tip faded out, so a tip shown later is
        // visible.
        assertEquals(1f, activity.findViewById(R.id.tip_balloon_container_view).getAlpha(), 0f);
    }
}
