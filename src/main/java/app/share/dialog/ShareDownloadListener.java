package app.share.dialog;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.sharing.DownloadTask;
import com.talmedex.android.backup.sharing.LinkResolverThread;
import com.talmedex.android.backup.sharing.ShareLinks;

import model.SharedFile;

/**
 * Carries the dialog, context and link that one LinkResolverThread run reports back to; onStart
 * builds a new one each time. Told on the main thread, it shows the shared world with its install
 * button, or the error with a retry.
 */
public class ShareDownloadListener implements ShareLinks.ShareLinkListener {
    public final ShareInstallDialog dialog;
    public final Context context;
    public final String link;
    public ShareDownloadListener(ShareInstallDialog dialog, Context context, String link) {
        this.dialog = dialog;
        this.context = context;
        this.link = link;
    }

    @Override
    public void onLinkResolved(SharedFile file) {
        if (dialog.isUnavailable()) {
            return;
        }
        dialog.usernameText.setText(file.userName);
        dialog.worldNameText.setText(file.name);
        dialog.worldSizeText.setText(Formatter.formatShortFileSize(context, file.size));
        dialog.installButton.setOnClickListener(new DownloadClickListener(dialog, file, 0));
        dialog.mainContainer.setVisibility(View.VISIBLE);
        // The loading view stays until the world's icon is shown; a world without one shows the
        // placeholder at once.
        if (file.thumbnailId != null) {
            new DownloadTask(context, file.thumbnailId, new ImageResultCallback(dialog, file, context)).start();
        } else {
            dialog.showThumbnail(file.shareId, null, context);
            dialog.loadingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLinkFailed(Exception e) {
        if (dialog.isUnavailable()) {
            return;
        }
        dialog.loadingContainer.setVisibility(View.GONE);
        dialog.errorMessageText.setText(R.string.sharing_download_error_retrieving_msg);
        dialog.errorContainer.setVisibility(View.VISIBLE);
        // Retrying resolves the link again.
        dialog.retryButton.setOnClickListener(v -> {
            dialog.errorContainer.setVisibility(View.GONE);
            dialog.loadingContainer.setVisibility(View.VISIBLE);
            new LinkResolverThread(context, link, new ShareDownloadListener(dialog, context, link)).start();
        });
    }
}
