package com.talmedex.android.backup.sharing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.api.services.drive.model.File;

import app.backup.ui.PreferenceHelper;
import app.drive.transfer.DriveHelper;
import model.SharedFile;

/**
 * Resolves a shared link to the world it names: reads the file's id, icon and sharer from the deep
 * link (or from the short link carrying it), asks Drive for the file's name and size, and tells the
 * listener on the main thread. The last link resolved is kept, so a running install can show it
 * again.
 */
public class LinkResolverThread extends Thread {

    public final Context context;
    public final String url;
    public final ShareLinks.ShareLinkListener listener;

    public LinkResolverThread(Context context, String url, ShareLinks.ShareLinkListener listener) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Uri link = Uri.parse(url);
            String deepLink = link.isHierarchical() ? link.getQueryParameter("link") : null;
            if (deepLink != null) {
                link = Uri.parse(deepLink);
            }
            String fileId = link.isHierarchical() ? link.getQueryParameter("id") : null;
            if (fileId == null) {
                throw new Exception("Not a link to a shared world: " + url);
            }
            File file = new DriveHelper(context).createService().files().get(fileId)
                    .setFields("id, name, size").execute();
            final SharedFile sharedFile = new SharedFile();
            sharedFile.shareId = url;
            sharedFile.googleFileId = file.getId();
            sharedFile.name = file.getName();
            sharedFile.size = file.getSize() != null ? file.getSize() : 0L;
            sharedFile.userName = link.getQueryParameter("user");
            sharedFile.thumbnailId = link.getQueryParameter("thumb");
            PreferenceHelper.putStringPref(context, "last_processed_download_link", url);
            main.post(() -> listener.onLinkResolved(sharedFile));
        } catch (final Exception e) {
            e.printStackTrace();
            main.post(() -> listener.onLinkFailed(e));
        }
    }
}
