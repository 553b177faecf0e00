/*
 * Covers installing a world that reached the app as a shared link. sharedWorld writes a zipped
 * world and its file metadata into a directory that TestHost.startDrive serves. The link launches
 * the main activity, which opens ShareInstallDialog over the browser fragment. The dialog shows
 * the file's name and the sharer from the link. Its install button runs the
 * retrieve_shared_file_worker work, whose output names the installed folder under the existing
 * worlds folder. A second test checks that a link to an absent file lands in the error state, and
 * that retry goes back through loading to the same error.
 */
package com.talmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.TestHost;
import com.talmedex.android.backup.Worlds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.share.dialog.ShareInstallDialog;

/** A shared link opens the install dialog, which installs the world into the worlds folder. */
@RunWith(RobolectricTestRunner.class)
public class ShareInstallTest {

    /** A world "Castle" that someone shared: a .mcworld zip in the Drive store, readable by anyone. */
    private static void sharedWorld(File store, String id) throws Exception {
        // The world is built in its own temp directory with the level name Castle, apart from the
        // device's worlds folder.
        File world = Worlds.create(Files.createTempDirectory("shared").toFile(), "castle", "Castle", 1);
        // Content goes to <id>.bin and metadata to <id>.json, both keyed by the id the link
        // carries.
        File bin = new File(store, id + ".bin");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bin)); Stream<Path> files = Files.walk(world.toPath())) {
            // Only regular files are added, named relative to the world folder, so entries such as
            // level.dat sit at the zip's root.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(world.toPath().relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        // size is the zip's length in bytes written as a string, and the permission entry grants
        // the reader role to type anyone.
        String meta = "{\"kind\":\"drive#file\",\"id\":\"" + id + "\",\"name\":\"Castle.mcworld\",\"mimeType\":\"application/zip\","
                + "\"size\":\"" + bin.length() + "\",\"createdTime\":\"2024-01-01T00:00:00.000Z\","
                + "\"permissions\":[{\"id\":\"anyoneWithLink\",\"type\":\"anyone\",\"role\":\"reader\"}]}";
        Files.write(new File(store, id + ".json").toPath(), meta.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSharedLinkOpensTheInstallDialogAndInstallsTheWorld() throws Exception {
        File store = Files.createTempDirectory("drive").toFile();
        sharedWorld(store, "sharedcastle1");
        File worlds = MainScreen.prepare().getParentFile();
        // Starts the server on the filled store; 15L << 30 is 16,106,127,360, passed as its second
        // value.
        TestHost.startDrive(store, 15L << 30);

        // the app is opened with the link as the system opens it: the link's VIEW intent resolves to the
        // main activity, which is launched with it
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://talmedex.page.link/?link="
                + Uri.encode("https://talmedex.page.link/share?id=sharedcastle1&user=Ann")));
        // Resolving first proves the link's VIEW intent is routed to the main activity before it
        // is launched with it.
        ResolveInfo target = MainScreen.app().getPackageManager().resolveActivity(link, 0);
        assertEquals(MCPEMainActivity.class.getName(), target.activityInfo.name);
        // The activity receives the link as its launch intent; the dialog later shows the user
        // value Ann carried by the inner link.
        MCPEMainActivity activity = MainScreen.launch(link).get();
        MainScreen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("sharing_install_dialog") != null);

        ShareInstallDialog dialog = (ShareInstallDialog) activity.getSupportFragmentManager().findFragmentByTag("sharing_install_dialog");
        assertNotNull(dialog);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("browser_fragment"));
        // Waits for either the loaded name or the error, so a failed load fails on the error text
        // assertion instead of timing out.
        MainScreen.waitFor(() -> dialog.worldNameText.length() > 0 || dialog.errorContainer.getVisibility() == View.VISIBLE);
        assertEquals("", dialog.errorMessageText.getText().toString());
        assertEquals("Castle.mcworld", dialog.worldNameText.getText().toString());
        assertEquals("Ann", dialog.usernameText.getText().toString());

        dialog.installButton.performClick();
        MainScreen.waitFor(() -> dialog.doneContainer.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.doneContainer.getVisibility());
        List<WorkInfo> install = WorkManager.getInstance(activity).getWorkInfosByTag("retrieve_shared_file_worker").get();
        assertEquals(WorkInfo.State.SUCCEEDED, install.get(0).getState());

        // The output path is relative to the worlds folder; levelName reads the installed world
        // back as Castle.
        File installed = new File(worlds, install.get(0).getOutputData().getString("pulled_file_local_path"));
        assertEquals("Castle", Worlds.levelName(installed));
        // The world already on the device is still there, so the install added a folder next to
        // it.
        assertTrue(new File(worlds, "AbCdEf=").isDirectory());

        dialog.rootView.findViewById(R.id.close_success_button).performClick();
        MainScreen.idle();
        // Closing the success view removes the dialog fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sharing_install_dialog"));
    }

    @Test
    public void aLinkToAWorldNoLongerSharedShowsTheErrorAndRetries() throws Exception {
        MainScreen.prepare();
        MCPEMainActivity activity = MainScreen.start();

        // Calls the activity's entry point with the inner share URL directly; no store was filled
        // for id gone1 in this test.
        activity.showSharedUrlDialog("https://talmedex.page.link/share?id=gone1&user=Ann");
        MainScreen.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("sharing_install_dialog") != null);
        ShareInstallDialog dialog = (ShareInstallDialog) activity.getSupportFragmentManager().findFragmentByTag("sharing_install_dialog");
        MainScreen.waitFor(() -> dialog.errorContainer.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.sharing_download_error_retrieving_msg), dialog.errorMessageText.getText().toString());
        dialog.retryButton.performClick();
        // Retry switches to the loading view at once, so these checks need no idle before them.
        assertEquals(View.GONE, dialog.errorContainer.getVisibility());
        assertEquals(View.VISIBLE, dialog.loadingContainer.getVisibility());
        MainScreen.waitFor(() -> dialog.errorContainer.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.errorContainer.getVisibility());
    }
}
