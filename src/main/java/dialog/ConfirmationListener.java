package dialog;

import com.talmedex.android.MCPEMainActivity;

import app.backup.ui.BackupFragment;
import app.backup.ui.PreferenceHelper;

/**
 * The button of the first-time backup tip on the Setup tab: marks the tip as shown, so it does not
 * come back, and hides it.
 */
public class ConfirmationListener implements Runnable {
    public final BackupFragment fragment;
    public final MCPEMainActivity activity;

    public ConfirmationListener(BackupFragment fragment, MCPEMainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        PreferenceHelper.markConfirmationShown(activity, "first_time_backup_msg");
        activity.continueAfterWarning(true);
    }
}
