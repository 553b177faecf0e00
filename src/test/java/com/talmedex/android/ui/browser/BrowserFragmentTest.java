/*
 * Drives BrowserFragment, the Backups tab, on a Robolectric device prepared by Screens with two
 * worlds, Castle (AAAAAAA=, game type 0) and Farm (BBBBBBB=, game type 1). Tests back worlds up
 * through Screens.backUp and open the tab with Screens.backupsTab, which waits for the progress
 * view to hide. They then click rows, chips and dialogs and wait either on WorkManager tags or on
 * the list loading again. Rows are found by their displayed title, so most tests first call titles
 * to wait until the loading placeholders are gone. Static fields of the dialogs (selectedNode,
 * offer) carry the world a dialog acts on, and the tests read them.
 */
package com.talmedex.android.ui.browser;

import static com.talmedex.android.ui.browser.Screens.row;
import static com.talmedex.android.ui.browser.Screens.text;
import static com.talmedex.android.ui.browser.Screens.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.MCPEMainActivity;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.browser.listeners.RewardOrBuyDialogFragment;
import app.browser.listeners.UpgradeDialogFragment;
import app.drive.transfer.DriveHelper;
import remote.FileNodeResult;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    private File worlds;

    @Before
    public void setUp() throws Exception {
        worlds = Screens.device();
        Worlds.create(worlds, "AAAAAAA=", "Castle", 0);
        Worlds.create(worlds, "BBBBBBB=", "Farm", 1);
    }

    @Test
    public void backupsTabListsThisDevicesWorldsWithTheirStatus() throws Exception {
        // Only Castle is backed up, so its row reads Backed up. Farm is not in the backup set and
        // reads Not in backup, and the list shows Castle before Farm.
        Screens.backUp("AAAAAAA=");
        BrowserFragment fragment = Screens.backupsTab();

        assertEquals(Arrays.asList("Castle", "Farm"), titles(fragment.recyclerView));
        assertEquals("Backed up", text(row(fragment, "Castle"), R.id.backup_status_text));
        assertEquals("Not in backup", text(row(fragment, "Farm"), R.id.backup_status_text));
    }

    @Test
    public void allDevicesWalksFromDeviceToItsWorldsAndBack() throws Exception {
        Screens.backUp("AAAAAAA=");
        BrowserFragment fragment = Screens.backupsTab();
        MCPEMainActivity activity = (MCPEMainActivity) fragment.getActivity();

        // The all-devices chip switches the list to a grid with one entry per device, described by
        // the test device's name.
        fragment.rootView.findViewById(R.id.chip_all_devices).performClick();
        Screens.awaitLoaded(fragment);
        assertTrue(fragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        View device = Screens.rows(fragment.recyclerView).get(0);
        assertEquals("robolectric robolectric", text(device, R.id.description));

        // Opening the device folder lists only the worlds that device backed up (Castle here) and
        // shows a chip naming the device.
        device.findViewById(R.id.folder_cover_button).performClick();
        Screens.awaitLoaded(fragment);
        assertEquals(Arrays.asList("Castle"), titles(fragment.recyclerView));
        assertEquals(View.VISIBLE, fragment.rootView.findViewById(R.id.chip_device_folder).getVisibility());
        assertEquals("robolectric robolectric", text(fragment.rootView, R.id.chip_device_folder));

        // Back returns to the device grid and hides the chip instead of finishing the activity.
        activity.onBackPressed();
        Screens.awaitLoaded(fragment);
        assertEquals("robolectric robolectric", text(Screens.rows(fragment.recyclerView).get(0), R.id.description));
        assertEquals(View.GONE, fragment.rootView.findViewById(R.id.chip_device_folder).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchNarrowsTheListAndCancelBringsItBack() throws Exception {
        BrowserFragment fragment = Screens.backupsTab();
        titles(fragment.recyclerView);

        fragment.rootView.findViewById(R.id.search_button).performClick();
        // The search matches regardless of case, so cAs finds Castle. Filtering is asynchronous,
        // hence the wait for a count of one; cancel brings back both rows.
        fragment.searchBox.setText("cAs");
        Screens.until(() -> fragment.adapter.getItemCount() == 1);
        assertEquals(Arrays.asList("Castle"), titles(fragment.recyclerView));

        fragment.rootView.findViewById(R.id.search_cancel_button).performClick();
        assertEquals(Arrays.asList("Castle", "Farm"), titles(fragment.recyclerView));
    }

    @Test
    public void addPutsTheWorldInTheBackupSetAndPushesIt() throws Exception {
        BrowserFragment fragment = Screens.backupsTab();
        titles(fragment.recyclerView);

        // With nothing backed up yet, adding Farm sets its status to 1 and enqueues a push tagged
        // with the id of Farm's node, which the test looks up by localName among the adapter's
        // nodes.
        row(fragment, "Farm").findViewById(R.id.add_to_backup_button).performClick();

        assertEquals(1, TestHost.item("BBBBBBB=").status);
        // the world's own push, tagged with its node
        String farm = null;
        for (Object node : fragment.adapter.nodes) {
            if (((FileNode) node).localName.equals("BBBBBBB=")) {
                farm = ((FileNode) node).id;
            }
        }
        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(farm).get(0).getState());
        assertTrue(Screens.remoteWorlds().contains("BBBBBBB="));
    }

    @Test
    public void addPastThePlansLimitOffersRewardOrBuyAndTheRewardAddsIt() throws Exception {
        // With Castle already in the backup set, adding Farm opens the reward-or-buy offer instead
        // and leaves Farm's status at 0.
        Screens.backUp("AAAAAAA=");
        BrowserFragment fragment = Screens.backupsTab();
        MCPEMainActivity activity = (MCPEMainActivity) fragment.getActivity();
        titles(fragment.recyclerView);

        row(fragment, "Farm").findViewById(R.id.add_to_backup_button).performClick();

        RewardOrBuyDialogFragment offer = Screens.child(fragment, "reward_buy_menu");
        assertNotNull(offer);
        assertEquals(0, TestHost.item("BBBBBBB=").status);
        assertNull(activity.rewardedAd); // the ad service had none to give
        // no ad is served, so the reward is given at once
        offer.getView().findViewById(R.id.reward_button).performClick();
        Screens.idle();
        assertEquals(1, TestHost.item("BBBBBBB=").status);
        assertEquals("Rewarded!", MainScreen.title((AlertDialog) ShadowDialog.getLatestDialog()));
        // the world's push is under way
        FileNode farm = ((FileNodeResult) RewardOrBuyDialogFragment.offer).node;
        List<WorkInfo> push = WorkManager.getInstance(activity).getWorkInfosByTag(farm.id).get();
        assertEquals(1, push.size());
        assertTrue(push.get(0).getTags().contains("immediate_backup_worker"));
    }

    @Test
    public void buyingInsteadOfTheRewardOpensTheUpgradeSheetAndAddsNothing() throws Exception {
        Screens.backUp("AAAAAAA=");
        BrowserFragment fragment = Screens.backupsTab();
        MCPEMainActivity activity = (MCPEMainActivity) fragment.getActivity();
        titles(fragment.recyclerView);

        row(fragment, "Farm").findViewById(R.id.add_to_backup_button).performClick();
        RewardOrBuyDialogFragment offer = Screens.child(fragment, "reward_buy_menu");
        // the sheet's walkers cross it for ever: from here on frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        offer.getView().findViewById(R.id.buy_button).performClick();
        Screens.idle();

        // Buying opens the upgrade sheet under the edit_menu tag in the activity's fragment
        // manager, and Farm stays out of the backup set at status 0.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("edit_menu") instanceof UpgradeDialogFragment);
        assertEquals(0, TestHost.item("BBBBBBB=").status);
    }

    @Test
    public void pullDownloadsAWorldThatIsOnlyInTheBackup() throws Exception {
        Screens.backUp("AAAAAAA=");
        // Deleting the local folder after a backup leaves the world only on the Drive, so its row
        // reads Restore available. The pull recreates the folder with its level name.
        File castle = new File(worlds, "AAAAAAA=");
        Screens.delete(castle);
        BrowserFragment fragment = Screens.backupsTab();
        titles(fragment.recyclerView);
        View row = row(fragment, "Castle");
        assertEquals("Restore available", text(row, R.id.backup_status_text));

        row.findViewById(R.id.pull_button).performClick();

        List<WorkInfo> pulls = TestHost.awaitWork("com.talmedex.android.backup.single_file_pull_tag");
        assertEquals(WorkInfo.State.SUCCEEDED, pulls.get(0).getState());
        assertEquals("Castle", Worlds.levelName(castle));
    }

    @Test
    public void removeOnARowOpensTheEditMenuOnItsConfirmPage() throws Exception {
        Screens.backUp("AAAAAAA=");
        Screens.delete(new File(worlds, "AAAAAAA="));
        BrowserFragment fragment = Screens.backupsTab();
        titles(fragment.recyclerView);

        // Remove on a row opens the edit menu directly at its confirm page, with the static
        // selectedNode set to that world.
        row(fragment, "Castle").findViewById(R.id.remove_from_backup_button).performClick();

        BottomEditMenuDialogFragment menu = Screens.child(fragment, "edit_menu");
        assertEquals(1, menu.flipper.getDisplayedChild());
        assertEquals("AAAAAAA=", BottomEditMenuDialogFragment.selectedNode.localName);
    }

    @Test
    public void aWorldAskedForByTheSnapshotNotificationOpensItsVersions() throws Exception {
        Screens.backUp("AAAAAAA=");
        // The node built by the scheduler goes into the intent extra that asks for a world's
        // snapshots. The activity then opens the edit menu with its versions dialog for that node
        // and clears requestedFile.
        FileNode castle = TestHost.scheduler().createFileNode(new File(worlds, "AAAAAAA="));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MCPEMainActivity.class)
                .putExtra("show_snapshots_for_file", castle);

        MCPEMainActivity activity = Screens.start("BackupFragment", intent);

        BrowserFragment fragment = (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("browser_fragment");
        Screens.awaitLoaded(fragment);
        BottomEditMenuDialogFragment menu = Screens.child(fragment, "edit_menu");
        assertNotNull(Screens.child(menu, "versions_menu"));
        assertEquals(castle.id, BottomEditMenuDialogFragment.selectedNode.id);
        assertNull(activity.requestedFile);
    }

    @Test
    public void swipeRefreshReloadsTheList() throws Exception {
        BrowserFragment fragment = Screens.backupsTab();
        titles(fragment.recyclerView);
        // A world added after the first load shows up only after a refresh. The listener is read
        // from SwipeRefreshLayout's private mListener field by reflection and called directly, and
        // loading ends the refreshing indicator.
        Worlds.create(worlds, "CCCCCCC=", "Mine", 2);

        SwipeRefreshLayout swipe = fragment.rootView.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Screens.awaitLoaded(fragment);

        assertEquals(Arrays.asList("Castle", "Farm", "Mine"), titles(fragment.recyclerView));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void pendingChangesArePushedOncePerStart() throws Exception {
        Screens.backUp("AAAAAAA=");
        // Renaming Castle after its backup leaves a change to push. Across the first load and one
        // refresh, only one work item tagged from_browser_fragment must be enqueued.
        Worlds.writeLevelDat(new File(worlds, "AAAAAAA="), NbtMap.builder().putString("LevelName", "Castle II").build());
        BrowserFragment fragment = Screens.backupsTab();
        titles(fragment.recyclerView);

        SwipeRefreshLayout swipe = fragment.rootView.findViewById(R.id.swipe_refresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Screens.awaitLoaded(fragment);

        assertEquals(1, TestHost.awaitWork("from_browser_fragment").size());
    }

    @Test
    public void aFailedLoadTellsOfTheMissingConnection() throws Exception {
        // Pointing the Drive at a port nothing listens on makes the load fail, so the empty view
        // shows the no-connection text.
        System.setProperty(DriveHelper.ROOT_URL_SETTING, "http://127.0.0.1:9/");
        BrowserFragment fragment = Screens.backupsTab();

        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals("No connection. Pull down to try again.", fragment.emptyView.getText().toString());
    }
}
