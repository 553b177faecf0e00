/*
 * Starts the main screen through MainScreen and works the navigation drawer as a user would: its
 * header, menu items, switches, dialogs and sheets. Each test calls open first, since the helpers
 * read the activity it stores; click and press run MainScreen.idle after acting, so posted work is
 * done before the asserts. Results are checked where they land: shared preferences, started
 * activities and services, WorkManager's database, Firebase sign-in and the backup settings.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.work.NetworkType;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.tasks.LocalFilesTask;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.FutureTask;

import app.storage.StorageAccess;

/** The drawer, and the change of backup location it leads to. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Set by open; null until then, so every helper below needs open to have run.
     */
    private MCPEMainActivity activity;

    private void open() throws Exception {
        MainScreen.prepare();
        activity = MainScreen.start();
    }

    private Menu menu() {
        return activity.navigationView.getMenu();
    }

    /**
     * Runs the item's action as a tap on it would, with no flags, then lets the queued work
     * finish.
     */
    private void click(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        MainScreen.idle();
    }

    /**
     * The dialog shown last; the cast fails with ClassCastException if that dialog is not an
     * appcompat AlertDialog.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * which is one of DialogInterface's BUTTON_ constants, e.g. BUTTON_POSITIVE.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        MainScreen.idle();
    }

    /**
     * Text view inside a menu item's action view, as used for the flavor and version lines of the
     * drawer.
     */
    private TextView actionText(int itemId, int viewId) {
        return menu().findItem(itemId).getActionView().findViewById(viewId);
    }

    @Test
    public void headerShowsTheAccountWithItsPlanBadgeAndTheVersionAndFlavorLines() throws Exception {
        open();
        View header = activity.navigationView.getHeaderView(0);

        // The signed-in test account fills the header: the profile block is shown, with a name,
        // the account's email and a plan badge text.
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_info_container).getVisibility());
        assertEquals("Player", ((TextView) header.findViewById(R.id.drawer_header_username)).getText().toString());
        assertEquals(TestHost.EMAIL, ((TextView) header.findViewById(R.id.drawer_header_email)).getText().toString());
        assertEquals("Stone axe", ((TextView) header.findViewById(R.id.drawer_header_user_badge)).getText().toString());
        assertTrue(menu().findItem(R.id.nav_logout).isVisible());
        assertEquals("Connected to Minecraft PE", actionText(R.id.nav_mcpe_flavor_text, R.id.nav_menu_version_text).getText().toString());
        assertTrue(actionText(R.id.nav_version_text, R.id.nav_menu_version_text).getText().toString().startsWith("Version "));
        // only the game's one worlds folder exists: nothing to switch to
        assertFalse(menu().findItem(R.id.nav_worlds_folder).isVisible());
    }

    @Test
    public void logoutEmptiesTheTablesSignsOutAndRestarts() throws Exception {
        open();
        // Backup context taken from the application's filesystem; its settings hold the records
        // the logout must empty.
        BackupContext backup = BCApplication.instance.createFilesystem().backupManager.getBackupContext();
        // the local scan the start runs in the background
        new LocalFilesTask(backup, null).call();
        // Records for the current version exist before logout, so their absence afterwards shows
        // the logout removed them.
        assertFalse(backup.getSettings().findByBackupUid(backup.getVersion()).isEmpty());

        click(R.id.nav_logout);
        AlertDialog confirm = latestAlert();
        assertEquals("Disconnect", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        // After confirming, the version's records are gone and Firebase has no current user.
        assertTrue(backup.getSettings().findByBackupUid(backup.getVersion()).isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MCPEMainActivity.class.getName(), restart.getComponent().getClassName());
        // assertEquals on the whole flag set: both flags must be set and no other.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void cellularSwitchReschedulesTheAutoBackupForWifiOnly() throws Exception {
        open();
        // auto-backup is on (the Setup tab's switch stores its frequency)
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("backup_frequency_integer", 1).commit();
        SwitchCompat cellular = menu().findItem(R.id.nav_switch).getActionView().findViewById(R.id.celullar_switcher);
        // Cellular data is allowed at the start.
        assertTrue(cellular.isChecked());

        // setChecked fires the switch's listener at once, so the preference and the schedule are
        // checked without idling.
        cellular.setChecked(false);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("allow_cellular_data", true));
        WorkSpec periodic = periodicBackup();
        assertNotNull(periodic);
        // UNMETERED is WorkManager's constraint for a network that is not metered, such as Wi-Fi.
        assertEquals(NetworkType.UNMETERED, periodic.constraints.getRequiredNetworkType());
        // 40 × 60,000 ms = 2,400,000 ms, a 40-minute period for the frequency value 1 stored
        // above.
        assertEquals(40 * 60_000L, periodic.intervalDuration);
    }

    /** The scheduled periodic backup that is not cancelled (WorkManager's store refuses the main thread). */
    private WorkSpec periodicBackup() throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(activity);
        FutureTask<WorkSpec> read = new FutureTask<>(() -> {
            // Every spec carrying the periodic backup's tag, in whatever order the DAO returns
            // them.
            for (String id : work.getWorkDatabase().workTagDao().getWorkSpecIdsWithTag("com.talmedex.android.backup.periodic_backup_worker")) {
                WorkSpec spec = work.getWorkDatabase().workSpecDao().getWorkSpec(id);
                // Finished specs, cancelled ones among them, are skipped so a schedule replaced by
                // the switch is not returned.
                if (!spec.state.isFinished()) {
                    return spec;
                }
            }
            return null;
        });
        // after the work enqueued before it
        work.getWorkTaskExecutor().getSerialTaskExecutor().execute(read);
        // Blocks until the serial executor has run the query; null means no live periodic backup
        // exists.
        return read.get();
    }

    @Test
    public void notificationSwitchStartsTheSnapshotService() throws Exception {
        open();
        SwitchCompat notifications = menu().findItem(R.id.notification_switch).getActionView().findViewById(R.id.notification_actions_switcher);
        assertFalse(notifications.isChecked());
        // Clears the services recorded so far, so the next started service is the one the switch
        // causes.
        shadowOf(activity.getApplication()).clearStartedServices();

        notifications.setChecked(true);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("notification_actions_enabled", false));
        // Turning the switch on both saves the preference and starts SnapshotForegroundService.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SnapshotForegroundService.class.getName(), started.getComponent().getClassName());

        notifications.setChecked(false);
        // Turning it off stops that same service.
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(SnapshotForegroundService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void sendEmailHandsTheTypedSubjectAndNotesToAMailChooser() throws Exception {
        open();
        click(R.id.nav_send_email);
        // The mail sheet is a DialogFragment found by its tag; its type line reads "Contact" for
        // this menu item.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("send_mail_menu");
        View view = sheet.requireView();
        assertEquals("Contact", ((TextView) view.findViewById(R.id.email_type_text)).getText().toString());
        ((EditText) view.findViewById(R.id.subject_text)).setText("Backups");
        ((EditText) view.findViewById(R.id.user_notes_text)).setText("They work");

        view.findViewById(R.id.send_button).performClick();
        MainScreen.idle();

        // Sending wraps an ACTION_SENDTO mailto intent in a chooser and puts the typed subject and
        // notes into its extras.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Backups", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("They work", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The sheet is removed from the fragment manager once the mail is sent.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("send_mail_menu"));

        // the bug report opens the same sheet for another kind of message
        click(R.id.nav_notify_bug);
        sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("send_mail_menu");
        assertEquals("Found issue", ((TextView) sheet.requireView().findViewById(R.id.email_type_text)).getText().toString());
    }

    @Test
    public void inviteAFriendOpensAShareChooserWithTheStoreLink() throws Exception {
        open();
        click(R.id.nav_invite_friend);

        // An ACTION_SEND plain-text intent in a chooser, its text starting with the Play Store
        // address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/"));
    }

    /** The game's second worlds folder (Android/data) beside the first. */
    private static void secondWorldsFolder() {
        // mkdirs creates the whole path under external storage; with this second folder present
        // the worlds-folder item becomes visible.
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.mojang.minecraftpe/files/games/com.mojang").mkdirs();
    }

    /** Worlds folder item -> pick the other folder -> confirm: the folder-access request. */
    private void askForTheOtherFolder() {
        assertTrue(menu().findItem(R.id.nav_worlds_folder).isVisible());
        click(R.id.nav_worlds_folder);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("storage_swicth_dialog");
        RadioGroup group = picker.requireView().findViewById(R.id.flavor_radio_group);
        // One radio button per worlds folder; the second, at index 1, is the Android/data path.
        assertEquals(2, group.getChildCount());
        RadioButton other = (RadioButton) group.getChildAt(1);
        assertTrue(other.getText().toString().contains("/Android/data/"));
        other.setChecked(true);
        picker.requireView().findViewById(R.id.confirm_button).performClick();
        // Confirming leads to two alerts in turn: the change confirmation, then the folder-access
        // notice.
        MainScreen.idle();

        press(latestAlert(), DialogInterface.BUTTON_POSITIVE); // "Change"
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE); // folder access: OK
    }

    @Test
    public void changingTheWorldsFolderSwitchesTheFlavorOnceTheFolderIsGrantedAndRestarts() throws Exception {
        secondWorldsFolder();
        open();
        askForTheOtherFolder();

        // The folder-access OK launches the system tree picker for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // pendingTree is the tree URI the request was made for; in that URI the path's slash is
        // encoded as %2F.
        Uri tree = StorageAccess.pendingTree;
        assertTrue(tree.toString().contains("Android%2Fdata"));
        // Answering RESULT_OK with that tree as data stands for the user granting the folder.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        MainScreen.idle();

        // The flavor preference moves from "MCPE" to "MCPE30" only after the grant, and the
        // activity restarts.
        assertEquals("MCPE30", PreferenceManager.getDefaultSharedPreferences(activity).getString("current_minecraft_flavor", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MCPEMainActivity.class.getName(), restart.getComponent().getClassName());
        // Only CLEAR_TASK is required here; other flags are not checked.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aDeclinedFolderAccessKeepsTheBackupLocation() throws Exception {
        secondWorldsFolder();
        open();
        askForTheOtherFolder();

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        MainScreen.idle();

        // An alert titled "Problem" reports the refusal, and the flavor stays "MCPE".
        assertEquals("Problem", MainScreen.title(latestAlert()));
        assertEquals("MCPE", PreferenceManager.getDefaultSharedPreferences(activity).getString("current_minecraft_flavor", null));
    }
}
