package app.share.dialog;

import android.content.Context;

import com.talmedex.android.backup.sharing.ShareLinks;

/**
 * Carries the dialog, context and link that one LinkResolverThread run reports back to; onStart
 * builds a new one each time.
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
}
