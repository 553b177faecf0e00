/*
 * Exercises the foreground service that follows the current world, the actions on its
 * notification, and the receiver that handles those actions and the boot broadcast. prepare builds
 * a device with one world, starts the Drive server on a temp store and enables notification
 * actions. start then creates and starts the service and returns its foreground notification. An
 * action is pressed by taking the saved intent out of its PendingIntent and handing it to a new
 * SnapshotBroadcastReceiver. The After hook destroys any service a test built.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkInfo;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.tasks.LocalFilesTask;
import com.talmedex.android.quicksnapshot.broadcastreceiver.SnapshotBroadcastReceiver;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The quick-snapshot service, its notification's actions and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotServiceTest {

    /**
     * Set only when a test builds the service; the After hook skips the destroy while it is null.
     */
    private ServiceController<SnapshotForegroundService> service;
    private File world;
    /**
     * The Drive server's directory; uploaded file metadata appears there as .json files.
     */
    private File store;

    private void prepare() throws Exception {
        store = Files.createTempDirectory("drive").toFile();
        world = MainScreen.prepare();
        TestHost.startDrive(store, 15L << 30);
        // Turned on here; the Turn off action sets it to false, and the path test checks that it
        // stays true.
        PreferenceManager.getDefaultSharedPreferences(MainScreen.app()).edit().putBoolean("notification_actions_enabled", true).commit();
    }

    /** The service as the system starts it; returns the notification it shows. */
    private Notification start() {
        // create and then startCommand with flags 0 and start id 1, the calls the system makes
        // when starting the service.
        service = Robolectric.buildService(SnapshotForegroundService.class).create().startCommand(0, 1);
        // The notification given to startForeground, read back from the service's shadow.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    private static String title(NotificationCompat.Action action) {
        return action.getTitle().toString();
    }

    /** What pressing a notification action hands to the receiver. */
    private static void press(NotificationCompat.Action action) {
        // The action's PendingIntent keeps the intent it wraps; delivering that intent to a
        // receiver runs what tapping the action would send.
        Intent sent = shadowOf(action.getActionIntent()).getSavedIntent();
        new SnapshotBroadcastReceiver().onReceive(MainScreen.app(), sent);
    }

    @Test
    public void theNotificationOffersToAddTheWorldAndItsActionBacksItUp() throws Exception {
        prepare();
        Notification notification = start();

        assertEquals("Current: Island", notification.extras.getString(Notification.EXTRA_TITLE));
        // A world not yet in the backup gets a single action, the one that adds it.
        NotificationCompat.Action add = NotificationCompat.getAction(notification, 0);
        assertEquals("Add to backup", title(add));
        assertEquals(1, NotificationCompat.getActionCount(notification));

        press(add);
        // Polls until the immediate work has an entry in a finished state, since waitFor can also
        // end at its 30 s limit.
        MainScreen.waitFor(() -> finished(MainScreen.work("immediate_notification_backup_worker")));

        assertEquals(WorkInfo.State.SUCCEEDED, MainScreen.work("immediate_notification_backup_worker").get(0).getState());
        // The world's backup item now has status 1, the value the next test sets by hand to put a
        // world in the backup.
        assertEquals(1, TestHost.item(world.getName()).status);
        String[] uploaded = store.list((dir, name) -> name.endsWith(".json"));
        // At least two metadata files reached the store after the backup.
        assertTrue(uploaded.length >= 2);
        // the notification followed the work: done, and now the world is in the backup
        Notification after = shadowOf((NotificationManager) MainScreen.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(109);
        assertTrue(after.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Last snapshot: "));
        assertEquals("Snapshot", title(NotificationCompat.getAction(after, 0)));
    }

    private static boolean finished(List<WorkInfo> work) {
        // False while WorkManager has no entry yet; otherwise the first entry's state decides.
        return !work.isEmpty() && work.get(0).getState().isFinished();
    }

    @Test
    public void aWorldInTheBackupGetsSnapshotAndTurnOffAndTurningOffStopsTheService() throws Exception {
        prepare();
        BackupContext backup = BCApplication.instance.createFilesystem().backupManager.getBackupContext();
        // Runs LocalFilesTask so the world has a backup item that can be fetched and updated.
        new LocalFilesTask(backup, null).call();
        BackupItem island = TestHost.item(world.getName());
        // Status 1 set by hand puts the world in the backup before the service starts, which gives
        // the notification two actions.
        island.status = 1;
        backup.getSettings().update(island);

        Notification notification = start();

        assertEquals(2, NotificationCompat.getActionCount(notification));
        assertEquals("Snapshot", title(NotificationCompat.getAction(notification, 0)));
        NotificationCompat.Action off = NotificationCompat.getAction(notification, 1);
        assertEquals("Turn off", title(off));

        shadowOf(MainScreen.app()).clearStartedServices();
        press(off);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(MainScreen.app()).getBoolean("notification_actions_enabled", true));
        // Turn off clears the preference and also stops the service, identified by its component
        // class.
        Intent stopped = shadowOf(MainScreen.app()).getNextStoppedService();
        assertEquals(SnapshotForegroundService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void anActionNamingAFolderOutsideTheWorldsFolderIsIgnored() throws Exception {
        prepare();
        // WORLD_FOLDER "../.." names a folder above the worlds folder; the receiver must leave the
        // preference as it was.
        Intent outside = new Intent(MainScreen.app(), SnapshotBroadcastReceiver.class).setAction("ACTION_TURN_OFF")
                .putExtra("WORLD_FOLDER", "../..");

        new SnapshotBroadcastReceiver().onReceive(MainScreen.app(), outside);

        // The default read here is false, so a true result shows the preference was not touched.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(MainScreen.app()).getBoolean("notification_actions_enabled", false));
    }

    @Test
    public void withNoWorldTheServiceLeavesTheForegroundAndStops() throws Exception {
        prepare();
        // Deletes the only world through the backup context's storage before the service starts.
        BCApplication.instance.createFilesystem().backupManager.getBackupContext().getStorage().delete(world);

        service = Robolectric.buildService(SnapshotForegroundService.class).create();
        // onStartCommand is called directly, with an empty intent, so its return value can be
        // checked.
        int mode = service.get().onStartCommand(new Intent(), 0, 1);

        assertEquals(Service.START_NOT_STICKY, mode);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // No timer is kept once the service has stopped itself.
        assertNull(service.get().timers.timer);
    }

    @Test
    public void afterBootTheReceiverStartsTheServiceWhenEnabled() throws Exception {
        prepare();
        shadowOf(MainScreen.app()).clearStartedServices();

        // The broadcast goes through the app, so any receiver it registers for boot runs; idling
        // lets the delivery happen.
        MainScreen.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MainScreen.idle();

        Intent started = shadowOf(MainScreen.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(SnapshotForegroundService.class.getName(), started.getComponent().getClassName());
    }
}
