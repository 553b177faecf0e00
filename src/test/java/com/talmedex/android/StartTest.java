/*
 * Drives the main activity under Robolectric and checks what each start shows, reading fragment
 * tags, view visibility, texts and the default preferences. Every test starts from the same setup:
 * game 1.17.41 installed, the local Drive server and WorkManager ready. Each test then seeds the
 * state its case needs (onboarding seen, worlds folder granted, signed in, a preference) before
 * starting the activity, because the activity reads that state while it starts. Where a screen
 * changes after a tap or a resume, the test waits on a condition through MainScreen.waitFor before
 * asserting.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.BrowserViewModel;
import com.talmedex.android.ui.browser.StorageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.backup.ui.BackupFragment;
import app.signin.PreparationFragment;

/**
 * The program's start: the onboarding on the first start, sign-in and the signed-in main screen
 * with its bottom tabs, and the back button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application's default preferences, the same store the activity reads and writes, so
     * tests can seed keys before a start and check the keys a tap stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Each test starts with this game version; the update test installs 1.18.12 over it
        // afterwards.
        TestHost.installGame("1.17.41");
        TestHost.startDrive();
        TestHost.initWorkManager();
    }

    /**
     * The cast makes a missing id or a view that is not a TextView fail the test with an
     * exception, rather than comparing a null text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each tab container holds its own view with the id button_icon, so the lookup goes through
     * the tab's container first; the tab counts as selected when that icon's selected state is
     * set.
     */
    private static boolean selected(Activity activity, int tab) {
        return activity.findViewById(tab).findViewById(R.id.button_icon).isSelected();
    }

    @Test
    public void firstStartShowsTheOnboardingWhoseButtonsMoveTheSlidesAndFinishIt() throws Exception {
        MCPEMainActivity activity = MainScreen.start();

        // The onboarding runs as a resumed fragment found by its tag, and MainScreen.shown gives
        // null while it is up, so no main screen sits under it yet.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("onboarding_fragment").isResumed());
        assertNull(MainScreen.shown(activity));
        assertEquals("Back up your worlds", text(activity, R.id.title_text));
        // There is no previous button on the first slide; it appears from the second slide on.
        assertEquals(View.GONE, activity.findViewById(R.id.button_previous).getVisibility());

        activity.findViewById(R.id.button_next).performClick();
        assertEquals("Share a world", text(activity, R.id.title_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_previous).getVisibility());
        activity.findViewById(R.id.button_next).performClick();
        // Three next taps in all move from the first slide to the fourth and last; the previous
        // tap below goes back to the third, "Quick snapshots".
        activity.findViewById(R.id.button_next).performClick();
        // the start button fades in
        MainScreen.waitFor(() -> activity.findViewById(R.id.start_button).getAlpha() == 1f);
        // The delta of 0 means the alpha must be exactly 1, the end of the fade, and not merely
        // close to it.
        assertEquals(1f, activity.findViewById(R.id.start_button).getAlpha(), 0f);
        assertEquals("Both worlds folders", text(activity, R.id.title_text));
        assertEquals("Copy worlds between the old and the new worlds folder.", text(activity, R.id.detail_text));
        // The last slide has no next button; the start button takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.button_next).getVisibility());
        activity.findViewById(R.id.button_previous).performClick();
        assertEquals("Quick snapshots", text(activity, R.id.title_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_next).getVisibility());
        // the faded-out start button takes no taps
        assertFalse(activity.findViewById(R.id.start_button).isClickable());
        activity.findViewById(R.id.button_next).performClick();
        // This is checked right after the tap, with no wait for the fade, so the button becomes
        // clickable as soon as the last slide is reached.
        assertTrue(activity.findViewById(R.id.start_button).isClickable());

        activity.findViewById(R.id.start_button).performClick();
        // Checked after MainScreen.idle, so the work the start tap posts has run first.
        MainScreen.idle();

        // Finishing the onboarding stores this flag, removes the onboarding fragment and leaves
        // PreparationFragment as the shown screen rather than a tab.
        assertTrue(prefs.getBoolean("showed_onboarding_v2", false));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("onboarding_fragment"));
        assertTrue(MainScreen.shown(activity) instanceof PreparationFragment);
    }

    @Test
    public void signingInFromThePromptLeadsToTheSetupTab() throws Exception {
        // The onboarding is skipped and the folder is granted, and the device has a Google account
        // but nobody is signed in, so the start lands on the sign-in prompt and the bottom bar
        // stays hidden.
        MainScreen.onboardingSeen();
        TestHost.grant("/games/com.mojang");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(TestHost.EMAIL, "com.google"));
        // launch hands back the controller, not just the activity, because the test must pause,
        // stop, restart and resume it around the sign-in screen.
        ActivityController<MCPEMainActivity> controller = MainScreen.launch();
        MCPEMainActivity activity = controller.get();
        assertEquals("Welcome", text(activity, R.id.message_title));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation_bar).getVisibility());

        activity.findViewById(R.id.action_button).performClick();
        MainScreen.idle();
        // The tap starts KickoffActivity for result with request code 123, the code that
        // receiveResult passes back below, and it also records that the terms were agreed to.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KickoffActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(123, signIn.requestCode);
        assertTrue(prefs.getBoolean("agreed_terms", false));
        // the sign-in screen covers the app, signs the device's account in and returns to it
        controller.pause().stop();
        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup().get();
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());
        controller.restart().resume();
        // The switch to the Setup tab comes after the resume, so the test waits for it before
        // asserting.
        MainScreen.waitFor(() -> MainScreen.shown(activity) instanceof BackupFragment);

        assertTrue(MainScreen.shown(activity) instanceof BackupFragment);
        assertEquals(Activity.RESULT_OK, shadowOf(kickoff).getResultCode());
        // The signed-in user is the account added to the AccountManager above.
        assertEquals(TestHost.EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation_bar).getVisibility());
        assertTrue(selected(activity, R.id.setup_item_container));
        // one worlds folder: no Storage tab
        assertEquals(View.GONE, activity.findViewById(R.id.storage_item_container).getVisibility());
    }

    @Test
    public void aSignedInStartReopensTheLastTab() throws Exception {
        MainScreen.onboardingSeen();
        TestHost.grant("/games/com.mojang");
        TestHost.signIn();
        // commit writes synchronously, so the value is stored before MainScreen.start runs. The
        // stored value is the class's simple name, while the fragment's tag checked below is
        // "browser_fragment".
        prefs.edit().putString("last_opened_fragment", "BrowserFragment").commit();

        MCPEMainActivity activity = MainScreen.start();
        MainScreen.waitFor(() -> MainScreen.shown(activity) instanceof BrowserFragment);

        assertTrue(MainScreen.shown(activity) instanceof BrowserFragment);
        assertEquals("browser_fragment", MainScreen.shown(activity).getTag());
        assertTrue(selected(activity, R.id.backups_item_container));
        assertFalse(selected(activity, R.id.setup_item_container));
    }

    @Test
    public void aGameUpdatedTo118OffersItsNewWorldsFolderOnce() throws Exception {
        // This installs 1.18.12 over the 1.17.41 that setUp installed, so the game looks updated.
        TestHost.installGame("1.18.12");
        MainScreen.onboardingSeen();
        // The flavour preference is seeded as MCPE. With the 1.18 game installed, the next start
        // shows the offer dialog titled "Caves and Cliffs 2".
        prefs.edit().putString("current_minecraft_flavor", "MCPE").commit();
        TestHost.grant("/games/com.mojang");
        TestHost.signIn();
        MCPEMainActivity activity = MainScreen.start();
        MainScreen.waitFor(() -> MainScreen.shown(activity) instanceof BackupFragment);

        AlertDialog offer = (AlertDialog) MainScreen.dialog();
        assertEquals("Caves and Cliffs 2", MainScreen.title(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the offer opens a dialog fragment under this tag; the lookup only matches the
        // tag exactly as written.
        MainScreen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("storage_swicth_dialog") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("storage_swicth_dialog"));

        // On a second start the offer must not come back. MainScreen.dialog may still return some
        // other dialog, so the check is instanceof and not a null check.
        MCPEMainActivity again = MainScreen.start();
        MainScreen.waitFor(() -> MainScreen.shown(again) instanceof BackupFragment);
        assertTrue(MainScreen.shown(again) instanceof BackupFragment);
        assertFalse(MainScreen.dialog() instanceof AlertDialog);
    }

    @Test
    public void eachTabButtonOpensItsScreen() throws Exception {
        // both worlds folders of the game: the Storage tab copies between them
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.mojang.minecraftpe/files/games/com.mojang").mkdirs();
        MainScreen.onboardingSeen();
        TestHost.grant("/games/com.mojang");
        TestHost.signIn();
        MCPEMainActivity activity = MainScreen.start();
        MainScreen.waitFor(() -> MainScreen.shown(activity) instanceof BackupFragment);
        assertTrue(MainScreen.shown(activity) instanceof BackupFragment);
        // The Storage tab shows here because both folders exist; the sign-in test, with only one
        // folder, finds it gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storage_item_container).getVisibility());

        activity.findViewById(R.id.backups_button).performClick();
        MainScreen.idle();
        assertTrue(MainScreen.shown(activity) instanceof BrowserFragment);
        assertTrue(selected(activity, R.id.backups_item_container));
        assertFalse(selected(activity, R.id.setup_item_container));

        activity.findViewById(R.id.storage_button).performClick();
        MainScreen.idle();
        assertTrue(MainScreen.shown(activity) instanceof StorageFragment);
        assertEquals("storage_fragment", MainScreen.shown(activity).getTag());
        assertTrue(selected(activity, R.id.storage_item_container));
        assertFalse(selected(activity, R.id.backups_item_container));

        activity.findViewById(R.id.setup_button).performClick();
        MainScreen.idle();
        assertTrue(MainScreen.shown(activity) instanceof BackupFragment);
        assertTrue(selected(activity, R.id.setup_item_container));
        // Returning to Setup stores its class name as the last tab, the value
        // aSignedInStartReopensTheLastTab reads on the next start.
        assertEquals("BackupFragment", prefs.getString("last_opened_fragment", null));
    }

    @Test
    public void backOnTheBackupsTabsTopListLeavesTheApp() throws Exception {
        // going up from a folder is the Backups tab's own (BrowserFragmentTest)
        MainScreen.prepare();
        prefs.edit().putString("last_opened_fragment", "BrowserFragment").commit();
        MCPEMainActivity activity = MainScreen.start();
        // The wait also needs the view model's status to reach finish, so the top list has loaded
        // before back is pressed.
        MainScreen.waitFor(() -> MainScreen.shown(activity) instanceof BrowserFragment
                && ((BrowserFragment) MainScreen.shown(activity)).viewModel.statusData.getValue() == BrowserViewModel.LoadStatus.finish);
        assertTrue(MainScreen.shown(activity) instanceof BrowserFragment);

        activity.onBackPressed();

        // Back on the top list finishes the activity rather than switching to another tab.
        assertTrue(activity.isFinishing());
    }
}
