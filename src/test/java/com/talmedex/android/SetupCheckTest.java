/*
 * Checks the setup flow the main activity runs once onboarding is marked seen. It covers choosing
 * the game edition from the installed packages, asking for the worlds folder through a dialog and
 * the ACTION_OPEN_DOCUMENT_TREE picker, and the messages shown when the game or its folder is
 * absent. Each test installs packages through TestHost, starts the activity and answers the picker
 * by handing a result back through the shadow activity. Persisted URI grants and the
 * current_minecraft_flavor preference show what was accepted. setUp readies preferences, Drive and
 * WorkManager before any launch, and tearDown resets the static flag one test sets.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.filesystem.BCFilesystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

/**
 * The setup check after the onboarding: which edition of the game is backed up, access to its
 * worlds folder through the system folder picker (Android 11 and later; the runtime permission
 * path below Android 11 cannot run on SDK 35), the game or its folder missing.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupCheckTest {

    /**
     * The default shared preferences, read to see which edition key the activity stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        MainScreen.onboardingSeen();
        TestHost.startDrive();
        TestHost.initWorkManager();
    }

    @After
    public void tearDown() {
        // Resets the static flag that severalEditionsAreOfferedToChooseFrom sets to true, so the
        // tests after it start with it false.
        BCFilesystem.initialized = false;
    }

    /**
     * Text of the setup message title, e.g. "Welcome" once access is granted, or "" while the
     * folder dialog is asked again.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.message_title)).getText().toString();
    }

    /**
     * Fails the test unless a showing dialog carries the folder access title; returns it so
     * callers can press its buttons or compare it with an earlier dialog.
     */
    private static AlertDialog folderDialog() {
        AlertDialog dialog = (AlertDialog) MainScreen.dialog();
        assertNotNull("no folder access dialog", dialog);
        assertEquals("Allow access to the worlds folder", MainScreen.title(dialog));
        return dialog;
    }

    /** OK in the folder access dialog: the system folder picker opens at the given folder. */
    private static Intent openPicker(Activity activity, String folder) {
        // The picker is started for a result, so it is taken from the shadow's queue of activities
        // started for result.
        folderDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = tree(folder);
        // The picker must open at the document inside the folder's tree, built from the tree's own
        // document id, e.g. "primary:games/com.mojang".
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Returned so the test can answer this same intent through receiveResult.
        return picker.intent;
    }

    /** The document tree of a folder on the primary storage, e.g. "games/com.mojang". */
    private static Uri tree(String folder) {
        // The external storage provider names primary storage folders as "primary:" plus the path,
        // so tree("Download") and tree("games/com.mojang") are different URIs.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder);
    }

    /**
     * Persisted grants in the app's content resolver; the first one is checked after a matching
     * pick.
     */
    private static List<UriPermission> grants() {
        return RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions();
    }

    @Test
    public void theOnlyEditionIsPickedAndThePickedFolderLetsTheSetupGoOnToSignIn() throws Exception {
        TestHost.installGame("1.17.41");
        MCPEMainActivity activity = MainScreen.start();
        // With one edition installed it is stored without asking: "MCPE" for version 1.17.41,
        // whereas 1.18.12 stores "MCPE30".
        assertEquals("MCPE", prefs.getString("current_minecraft_flavor", null));

        Intent picker = openPicker(activity, "games/com.mojang");
        // Answers the picker with the very folder it was opened at; the activity then keeps a
        // write grant for it and moves on to the welcome step.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree("games/com.mojang")));
        MainScreen.idle();

        assertEquals(tree("games/com.mojang"), grants().get(0).getUri());
        assertTrue(grants().get(0).isWritePermission());
        assertNull(MainScreen.dialog());
        assertEquals("Welcome", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_button).getVisibility());
    }

    @Test
    public void aCancelledDialogOrAnotherFolderAsksAgain() throws Exception {
        TestHost.installGame("1.17.41");
        MCPEMainActivity activity = MainScreen.start();
        Dialog first = folderDialog();

        // button2 is the dialog's negative button; cancelling brings up a new dialog instance
        // rather than showing the same one again.
        first.findViewById(android.R.id.button2).performClick();
        MainScreen.idle();
        Dialog second = folderDialog();
        assertNotSame(first, second);

        Intent picker = openPicker(activity, "games/com.mojang");
        // A folder other than the one asked for is refused: a new folder dialog appears, the title
        // stays empty and the action button stays hidden.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree("Download")));
        MainScreen.idle();

        assertNotSame(second, folderDialog());
        assertEquals("", title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.action_button).getVisibility());
    }

    @Test
    public void version118OfTheGameIsBackedUpFromItsNewFolder() throws Exception {
        TestHost.installGame("1.18.12");
        MCPEMainActivity activity = MainScreen.start();

        assertEquals("MCPE30", prefs.getString("current_minecraft_flavor", null));
        // For 1.18.12 the picker opens deeper, in the game package's app data folder.
        openPicker(activity, "Android/data/com.mojang.minecraftpe/files/games/com.mojang");
    }

    @Test
    public void severalEditionsAreOfferedToChooseFrom() throws Exception {
        TestHost.installGame("1.17.41");
        TestHost.installPackage("com.mojang.minecrafttrialpe", "1.17.41");
        // nothing in the program sets this flag: the trial counts only with it
        BCFilesystem.initialized = true;
        MCPEMainActivity activity = MainScreen.start();

        // Two editions give a choice screen instead of the folder dialog, and the select button
        // stays disabled until a row is chosen.
        assertEquals("Choose the game", title(activity));
        assertNull(MainScreen.dialog());
        ViewGroup rows = activity.findViewById(R.id.flavor_buttons_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("Minecraft PE", ((TextView) rows.getChildAt(0).findViewById(R.id.frequency_description_text)).getText().toString());
        // Rows are found by their view tag, which is the same edition key that is written to
        // preferences when the row is chosen.
        View trial = rows.findViewWithTag("MCPE.TRIAL");
        View select = activity.findViewById(R.id.mcpe_select_button);
        assertFalse(select.isEnabled());

        // Clicking a row checks its radio, unchecks the other one, shows its indicator and stores
        // its key at once, before select is pressed.
        trial.findViewById(R.id.frequency_button).performClick();
        assertTrue(((RadioButton) trial.findViewById(R.id.option_radio)).isChecked());
        assertFalse(((RadioButton) rows.findViewWithTag("MCPE").findViewById(R.id.option_radio)).isChecked());
        assertNotNull(((ImageView) trial.findViewById(R.id.selection_indicator)).getDrawable());
        assertTrue(select.isEnabled());
        assertEquals("MCPE.TRIAL", prefs.getString("current_minecraft_flavor", null));

        select.performClick();
        MainScreen.idle();
        // After select, the folder asked for is the trial edition's own folder.
        openPicker(activity, "games/com.mojang.trial");
    }

    @Test
    public void withoutTheGameTheSetupSaysItIsMissing() {
        // No game installed: the title says so, no folder dialog appears and no edition key is
        // stored.
        MCPEMainActivity activity = MainScreen.start();

        assertEquals("Game not found", title(activity));
        assertNull(MainScreen.dialog());
        assertNull(prefs.getString("current_minecraft_flavor", null));
    }

    @Test
    public void anEditionNoLongerInstalledIsForgottenAndSetUpAgain() {
        // An edition key is stored while its package is absent; the activity clears it and reports
        // the missing game in an alert.
        prefs.edit().putString("current_minecraft_flavor", "MCPE").commit();
        ActivityController<MCPEMainActivity> controller = MainScreen.launch();
        MCPEMainActivity first = controller.get();

        AlertDialog problem = (AlertDialog) MainScreen.dialog();
        assertEquals("Minecraft PE was not found on your device", ((TextView) problem.findViewById(android.R.id.message)).getText().toString());
        assertNull(prefs.getString("current_minecraft_flavor", null));

        TestHost.installGame("1.17.41");
        // the activity is created anew; Robolectric wants the new window's first frame at once
        ShadowChoreographer.setPaused(false);
        // Pressing OK recreates the activity, so controller.get() returns a new instance; with the
        // game now present, it asks for the folder again.
        problem.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        assertNotSame(first, controller.get());
        assertNotSame(problem, folderDialog());
        assertEquals("MCPE", prefs.getString("current_minecraft_flavor", null));
    }

    @Test
    public void aMissingWorldsFolderTellsWhereToSetIt() {
        // The package is installed through installPackage rather than installGame and the folder
        // is granted, yet the activity reports no worlds folder and hides the action button.
        TestHost.installPackage(TestHost.GAME_PACKAGE, "1.17.41");
        TestHost.grant("/games/com.mojang");
        MCPEMainActivity activity = MainScreen.start();

        assertEquals("Worlds folder not found", title(activity));
        assertNotNull(((ImageView) activity.findViewById(R.id.message_image)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.action_button).getVisibility());
    }
}
