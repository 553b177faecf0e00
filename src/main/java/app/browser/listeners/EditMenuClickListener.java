/*
 * Routes taps in the bottom edit menu to a behaviour chosen by the action code given at
 * construction. Codes 0 and 2 switch the menu's flipper to child 1 or 3. Code 3 asks for
 * confirmation before deleting the selected node's local copy through an
 * ActionDialogClickListener. Code 4 checks the entered name and enqueues a download that the
 * fragment observes. Codes 1, 5 and 6, and any other value, simply dismiss the sheet.
 */
package app.browser.listeners;

import android.content.DialogInterface;
import android.view.View;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;
import java.util.UUID;

public final class EditMenuClickListener implements View.OnClickListener {

    public final BottomEditMenuDialogFragment dialog;
    public final int action;

    /**
     * The switch has only a default branch, so every action code stores the dialog in the same
     * way.
     */
    public EditMenuClickListener(BottomEditMenuDialogFragment dialog, int action) {
        this.action = action;
        switch (action) {
            default:
                this.dialog = dialog;
        }
    }

    @Override
    public void onClick(View v) {
        BottomEditMenuDialogFragment fragment;

        switch (action) {
            case 0:
                dialog.flipper.setDisplayedChild(1);
                return;
            case 1:
                BottomSheetDialogFragment sheet1 = dialog;
                FileNode node1 = BottomEditMenuDialogFragment.selectedNode;
                sheet1.dismiss();
                return;
            case 2:
                dialog.flipper.setDisplayedChild(3);
                return;
            case 3:
                fragment = dialog;
                FileNode node = BottomEditMenuDialogFragment.selectedNode;
                Objects.requireNonNull(fragment);
                // The config is read from the static selectedNode, and a node without one shows no
                // dialog. ActionDialogClickListener reads selectedNode again for the file name
                // when Delete is pressed, so the selection at that moment decides the file.
                BackupConfig config = BottomEditMenuDialogFragment.selectedNode.getBackupConfig();
                if (config != null) {
                    MCPEMainActivity activity = fragment.getMcpeActivity();
                    if (activity != null) {
                        String title = "Delete";
                        String message = "Delete " + BottomEditMenuDialogFragment.selectedNode.localName + " from your device?";
                        String actionLabel = "Delete";
                        DialogInterface.OnClickListener listener = new ActionDialogClickListener(fragment, config);
                        activity.showDialog(title, message, actionLabel, 0, true, listener);
                    }
                }
                return;
            case 4:
                fragment = dialog;
                // The check trims the text, so "   " is rejected, but the download below gets the
                // untrimmed text, so " World " is passed with its spaces.
                if (fragment.newWorldNameEdit.getText().toString().trim().equals("")) {
                    Snackbar.make(fragment.rootView, "You must provide a name", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Without a currentFileNode the tap does nothing, even when the name is valid.
                FileNode fileNode = fragment.currentFileNode;
                if (fileNode != null) {
                    String pullAsName = fragment.newWorldNameEdit.getText().toString();
                    BCFilesystem filesystem = fragment.getFilesystem();
                    BottomEditMenuDialogFragment.Operation op = BottomEditMenuDialogFragment.Operation.PULL;
                    UUID workId = filesystem.enqueueDownload(fileNode, pullAsName);
                    // The work id returned by enqueueDownload is passed to observeOperation under
                    // the PULL operation, so the fragment can follow that job.
                    fragment.observeOperation(workId, op);
                }
                return;
            case 5:
                BottomSheetDialogFragment sheet4 = dialog;
                FileNode node4 = BottomEditMenuDialogFragment.selectedNode;
                sheet4.dismiss();
                return;
            case 6:
                BottomSheetDialogFragment sheet = dialog;
                FileNode node5 = BottomEditMenuDialogFragment.selectedNode;
                sheet.dismiss();
                return;
            default:
                BottomSheetDialogFragment sheet3 = dialog;
                FileNode node3 = BottomEditMenuDialogFragment.selectedNode;
                sheet3.dismiss();
        }
    }
}
