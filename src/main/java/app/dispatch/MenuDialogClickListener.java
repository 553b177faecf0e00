package app.dispatch;

import android.content.DialogInterface;
import android.content.Intent;

import app.backup.ui.PreferenceHelper;
import app.storage.dialog.StorageSwitchDialog;
import dialog.DialogHelper;

import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupContext;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Unified callback dispatcher implementing {@code DialogInterface.OnClickListener}.
 *
 * <p>Handles multiple dialog confirmation actions via a mode:
 * <ul>
 *   <li>Mode 0 — opens the storage switch dialog</li>
 *   <li>Mode 1 — Google account disconnect: clears DB, signs out, restarts activity</li>
 *   <li>Mode 2 and any other mode — marks the successful purchase as shown by updating
 *       a boolean preference</li>
 * </ul>
 */
public final class MenuDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the action in onClick. Only 0, 1 and 2 are matched; any other value takes the
     * default branch, which does the same as mode 2.
     */
    public final int mode;
    public final MCPEMainActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> {
                StorageSwitchDialog storageSwitchDialog = new StorageSwitchDialog();
                DialogHelper.showFragment(activity, activity.getSupportFragmentManager(),
                        storageSwitchDialog, "storage_swicth_dialog");
            }
            case 1 -> {
                // 1) Clear local database BEFORE signing out
                BackupContext bw = BCApplication.instance.createFilesystem().backupManager
                        .getBackupContext();
                // Clears every table of the backup database while the account is still connected.
                // Both sign-outs below run only after this call returns.
                bw.getDatabase(bw.context).clearAllTables();
                // 2) Disconnect user
                FirebaseAuth.getInstance().signOut();
                // Both sign-outs are needed because Firebase Auth and the Google Sign-In client
                // each keep their own signed-in state.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                GoogleSignInClient googleClient = GoogleSignIn.getClient(
                        activity.getBaseContext(), gso);
                // signOut() returns a Task that is not awaited, so the restart below can begin
                // before it finishes.
                googleClient.signOut();
                // 3) Restart app
                Intent intent = new Intent(activity, MCPEMainActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the current task, this one
                // included, and starts a fresh main activity as its root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }
            case 2 -> PreferenceHelper.putBooleanPref(
                    activity.getBaseContext(),
                    "did_show_successful_purchase",
                    true);
            default -> PreferenceHelper.putBooleanPref(
                    activity.getBaseContext(),
                    "did_show_successful_purchase",
                    true);
        }
    }

    /**
     * The activity supplies the context for the preference writes and the shown dialog.
     */
    public MenuDialogClickListener(MCPEMainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
