/*
 * Receives the result of a thumbnail download for one shared file and updates the dialog: a
 * decoded bitmap goes to showThumbnail, a failure fills and shows the error area, and in both
 * cases the loading view is hidden.
 */
package app.share.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.sharing.DownloadTask;

import app.dispatch.ViewClickListener;

import model.SharedFile;

public class ImageResultCallback implements DownloadTask.DownloadListener<Bitmap> {
    public final ShareInstallDialog dialog;
    public final SharedFile item;
    public final Context context;
    public ImageResultCallback(ShareInstallDialog dialog, SharedFile item, Context context) {
        this.dialog = dialog;
        this.item = item;
        this.context = context;
    }

    @Override
    public boolean shouldContinue(long bytes, long totalBytes) {
        return true;
    }

    @Override
    public void onImageResult(DownloadTask.DownloadResult<Bitmap> downloadResult) {
        if (downloadResult.success) {
            this.dialog.showThumbnail(this.item.shareId, downloadResult.bitmap, this.context);
        } else {
            // A failure after one or more attempts turns the retry button into a close button and
            // hides the cancel-retry button (4 is View.INVISIBLE); with zero attempts only the
            // retrieval message is set.
            if (downloadResult.attempts > 0) {
                this.dialog.errorMessageText.setText(R.string.sharing_download_error_msg);
                this.dialog.retryButton.setText(R.string.close);
                this.dialog.retryButton.setOnClickListener(new ViewClickListener(this));
                this.dialog.rootView.findViewById(R.id.cancel_retry_button).setVisibility(4);
            } else {
                this.dialog.errorMessageText.setText(R.string.sharing_download_error_retrieving_msg);
            }

            this.dialog.errorContainer.setVisibility(View.VISIBLE);
        }

        this.dialog.loadingContainer.setVisibility(View.GONE);
    }
}
