/*
 * Starts the dialog's download of one shared file when the install button is clicked; the action
 * code is stored, and each value leads to the same startDownload call.
 */
package app.share.dialog;

import android.view.View;

import model.SharedFile;

public final class DownloadClickListener implements View.OnClickListener {
    public final ShareInstallDialog dialog;
    public final SharedFile item;
    public final int action;

    public DownloadClickListener(ShareInstallDialog dialog, SharedFile item, int action) {
        this.action = action;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                this.dialog.startDownload(this.item);
                break;
            default:
                this.dialog.startDownload(this.item);
        }

    }
}
