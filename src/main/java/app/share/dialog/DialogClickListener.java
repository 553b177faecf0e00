/*
 * Routes clicks from the dialog's cancel buttons by an action code: code 0 cancels the dialog's
 * queued download work through WorkManager once one has been started, and any other code closes
 * the dialog.
 */
package app.share.dialog;

import android.view.View;

import androidx.work.WorkManager;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupScheduler;

import java.util.UUID;

public final class DialogClickListener implements View.OnClickListener {
    public final ShareInstallDialog dialog;
    public final int action;

    public DialogClickListener(ShareInstallDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // workId is set only after startDownload has enqueued a request, so a cancel click
                // before that does nothing.
                if (dialog.workId != null) {
                    BackupScheduler backupScheduler = BCApplication.instance.createFilesystem().backupScheduler;
                    UUID workId = dialog.workId;
                    WorkManager.getInstance(backupScheduler.context).cancelWorkById(workId);
                }
                break;
            default:
                dialog.dismissAllowingStateLoss();
        }
    }
}
