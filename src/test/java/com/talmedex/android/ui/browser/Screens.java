package com.talmedex.android.ui.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.tasks.LocalFilesTask;
import com.talmedex.android.backup.tasks.Scope;
import com.talmedex.android.filesystem.BCFilesystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The browser screens' tests start here: the game installed with the flavor chosen at setup and
 * its folder granted, a signed-in account, the local Drive server, WorkManager, and the main
 * activity, which reopens the tab last used; worlds are backed up through the engine's own push.
 */
final class Screens {

    private Screens() {
    }

    /** The device after setup (see TestHost.device); returns the worlds folder. */
    static File device() throws IOException {
        return TestHost.device("1.20.1");
    }

    /** The worlds are added to the backup set and pushed by the backup worker. */
    static void backUp(String... folders) throws Exception {
        BackupContext context = TestHost.scheduler().getBackupContext();
        new LocalFilesTask(context, null).call();
        for (String folder : folders) {
            BackupItem item = TestHost.item(folder);
            item.status = 1;
            context.getSettings().save(item);
        }
        TestHost.scheduler().enqueueBackup(4, 0L, "test_push");
        TestHost.awaitWork("test_push");
    }

    /** The worlds of which this device keeps backups on the Drive server, listed by the engine. */
    static Set<String> remoteWorlds() throws Exception {
        Set<String> names = new HashSet<>();
        for (FileNode node : TestHost.scheduler().performBackup(Scope.allDevicesScope, false).remoteDirList.getManagedFileList()) {
            names.add(node.localName);
        }
        return names;
    }

    static void delete(File file) throws IOException {
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** The main activity started as the user opens the app; it reopens the tab last used. */
    static MCPEMainActivity start(String lastTab) {
        return start(lastTab, null);
    }

    static MCPEMainActivity start(String lastTab, Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_opened_fragment", lastTab).commit();
        MCPEMainActivity activity = Robolectric.buildActivity(MCPEMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The Backups tab once its list has loaded. */
    static BrowserFragment backupsTab() {
        BrowserFragment fragment = (BrowserFragment) start("BrowserFragment").getSupportFragmentManager()
                .findFragmentByTag("browser_fragment");
        awaitLoaded(fragment);
        return fragment;
    }

    /** The Storage tab once both folders are listed. */
    static StorageFragment storageTab() {
        StorageFragment fragment = (StorageFragment) start("StorageFragment").getSupportFragmentManager()
                .findFragmentByTag("storage_fragment");
        until(() -> fragment.getBrowser(BCFilesystem.Flavors.mcpe).progressView.getVisibility() != View.VISIBLE);
        return fragment;
    }

    static void awaitLoaded(BrowserFragment fragment) {
        until(() -> fragment.rootView.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        rows(fragment.recyclerView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of the app's executors lands there). */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The list laid out as the screen shows it, one view per row. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the rows of the list show their loaded titles and returns them. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        until(() -> {
            titles.clear();
            for (View row : rows(list)) {
                String title = text(row, R.id.description);
                if (title.equals(list.getContext().getString(R.string.item_loading))) {
                    return false;
                }
                titles.add(title);
            }
            return true;
        });
        return titles;
    }

    static View row(BrowserFragment fragment, String title) {
        return row(fragment.recyclerView, title);
    }

    static View row(RecyclerView list, String title) {
        for (View row : rows(list)) {
            if (text(row, R.id.description).equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The dialog on top, answered with its positive button. */
    static void confirm() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T child(Fragment parent, String tag) {
        idle();
        return (T) parent.getChildFragmentManager().findFragmentByTag(tag);
    }
}
