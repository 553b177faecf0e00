/*
 * Carries out the action confirmed in a dialog. The constructor used picks one of three jobs:
 * deleting a local backup file, resetting a world's tick and time metadata, or switching the
 * active storage flavor. Each constructor fixes type, stores a host object in target and the job's
 * input in payload, and onClick casts both back according to type. The clicked button index is
 * never read, so whichever button this listener is attached to runs the job.
 */
package app.browser.listeners;

import android.content.DialogInterface;
import android.os.Build;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import app.callbacks.CallbackDispatcher;
import editor.MetadataWriter;
import app.storage.StorageAccess;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick: 0 deletes a backup file, 1 resets the tick, 2 switches the
     * flavor. The constructors set no other value, and any other value would make a click do
     * nothing.
     */
    public final int type;
    public final Object payload;
    public final Object target;

    public ActionDialogClickListener(BottomEditMenuDialogFragment fragment, BackupConfig config) {
        this.type = 0;
        this.target = fragment;
        this.payload = config;
    }

    public ActionDialogClickListener(BottomEditMenuDialogFragment fragment, FileNode file) {
        this.type = 1;
        this.target = fragment;
        this.payload = file;
    }

    public ActionDialogClickListener(MCPEMainActivity activity, BCFilesystem.Flavor flavor) {
        this.type = 2;
        this.target = activity;
        this.payload = flavor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (type) {
            case 0:
                BottomEditMenuDialogFragment fragment = (BottomEditMenuDialogFragment) target;
                FileNode node = BottomEditMenuDialogFragment.selectedNode;
                // Throws a NullPointerException before any file is touched if the listener was
                // built with a null fragment.
                Objects.requireNonNull(fragment);
                BackupConfig config = (BackupConfig) payload;
                File backupFolder = config.getLocalBackupFolder();
                // The file name comes from the static selectedNode, not from the payload, so the
                // node selected in the edit menu at click time decides which file in the config's
                // local backup folder is deleted.
                File targetFile = new File(backupFolder, BottomEditMenuDialogFragment.selectedNode.localName);
                StorageLocation storage = config.getStorage();
                storage.delete(targetFile);
                // dismissAllowingStateLoss lets the sheet close even after its state was saved, a
                // point at which a plain dismiss would throw.
                fragment.dismissAllowingStateLoss();
                break;
            case 1:
                BottomEditMenuDialogFragment fragment1 = (BottomEditMenuDialogFragment) target;
                FileNode node1 = BottomEditMenuDialogFragment.selectedNode;
                Objects.requireNonNull(fragment1);
                FileNode file = (FileNode) payload;
                // Each lookup below (node, its config, its local folder) is checked for null, and
                // a missing one ends the click silently with no message.
                if (file != null) {
                    BackupConfig config1 = file.getBackupConfig();
                    if (config1 != null) {
                        File backupFolder1 = config1.getLocalBackupFolder();
                        if (backupFolder1 != null) {
                            File targetFile1 = new File(backupFolder1, file.localName);
                            try {
                                // Both keys are written through one MetadataWriter on the
                                // scheduler's storage, keyed by the world file's absolute path. An
                                // IOException from either write skips the success message and
                                // shows the failure snackbar instead.
                                MetadataWriter writer = new MetadataWriter(fragment1.getFilesystem().backupScheduler.getBackupContext().getStorage());
                                String absolutePath = targetFile1.getAbsolutePath();
                                // Replace properties
                                writer.putLong(absolutePath, "currentTick", 0L, true);
                                writer.putLong(absolutePath, "Time", 0L, true);
                                Snackbar.make(fragment1.resetTickButton, "Current tick was reset", Snackbar.LENGTH_LONG).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Snackbar.make(fragment1.resetTickButton, "Could not reset time/tick reset", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 2:
                MCPEMainActivity activity = (MCPEMainActivity) target;
                BCFilesystem.Flavor flavor = (BCFilesystem.Flavor) payload;
                // On API level 30 and above, access to the flavor's path is checked first. Without
                // access, the permission dialog is shown and receives a CallbackDispatcher holding
                // the activity and flavor, and no switch happens here. Below 30 the switch is
                // immediate.
                if (Build.VERSION.SDK_INT >= 30) {
                    StorageAccess fileAccess = new StorageAccess(activity.getApplicationContext(), flavor.path);
                    if (!fileAccess.hasAccess()) {
                        activity.showSafPermissionDialog(fileAccess, new CallbackDispatcher(activity, flavor));
                    } else {
                        activity.switchFlavor(flavor);
                    }
                } else {
                    activity.switchFlavor(flavor);
                }
                break;
        }
    }
}
