/*
 * Writes a short dynamic link request's outcome into the share task: the short link on success,
 * the exception on failure.
 */
package backup.callbacks;

import android.net.Uri;
import android.util.Log;

import com.talmedex.android.backup.tasks.ShareBackupItemCallable;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

public final class ShareLinkListener implements OnSuccessListener, OnFailureListener {
    public final ShareBackupItemCallable task;

    @Override
    public void onFailure(Exception exc) {
        exc.printStackTrace();
        // A failure leaves shareLink as it was and records only the exception.
        this.task.shareError = exc;
    }

    @Override
    public void onSuccess(Object obj) {
        Uri shortLink = ((ShortDynamicLink) obj).getShortLink();
        // Stored even when null; only a non-null link is logged.
        this.task.shareLink = shortLink;
        if (shortLink != null) {
            Log.d("ShareBackupItemCallable", shortLink.toString());
        }
    }

    public ShareLinkListener(ShareBackupItemCallable closure, int i) {
        this.task = closure;
    }
}
