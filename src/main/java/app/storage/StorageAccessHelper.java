package app.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

public final class StorageAccessHelper {

    private StorageAccessHelper() {
    }

    /**
     * True when the app holds a persisted read and write grant on the document tree.
     */
    public static boolean hasTreePermission(Context context, Uri tree) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(tree) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
