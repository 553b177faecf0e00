/*
 * Handles a menu-item click for the main activity, and the fixed mode decides the action. Mode 0
 * opens the edit menu. Mode 1 asks for confirmation before disconnecting. Mode 2 shows the storage
 * switch dialog. Modes 3 and 4 open an email dialog. Every other mode opens a share chooser. The
 * boolean returned follows the menu listener contract: true marks the click as consumed, while
 * modes 1 and 2 return false.
 */
package app.dispatch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.feedback.EmailDialogFragment;
import app.storage.dialog.StorageSwitchDialog;
import dialog.DialogHelper;

import com.talmedex.android.MCPEMainActivity;

/**
 * Unified callback dispatcher implementing {@code MenuItem.OnMenuItemClickListener}.
 *
 * <p>The {@code mode} field identifies the menu item and the {@code activity}
 * field provides the context. Different modes handle:
 * <ul>
 *   <li>Mode 0 — shows the edit menu</li>
 *   <li>Mode 1 — disconnect Google account : confirmation dialog</li>
 *   <li>Mode 2 — storage location switch</li>
 *   <li>Mode 3 — send feedback email</li>
 *   <li>Mode 4 — found issue email</li>
 *   <li>Any other mode — share app with friends</li>
 * </ul>
 */
public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

    /**
     * Any value other than 0 to 4, including negative ones, falls through to the share branch.
     */
    public final int mode;
    public final MCPEMainActivity activity;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (mode) {
            case 0 -> {
                activity.showEditMenu();
                return true;
            }
            case 1 -> {
                // The confirm button is wired to MenuDialogClickListener mode 1, so the actual
                // database clearing, sign-out and restart happen only after the user confirms.
                activity.showDialog("Disconnect", "Are you sure you want to disconnect "
                                                   + "your Google account? "
                                                   + "If you need accessing your backups again, "
                                                   + "please reconnect.",
                        "Disconnect", android.R.drawable.ic_dialog_alert, true,
                        new MenuDialogClickListener(activity, 1));
                return false;
            }
            case 2 -> {
                // The fragment tag matches the one MenuDialogClickListener mode 0 uses when it
                // shows this same dialog.
                StorageSwitchDialog storageSwitchDialog = new StorageSwitchDialog();
                DialogHelper.showFragment(activity, activity.getSupportFragmentManager(),
                        storageSwitchDialog, "storage_swicth_dialog");
                return false;
            }
            case 3 -> {
                // A previously shown dialog that is still visible is dismissed before the new one
                // replaces it in pendingSetting. This keeps pendingSetting pointing at the email
                // dialog most recently opened.
                if (activity.pendingSetting != null && activity.pendingSetting.isVisible()) {
                    activity.pendingSetting.dismiss();
                }
                // This branch and mode 4 differ only in the messageType argument.
                Bundle args = new Bundle();
                args.putString("messageType", "Contact");
                args.putString("mailTo", "support@mail.example");
                EmailDialogFragment dialog = new EmailDialogFragment();
                dialog.setArguments(args);
                activity.pendingSetting = dialog;
                dialog.show(activity.getSupportFragmentManager(), "send_mail_menu");
                return true;
            }
            case 4 -> {
                if (activity.pendingSetting != null && activity.pendingSetting.isVisible()) {
                    activity.pendingSetting.dismiss();
                }
                Bundle args = new Bundle();
                args.putString("messageType", "Found issue");
                args.putString("mailTo", "support@mail.example");
                EmailDialogFragment dialog = new EmailDialogFragment();
                dialog.setArguments(args);
                activity.pendingSetting = dialog;
                dialog.show(activity.getSupportFragmentManager(), "send_mail_menu");
                return true;
            }
            default -> {
                // Nothing starts on a destroyed or finishing activity, but the branch still
                // returns true.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND);
                    // Both the androidx and the support-library key names are set, so either
                    // spelling of the calling-package extra is present.
                    shareIntent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE",
                            activity.getPackageName());
                    shareIntent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE",
                            activity.getPackageName());
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    // Walk the wrapped contexts to find the hosting activity
                    Activity baseActivity = null;
                    // When activity is itself an Activity, the first pass stops there. Otherwise
                    // the loop unwraps base contexts until it reaches a context that is not a
                    // ContextWrapper, leaving baseActivity null and skipping the calling-activity
                    // extras.
                    for (Context context = activity;
                            context instanceof ContextWrapper;
                            context = ((ContextWrapper) context).getBaseContext()) {
                        if (context instanceof Activity) {
                            baseActivity = (Activity) context;
                            break;
                        }
                    }
                    if (baseActivity != null) {
                        ComponentName cn = baseActivity.getComponentName();
                        shareIntent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", cn);
                        shareIntent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", cn);
                    }
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            (CharSequence) "https://play.google.com/store/apps/details?id=com.example.app");
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Removing any stream extra, clearing the clip data and removing the read-URI
                    // grant flag leave a plain-text share that carries no content URI permission.
                    shareIntent.removeExtra(Intent.EXTRA_STREAM);
                    shareIntent.setClipData(null);
                    shareIntent.setFlags(shareIntent.getFlags()
                            & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent, "Invite a friend"));
                }
                return true;
            }
        }
    }

    /**
     * The mode passed in is stored unchanged and is read on every click.
     */
    public MenuItemClickListener(MCPEMainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
