package com.talmedex.android.backup.sharing;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.backup.database.SharedItem;

import model.SharedFile;

/**
 * The links of shared worlds: the deep link a share carries, and handing a share's link to another
 * app.
 */
public final class ShareLinks {

    /** Domain of the short links. */
    public static final String DOMAIN_URI_PREFIX = "https://talmedex.page.link";
    /** Name prefix of a shared world's icon file in Drive, followed by the world file's id. */
    public static final String THUMBNAIL_PREFIX = "share-thumbnail-";

    private ShareLinks() {
    }

    /**
     * Told on the main thread what a shared link stands for.
     */
    public interface ShareLinkListener {
        void onLinkResolved(SharedFile file);

        void onLinkFailed(Exception e);
    }

    /**
     * e.g. https://talmedex.page.link/share?id=1a2b&thumb=3c4d&user=Ann; thumb and user may be
     * missing.
     */
    public static Uri buildDeepLink(String fileId, String thumbnailId, String userName) {
        Uri.Builder builder = Uri.parse(DOMAIN_URI_PREFIX + "/share").buildUpon()
                .appendQueryParameter("id", fileId);
        if (thumbnailId != null) {
            builder.appendQueryParameter("thumb", thumbnailId);
        }
        if (userName != null) {
            builder.appendQueryParameter("user", userName);
        }
        return builder.build();
    }

    /**
     * Opens the chooser to send the share's link as text.
     */
    public static void shareItem(FragmentActivity activity, SharedItem item) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, item.description);
        send.putExtra(Intent.EXTRA_TEXT, item.link);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
