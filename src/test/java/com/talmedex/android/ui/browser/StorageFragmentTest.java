/*
 * Robolectric tests of the storage tab's two world browsers: copying a selected world to the
 * second location, copying when its folder name is already taken there, select-all and cancel on
 * the selection bar, and deleting a world through a row's menu. setUp builds the first worlds
 * folder, creates the second location's folder and adds one world titled Castle to the first. Each
 * test opens the tab through Screens.storageTab(). The copy tests call grantSecondLocation before
 * copyCastle, because the second browser stays covered until the picker's result is handed back.
 * The copy's outcome is read through TestHost.awaitWork under the COPY name.
 */
package com.talmedex.android.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;

import com.talmedex.android.MainScreen;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.filesystem.BCFilesystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import app.storage.StorageAccess;

@RunWith(RobolectricTestRunner.class)
public class StorageFragmentTest {

    /**
     * Work name passed to TestHost.awaitWork; in both copy tests, the first WorkInfo it returns
     * must have ended SUCCEEDED.
     */
    private static final String COPY = "com.talmedex.android.backup.run_once_copy_files";

    private File worlds;
    private File otherWorlds;

    @Before
    public void setUp() throws Exception {
        // This folder is what the mcpe browser lists, so the Castle world created below shows up
        // in that list.
        worlds = Screens.device();
        // the game's newer location, beside the legacy one
        otherWorlds = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mojang.minecraftpe/files/games/com.mojang/minecraftWorlds");
        // Creates the second location so the copy has a target and later checks or listFiles calls
        // find an existing folder.
        otherWorlds.mkdirs();
        // Castle's folder name is reused in the clash test, where the second location already
        // holds a world under that name.
        Worlds.create(worlds, "AAAAAAA=", "Castle", 0);
    }

    /** The second location's cover asks for its folder; the system picker grants the tree. */
    private void grantSecondLocation(StorageFragment fragment) {
        View container = fragment.rootView.findViewById(R.id.second_browser_container);
        View cover = container.findViewById(R.id.pick_folder_cover);
        // The second location must still be covered before the grant, so this checks that the
        // grant is what uncovers it.
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.findViewById(R.id.pick_folder_button).performClick();
        Screens.confirm();
        ShadowActivity activity = shadowOf(fragment.requireActivity());
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        // Robolectric runs no real picker, so its result is delivered by hand: RESULT_OK with the
        // tree URI that StorageAccess builds for the mcpe30 path.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                new StorageAccess(RuntimeEnvironment.getApplication(), BCFilesystem.Flavors.mcpe30.path).getTreeUri()));
        Screens.idle();
        // A hidden cover shows the fragment accepted the returned tree as the second location.
        assertEquals(View.GONE, cover.getVisibility());
    }

    private void copyCastle(StorageFragment fragment) {
        StorageBrowser legacy = fragment.getBrowser(BCFilesystem.Flavors.mcpe);
        // Reads the list first so the Castle row exists when Screens.row looks it up.
        Screens.titles(legacy.recyclerView);
        Screens.row(legacy.recyclerView, "Castle").findViewById(R.id.file_selection).performClick();
        View container = fragment.rootView.findViewById(R.id.first_browser_container);
        // Selecting a row must bring up the first container's selection bar, which holds the copy
        // button.
        assertEquals(View.VISIBLE, container.findViewById(R.id.selection_bar).getVisibility());
        container.findViewById(R.id.copy_to_button).performClick();
        Screens.confirm();
    }

    @Test
    public void aSelectedWorldIsCopiedToTheOtherLocation() throws Exception {
        StorageFragment fragment = Screens.storageTab();
        grantSecondLocation(fragment);

        copyCastle(fragment);

        View panel = fragment.rootView.findViewById(R.id.progress_cover);
        // Waits for the progress cover to appear while the copy runs.
        Screens.until(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(COPY).get(0).getState());
        assertEquals("Castle", Worlds.levelName(new File(otherWorlds, "AAAAAAA=")));
        // The source folder must still be there, so the world is copied rather than moved.
        assertTrue(new File(worlds, "AAAAAAA=").isDirectory());
        // a moment after the copy the panel goes, both lists are read again and the user is told
        // to close the game before playing the copy
        Screens.until(() -> {
            // Each poll advances the main looper by 500 ms, letting delayed steps such as hiding
            // the panel run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return panel.getVisibility() == View.GONE;
        });
        assertEquals(Arrays.asList("Castle"), Screens.titles(fragment.getBrowser(BCFilesystem.Flavors.mcpe30).recyclerView));
        // The tip appears only after a further delay, so the clock moves on one more second before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, fragment.requireActivity().findViewById(R.id.tip_balloon_container_view).getVisibility());
    }

    @Test
    public void aFolderNameTakenInTheOtherLocationAsksFirstThenCopiesUnderANewName() throws Exception {
        // Takes the folder name Castle has in the first location, which forces the name clash.
        Worlds.create(otherWorlds, "AAAAAAA=", "Keep", 0);
        StorageFragment fragment = Screens.storageTab();
        grantSecondLocation(fragment);

        copyCastle(fragment);
        // The copy stops at a "Folder exists" dialog, and only confirming it lets the copy go
        // ahead.
        Screens.until(() -> "Folder exists".equals(MainScreen.title((AlertDialog) ShadowDialog.getLatestDialog())));
        Screens.confirm();

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(COPY).get(0).getState());
        // The world already in the second location must keep its folder and its title.
        assertEquals("Keep", Worlds.levelName(new File(otherWorlds, "AAAAAAA=")));
        // Leaving out the taken name must leave exactly one new folder; the test does not fix what
        // that folder is called.
        File[] copies = otherWorlds.listFiles((dir, name) -> !name.equals("AAAAAAA="));
        assertEquals(1, copies.length);
        assertEquals("Castle", Worlds.levelName(copies[0]));
    }

    @Test
    public void selectAllShowsTheBarAndCancelClearsTheSelection() throws Exception {
        // A second world gives two rows, so select-all must select exactly 2.
        Worlds.create(worlds, "BBBBBBB=", "Farm", 1);
        StorageFragment fragment = Screens.storageTab();
        StorageBrowser legacy = fragment.getBrowser(BCFilesystem.Flavors.mcpe);
        Screens.titles(legacy.recyclerView);
        View bar = fragment.rootView.findViewById(R.id.first_browser_container).findViewById(R.id.selection_bar);
        assertEquals(View.GONE, bar.getVisibility());

        legacy.selectAllBox.performClick();
        assertEquals(2, legacy.getSelection().size());
        assertEquals(View.VISIBLE, bar.getVisibility());

        fragment.rootView.findViewById(R.id.first_browser_container).findViewById(R.id.cancel_selection).performClick();
        assertTrue(legacy.getSelection().isEmpty());
        assertEquals(View.GONE, bar.getVisibility());
        // Cancel must also uncheck the select-all box, not only clear the selection.
        assertTrue(!legacy.selectAllBox.isChecked());
    }

    @Test
    public void aRowsMenuDeletesTheWorldFromTheDevice() throws Exception {
        StorageFragment fragment = Screens.storageTab();
        StorageBrowser legacy = fragment.getBrowser(BCFilesystem.Flavors.mcpe);
        Screens.titles(legacy.recyclerView);

        Screens.row(legacy.recyclerView, "Castle").findViewById(R.id.more_floating_menu_button).performClick();
        BottomEditMenuDialogFragment menu = Screens.child(fragment, "edit_menu");
        // A device world's menu shows delete and hides push.
        assertEquals(View.VISIBLE, menu.deleteStorageButton.getVisibility());
        assertEquals(View.GONE, menu.pushButton.getVisibility());
        menu.deleteStorageButton.performClick();
        Screens.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", MainScreen.title(confirm));
        Screens.confirm();

        // The folder is gone at once, but the list empties later, so the row count is polled.
        assertTrue(!new File(worlds, "AAAAAAA=").exists());
        Screens.until(() -> legacy.adapter.getItemCount() == 0);
    }
}
