/*
 * One click listener handles three buttons, chosen by an action code set in the constructor.
 * Action 0 copies a share link to the clipboard. Action 1 builds a list of the selected backup
 * files and asks for confirmation to copy them to the other storage flavor. Action 2 checks
 * connectivity and shows a snackbar when offline. The owner, context and data fields hold
 * different types for each action, and onClick casts them back, so each constructor must stay
 * paired with its case.
 */
package app.browser.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.database.SharedItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.revision.CopyFileItem;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ui.HelperActivityBase;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShareCopyClickListener implements View.OnClickListener {
	public final Object owner;
	/**
	 * Holds a Context only for action 0; action 1 stores a Flavor here and action 2 an arbitrary
	 * Object.
	 */
	public final Object context;
	public final Object data;
	public final int action;

	public ShareCopyClickListener(BottomEditMenuDialogFragment fragment,
								  Context context,
			                      SharedItem sharedItem) {
		this.action = 0;
		this.owner = fragment;
		this.context = context;
		this.data = sharedItem;
	}

	public ShareCopyClickListener(StorageFragment storageFragment,
			                      BCFilesystem.Flavor flavor,
			                      StorageBrowser browser) {
		this.action = 1;
		this.owner = storageFragment;
		this.context = flavor;
		this.data = browser;
	}

	/**
	 * Action 2 is a provider button of FirebaseUI's sign-in method picker, which is not in this
	 * build (sign-in is a stand-in), nor is the provider's sign-in handler; nothing constructs it.
	 */
	public ShareCopyClickListener(HelperActivityBase authMethodPicker,
	                              Object idpConfig,
	                              AuthUI.IdpConfig listItem) {
		this.action = 2;
		this.owner = authMethodPicker;
		this.context = idpConfig;
		this.data = listItem;
	}

	@Override
	public void onClick(View view) {
		// Online flag for case 2, starting at 0 for offline and set to 1 when a network is
		// connected or connecting.
		int i = 0;
		switch (action) {
			case 0:
				// Get input parameters
				BottomEditMenuDialogFragment fragment = (BottomEditMenuDialogFragment) owner;
				Context context = (Context) this.context;
				SharedItem sharedItem = (SharedItem) this.data;

				// Copy link to clipboard
				String link = sharedItem.link;
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
						Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData.newPlainText("BackupChest share link", link);
				// setPrimaryClip replaces whatever was on the clipboard before.
				clipboard.setPrimaryClip(clipData);

				// The snackbar is anchored on the menu's copy button.
				Snackbar.make(context, fragment.copyToClipButton,
						"URL added to the clipboard", Snackbar.LENGTH_LONG).show();
				break;
			case 1:
				StorageFragment fragment2 = (StorageFragment) owner;
				BCFilesystem.Flavor sourceFlavor = (BCFilesystem.Flavor) this.context;
				StorageBrowser sourceBrowser = (StorageBrowser) data;
				// The selection is read before the activity check; with no activity the click
				// returns without a dialog.
				List<FileNode> fileNodes = sourceBrowser.getSelection();
				FragmentActivity activity = fragment2.getActivity();
				if (activity == null) {
					return;
				}
				StorageBrowser storageBrowser = fragment2.getBrowser(sourceFlavor);
				BackupContext sourceBackupContext = storageBrowser.getBackupContext();
				// The destination is the other flavor, compared by reference: mcpe copies to
				// mcpe30, and any other flavor copies to mcpe.
				BCFilesystem.Flavor destinationFlavor = (sourceFlavor == BCFilesystem.Flavors.mcpe)
						?BCFilesystem.Flavors.mcpe30 : BCFilesystem.Flavors.mcpe;
				StorageBrowser destinationBrowser = fragment2.getBrowser(destinationFlavor);
				BackupContext destinationBackupContext = destinationBrowser.getBackupContext();

				// Each selected node becomes an absolute path under the source's local backup
				// folder, joined with its localName; an empty selection gives an empty list and a
				// dialog asking to copy 0 items.
				ArrayList<CopyFileItem> filesToCopy = new ArrayList<>(fileNodes.size());
				for (FileNode node : fileNodes) {
					File file = new File(sourceBackupContext.config.getLocalBackupFolder(),
							node.localName);
					CopyFileItem copyFileItem = new CopyFileItem(file.getAbsolutePath(), null);
					filesToCopy.add(copyFileItem);
				}

				StorageLocation sourceStorage = storageBrowser.getBackupContext().getStorage();
				StorageLocation destinationStorage = destinationBackupContext.getStorage();
				String destinationLocalPath = destinationBackupContext.config
						.getLocalBackupFolder()
						.getAbsolutePath();

				// Every occurrence of the package name in the destination path becomes "..."; with
				// 3 nodes selected the message reads "Copy 3 item(s) to " plus the shortened path,
				// "/", the destination browser's subfolder, and "?".
				String dialogMessage = "Copy " + fileNodes.size() + " item(s) to " +
						destinationFlavor.path.replace("com.mojang.minecraftpe",
								"...") + "/" + destinationBrowser.getSubFolderPath() + "?";
				String dialogTitle = "Copy " + fileNodes.size() + " item(s)";

				MCPEMainActivity mCPEMainActivity2 = (MCPEMainActivity) activity;
				// No files are copied here: the list, both storages, the destination folder and
				// both flavors go to the CopyFilesClickListener attached to the dialog.
				mCPEMainActivity2.showDialog("Confirm", dialogMessage, dialogTitle,
						R.drawable.folder_icon_colored, true, new CopyFilesClickListener(
								fragment2, filesToCopy, sourceStorage,
								destinationLocalPath, destinationStorage,
								sourceFlavor, destinationFlavor,
								mCPEMainActivity2));
				break;
			case 2:
				HelperActivityBase authMethodPickerActivity = (HelperActivityBase) owner;
				Object idpConfig = this.context;
				AuthUI.IdpConfig listItem = (AuthUI.IdpConfig) data;
				// The manager comes from the application context; getActiveNetworkInfo returns
				// null when there is no default network, hence the checks on both.
				ConnectivityManager manager = (ConnectivityManager)
						authMethodPickerActivity.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (manager != null && manager.getActiveNetworkInfo() != null &&
						manager.getActiveNetworkInfo().isConnectedOrConnecting()) {
					i = 1;
				}
				if (i != 0) {
					// Online, the handler started the provider's sign-in. Returning skips the
					// offline snackbar below.
					return;
				}
				// A duration of -1 is Snackbar.LENGTH_SHORT.
				Snackbar.make(authMethodPickerActivity.findViewById(android.R.id.content),
						authMethodPickerActivity.getString(
								R.string.fui_no_internet), -1).show();
				break;
		}
	}
}
