/*
 * Drives the per-world edit menu of the Backups tab on a Robolectric device prepared by Screens,
 * with one world, Castle, already backed up in setUp. Each test opens the menu through the row's
 * more button and clicks through the pages of its flipper. It then waits on WorkManager work by
 * tag through TestHost.awaitWork and checks the worlds folder, the Drive listing or the menu's own
 * state. The pages seen here are 1 for confirming a removal, 2 for entering a new name and 4 once
 * a download is confirmed. A single-world pull (PULL) serves both the download-as-copy and the
 * revert flows.
 */
package com.talmedex.android.ui.browser;

import static com.talmedex.android.ui.browser.Screens.row;
import static com.talmedex.android.ui.browser.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.MainScreen;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.remotefilesystem.FileNode;

import org.cloudburstmc.nbt.NbtMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.drive.transfer.DriveHelper;

@RunWith(RobolectricTestRunner.class)
public class BottomEditMenuTest {

    /**
     * WorkManager tag of single-world pull work; awaited after both a download as a copy and a
     * revert.
     */
    private static final String PULL = "com.talmedex.android.backup.single_file_pull_tag";

    private File worlds;
    private File castle;

    @Before
    public void setUp() throws Exception {
        worlds = Screens.device();
        castle = Worlds.create(worlds, "AAAAAAA=", "Castle", 0);
        Screens.backUp("AAAAAAA=");
    }

    /** The edit menu of a world, opened by its row's "more" button on the Backups tab. */
    private BottomEditMenuDialogFragment menu(String title) {
        BrowserFragment fragment = Screens.backupsTab();
        // Waits until the rows show their loaded titles, since the row lookup below matches by
        // title.
        titles(fragment.recyclerView);
        row(fragment, title).findViewById(R.id.more_floating_menu_button).performClick();
        BottomEditMenuDialogFragment menu = Screens.child(fragment, "edit_menu");
        assertNotNull(menu);
        return menu;
    }

    /**
     * Writes a level.dat holding only LevelName, which changes both the world's content and its
     * title in the list.
     */
    private static void rename(File world, String levelName) throws Exception {
        Worlds.writeLevelDat(world, NbtMap.builder().putString("LevelName", levelName).build());
    }

    @Test
    public void downloadAsACopyPullsTheWorldUnderTheNewName() throws Exception {
        BottomEditMenuDialogFragment menu = menu("Castle");
        BrowserFragment list = (BrowserFragment) menu.getParentFragment();
        View download = menu.rootView.findViewById(R.id.menu_edit_download_button);
        assertEquals(View.VISIBLE, download.getVisibility());

        download.performClick();
        // The download button flips to page 2 for the new name; confirming moves to page 4 while
        // the pull runs.
        assertEquals(2, menu.flipper.getDisplayedChild());
        menu.newWorldNameEdit.setText("Castle copy");
        menu.rootView.findViewById(R.id.confirm_download_button).performClick();
        assertEquals(4, menu.flipper.getDisplayedChild());

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(PULL).get(0).getState());
        // The copy lands as a second folder beside AAAAAAA=, so exactly one other entry must
        // exist. Only its LevelName differs, and the original keeps Castle.
        File[] copies = worlds.listFiles((dir, name) -> !name.equals("AAAAAAA="));
        assertEquals(1, copies.length);
        assertEquals("Castle copy", Worlds.levelName(copies[0]));
        assertEquals("Castle", Worlds.levelName(castle));
        // done: the menu closes and the list, read again, holds the copy
        Screens.until(() -> !menu.isAdded());
        // The list loads again after the menu closes, so it must finish loading before its titles
        // are compared.
        Screens.awaitLoaded(list);
        assertEquals(Arrays.asList("Castle", "Castle copy"), titles(list.recyclerView));
    }

    @Test
    public void aBlankNameIsRefused() throws Exception {
        BottomEditMenuDialogFragment menu = menu("Castle");
        menu.rootView.findViewById(R.id.menu_edit_download_button).performClick();
        // A name made only of spaces counts as blank. The menu stays on page 2, the dialog's
        // window shows the error text, and no pull work exists under the tag.
        menu.newWorldNameEdit.setText("  ");

        menu.rootView.findViewById(R.id.confirm_download_button).performClick();
        Screens.idle();

        assertEquals(2, menu.flipper.getDisplayedChild());
        assertTrue(shows(menu.getDialog().getWindow().getDecorView(), "You must provide a name"));
        assertTrue(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(PULL).get().isEmpty());
    }

    @Test
    public void versionsListTheEarlierRevisionsAndRevertRestoresOne() throws Exception {
        // Backing up after the rename makes revision 1 the current one remotely, so the versions
        // list holds only the earlier revision 0.
        rename(castle, "Castle II");
        Screens.backUp("AAAAAAA=");
        BottomEditMenuDialogFragment menu = menu("Castle II");

        menu.rootView.findViewById(R.id.menu_view_snapshots_button).performClick();
        VersionDialog versions = Screens.child(menu, "versions_menu");
        RecyclerView list = (RecyclerView) versions.browser.getChildAt(0);
        // The versions list fills asynchronously, so this waits for adapter items before reading
        // the laid-out rows.
        Screens.until(() -> versions.browser.adapter.getItemCount() > 0);
        List<View> rows = Screens.rows(list);
        assertEquals(1, rows.size());
        assertEquals(0, ((FileNode) versions.browser.adapter.nodes.get(0)).revision);

        // Revert closes the versions dialog and asks in an AlertDialog titled Revert. Confirming
        // enqueues a pull of revision 0, which brings the name back to Castle.
        rows.get(0).findViewById(R.id.revert_button).performClick();
        Screens.idle();
        assertFalse(versions.isAdded());
        AlertDialog revert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Revert", MainScreen.title(revert));
        Screens.confirm();

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(PULL).get(0).getState());
        assertEquals("Castle", Worlds.levelName(castle));
    }

    @Test
    public void deleteBackupAsksFirstThenRemovesItFromTheDrive() throws Exception {
        BottomEditMenuDialogFragment menu = menu("Castle");

        // Removal first asks on page 1, and the world stays on the Drive until the confirm button
        // is pressed.
        menu.rootView.findViewById(R.id.menu_edit_remove_question_button).performClick();
        assertEquals(1, menu.flipper.getDisplayedChild());
        assertTrue(Screens.remoteWorlds().contains("AAAAAAA="));
        menu.rootView.findViewById(R.id.confirm_remove_button).performClick();

        assertEquals(WorkInfo.State.SUCCEEDED,
                TestHost.awaitWork("com.talmedex.android.backup.single_file_delete_tag").get(0).getState());
        assertFalse(Screens.remoteWorlds().contains("AAAAAAA="));
        // Deleting the backup removes only the remote copy; the local world folder stays.
        assertTrue(castle.isDirectory());
    }

    @Test
    public void pushNowBacksUpTheChangedWorld() throws Exception {
        rename(castle, "Castle II");
        BottomEditMenuDialogFragment menu = menu("Castle II");

        // Push enqueues work tagged from_edit_menu_fragment and closes the menu. Running
        // performBackup with the local-devices scope then reads the remote list, where the world's
        // revision has gone from 0 to 1.
        menu.pushButton.performClick();

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork("from_edit_menu_fragment").get(0).getState());
        assertFalse(menu.isAdded());
        FileNode remote = TestHost.scheduler().performBackup(com.talmedex.android.backup.tasks.Scope.localDevicesScope, false)
                .remoteDirList.findNodeByName("AAAAAAA=");
        assertEquals(1, remote.revision);
    }

    @Test
    public void aFailedDownloadKeepsTheMenuOpenAndSaysSo() throws Exception {
        BottomEditMenuDialogFragment menu = menu("Castle");
        menu.rootView.findViewById(R.id.menu_edit_download_button).performClick();
        menu.newWorldNameEdit.setText("Castle copy");
        // the Drive can no longer be reached
        System.setProperty(DriveHelper.ROOT_URL_SETTING, "http://127.0.0.1:9/");

        menu.rootView.findViewById(R.id.confirm_download_button).performClick();

        // With the Drive unreachable, the pull fails. The menu stays open and shows the failure
        // text, and the worlds folder still holds only the original.
        assertEquals(WorkInfo.State.FAILED, TestHost.awaitWork(PULL).get(0).getState());
        Screens.until(() -> menu.operationStatusText.getText().toString().equals("Could not download."));
        assertTrue(menu.isAdded());
        assertEquals(1, worlds.list().length);
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given string; it
     * returns false when no view matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
