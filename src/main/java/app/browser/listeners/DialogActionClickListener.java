/*
 * One click listener serves many unrelated buttons. Each constructor stores an owner, a target and
 * a fixed action code, and onClick switches on that code to cast owner and target back to the
 * types that constructor took. The pairing between constructor and case is all that keeps those
 * casts valid, so a new constructor needs an unused code and a matching case. The handled actions
 * enqueue or cancel backup work through WorkManager, share an item, forward row clicks in the
 * browser lists, clear a storage selection, pick a flavor on the preparation screen, cancel
 * periodic work, route a shared path to the browser, and confirm a storage switch.
 */
package app.browser.listeners;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkManager;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.BackupCallback;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.database.SharedItem;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.sharing.ShareLinks;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.BrowserViewHolder;
import com.talmedex.android.ui.browser.FileViewHolder;
import com.talmedex.android.ui.browser.FolderViewHolder;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.firebase.ui.auth.ui.HelperActivityBase;

import app.storage.dialog.StorageSwitchDialog;
import app.backup.ui.BackupFragment;
import app.share.dialog.ShareInstallDialog;
import app.signin.PreparationFragment;
import ui.ViewUtils;

import java.util.UUID;

public final class DialogActionClickListener implements View.OnClickListener {
	/**
	 * Object whose runtime type is fixed by the constructor that set action; for action 7 it is
	 * the work id, not a UI object.
	 */
	public final Object owner;
	public final Object target;
	/**
	 * Code from 0 to 13, one per constructor; if a case were paired with the wrong constructor,
	 * onClick would throw ClassCastException on its casts.
	 */
	public final int action;

	/**
	 * Action 1 cancels the WorkManager request with this id and then dismisses the menu.
	 */
	public DialogActionClickListener(BottomEditMenuDialogFragment fragment,
								     UUID target) {
		this.action = 1;
		this.owner = fragment;
		this.target = target;
	}

	/**
	 * Action 0 enqueues a backup on the filesystem's scheduler and then dismisses the menu.
	 */
	public DialogActionClickListener(BottomEditMenuDialogFragment fragment,
								     BCFilesystem target) {
		this.action = 0;
		this.owner = fragment;
		this.target = target;
	}

	/**
	 * Action 7 stores its arguments the other way round: the work id goes in owner and the
	 * filesystem in target, and case 7 casts them in that order.
	 */
	public DialogActionClickListener(BCFilesystem target, UUID workId) {
		this.action = 7;
		this.target = target;
		this.owner = workId;
	}

	/**
	 * Action 3 asks the filesystem's scheduler for its state and reports back to the browser
	 * fragment; a null filesystem is allowed.
	 */
	public DialogActionClickListener(BrowserFragment fragment,
	                                 BCFilesystem target) {
		this.action = 3;
		this.owner = fragment;
		this.target = target;
	}

	/**
	 * Actions 13 and 12 belong to FirebaseUI's sign-in screens (its welcome-back activity and an
	 * email fragment), which are not in this build (sign-in is a stand-in); nothing constructs
	 * them, and their clicks do nothing.
	 */
	public DialogActionClickListener(HelperActivityBase fragment,
	                                 String target) {
		this.action = 13;
		this.owner = fragment;
		this.target = target;
	}

	public DialogActionClickListener(Fragment fragment,
	                                 String target) {
		this.action = 12;
		this.owner = fragment;
		this.target = target;
	}

	/**
	 * Action 8 saves the chosen flavor and mirrors the choice in the preparation screen's option
	 * rows.
	 */
	public DialogActionClickListener(PreparationFragment fragment,
	                                 BCFilesystem.Flavor target) {
		this.action = 8;
		this.owner = fragment;
		this.target = target;
	}

	public DialogActionClickListener(BackupFragment fragment,
	                                 BackupScheduler target) {
		this.action = 9;
		this.owner = fragment;
		this.target = target;
	}

	public DialogActionClickListener(ShareInstallDialog fragment,
			                         String target) {
		this.action = 10;
		this.owner = fragment;
		this.target = target;
	}

	/**
	 * Action 11 compares the dialog's checked flavor with this target, the flavor in use when the
	 * dialog was built.
	 */
	public DialogActionClickListener(StorageSwitchDialog constants,
	                                 BCFilesystem.Flavor target) {
		this.action = 11;
		this.owner = constants;
		this.target = target;
	}

	public DialogActionClickListener(FragmentActivity fragment,
									 SharedItem target) {
		this.action = 2;
		this.owner = fragment;
		this.target = target;
	}

	/**
	 * Action 5 captures the node when the listener is built, while case 4 reads the node from its
	 * holder at click time.
	 */
	public DialogActionClickListener(FileViewHolder fileViewHolder, VNode item) {
		this.action = 5;
		this.owner = fileViewHolder;
		this.target = item;
	}

	public DialogActionClickListener(FolderViewHolder folderViewHolder,
			                         BrowserViewHolder.ItemClickListener itemClickListener) {
		this.action = 4;
		this.owner = folderViewHolder;
		this.target = itemClickListener;
	}

	public DialogActionClickListener(LinearLayout linearLayout,
			                         StorageBrowser storageBrowser) {
		this.action = 6;
		this.owner = linearLayout;
		this.target = storageBrowser;
	}

	@Override
	public void onClick(View view) {
		switch (this.action) {
			case 0:
				BottomEditMenuDialogFragment editMenuDialogFragment = (BottomEditMenuDialogFragment) this.owner;
				BCFilesystem filesystem = (BCFilesystem) this.target;
				filesystem.backupManager.enqueueBackup(4, 0L, "from_edit_menu_fragment");
				// dismissAllowingStateLoss does not throw if the fragment's state has already been
				// saved, so this dismissal can still run late.
				editMenuDialogFragment.dismissAllowingStateLoss();
				break;
			case 1:
				BottomEditMenuDialogFragment editMenuDialogFragment2 = (BottomEditMenuDialogFragment) this.owner;
				// The WorkManager instance comes from the scheduler's context, and only the single
				// request with this id is cancelled.
				WorkManager.getInstance(editMenuDialogFragment2.getFilesystem().backupManager.context).cancelWorkById((UUID) this.target);
				editMenuDialogFragment2.dismiss();
				break;
			case 2:
				ShareLinks.shareItem((FragmentActivity) this.owner, (SharedItem) this.target);
				break;
			case 3:
				BrowserFragment browserFragment = (BrowserFragment) this.owner;
				BCFilesystem browserFilesystem = (BCFilesystem) this.target;
				// With no filesystem the click does nothing at all.
				if (browserFilesystem != null) {
					BackupScheduler scheduler = browserFilesystem.backupManager;
					BrowserBackupCallback callback = new BrowserBackupCallback(browserFragment);
					// The BackupCallback wraps both the scheduler and a callback holding the
					// fragment, which lets the state check report back to this browser.
					scheduler.checkState(new BackupCallback(scheduler, callback), false);
				}
				break;
			case 4:
				FolderViewHolder folderViewHolder = (FolderViewHolder) this.owner;
				((BrowserViewHolder.ItemClickListener) this.target).onItemClick(view, folderViewHolder.node, folderViewHolder.getAdapterPosition());
				break;
			case 5:
				FileViewHolder fileViewHolder = (FileViewHolder) this.owner;
				// The holder's own listener field is used here, whereas case 4 calls the listener
				// it was given.
				fileViewHolder.listener.onItemClick(view, (VNode) this.target, fileViewHolder.getAdapterPosition());
				break;
			case 6:
				((LinearLayout) this.owner).setVisibility(View.GONE);
				((StorageBrowser) this.target).clearSelection();
				break;
			case 7:
				WorkManager.getInstance(((BCFilesystem) this.target).backupManager.context).cancelWorkById((UUID) this.owner);
				break;
			case 8:
				PreparationFragment preparationFragment = (PreparationFragment) this.owner;
				// The flavor is saved before any view changes, so the stored choice does not
				// depend on the layout lookups below.
				preparationFragment.saveFlavor((BCFilesystem.Flavor) this.target);
				String key = ((BCFilesystem.Flavor) this.target).key;
				ViewGroup viewGroup = preparationFragment.rootView.findViewById(R.id.flavor_buttons_container);
				// Every option row is cleared first; setting the tagged row afterwards leaves
				// exactly one row checked and highlighted.
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					View childAt = viewGroup.getChildAt(i);
					((RadioButton) childAt.findViewById(R.id.option_radio)).setChecked(false);
					preparationFragment.updateSelection(childAt.findViewById(R.id.selection_indicator), false);
				}
				// findViewWithTag matches the key by equals across the container and its
				// descendants; a row tagged with the flavor's key must exist, or the next line has
				// nothing to check.
				View findViewWithTag = viewGroup.findViewWithTag(key);
				((RadioButton) findViewWithTag.findViewById(R.id.option_radio)).setChecked(true);
				preparationFragment.updateSelection(findViewWithTag.findViewById(R.id.selection_indicator), true);
				// The select button is enabled here, once a flavor has been picked.
				ViewUtils.enable(preparationFragment.rootView.findViewById(R.id.mcpe_select_button));
				break;
			case 9:
				BackupFragment backupFragment = (BackupFragment) this.owner;
				// Every request with this tag is cancelled, not a single id; reloading the status
				// afterwards makes the screen show the cancellation.
				WorkManager.getInstance(((BackupScheduler) this.target).context).cancelAllWorkByTag("com.talmedex.android.backup.periodic_non_backup_worker");
				backupFragment.loadBackupStatus();
				break;
			case 10:
				ShareInstallDialog shareInstallDialog = (ShareInstallDialog) this.owner;
				Activity dialogActivity = shareInstallDialog.getActivity();
				// Only a live, non-finishing activity gets the request and the snackbar, and it is
				// cast to MCPEMainActivity; the dismissal below runs either way.
				if (dialogActivity != null && !dialogActivity.isDestroyed() && !dialogActivity.isFinishing()) {
					MCPEMainActivity mainActivity = (MCPEMainActivity) dialogActivity;
					BrowserFragment.PathHolder shareRequest = new BrowserFragment.PathHolder((String) this.target);
					// Only hand the request to a browser fragment that is currently shown
					Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag("browser_fragment");
					BrowserFragment openBrowser;
					// The browser fragment must be attached, not being removed, and resumed;
					// otherwise the path is dropped, though the snackbar is still shown.
					if (fragment != null && !fragment.isDetached() && !fragment.isRemoving() && fragment.isResumed()) {
						openBrowser = (BrowserFragment) fragment;
					} else {
						openBrowser = null;
					}
					if (openBrowser != null) {
						openBrowser.setTarget(shareRequest);
					}
					mainActivity.showSnackbar(mainActivity.getText(R.string.warning_close_minecraft_shorter_message));
				}
				// Reached even when the activity is gone, so the dialog never stays open.
				shareInstallDialog.dismissAllowingStateLoss();
				break;
			case 11:
				StorageSwitchDialog constants = (StorageSwitchDialog) this.owner;
				// The checked button's tag holds its flavor; a radio button must be checked for
				// the lookup to find a view.
				BCFilesystem.Flavor flavor = (BCFilesystem.Flavor) constants.rootView.findViewById(constants.radioGroup.getCheckedRadioButtonId()).getTag(R.id.flavor_radio_button_tag);
				// Only a flavor different from the current one leads to the confirmation dialog,
				// and the switch itself is left to ActionDialogClickListener, which gets the
				// activity and the new flavor.
				if (!flavor.equals((BCFilesystem.Flavor) this.target)) {
					Activity lifecycleActivity = constants.getActivity();
					if (lifecycleActivity instanceof MCPEMainActivity) {
						MCPEMainActivity mCPEMainActivity = (MCPEMainActivity) lifecycleActivity;
						mCPEMainActivity.showDialog("Confirm Path Change", "You are about to change the backup path.  The previous location won't be backed up anymore. Old Backups won't be removed. You can switch back at any time ", "Change", 0, true, new ActionDialogClickListener(mCPEMainActivity, flavor));
					}
				}
				// The dialog is dismissed whether or not a change was requested.
				constants.dismiss();
				break;
			// 12 handed the text to the FirebaseUI email screen's handler, and 13 (the default)
			// restarted the provider's sign-in from its welcome-back screen.
			case 12:
				break;
			default:
				break;
		}
	}
}
