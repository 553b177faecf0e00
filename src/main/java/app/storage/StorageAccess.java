package app.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResultLauncher;

import com.talmedex.android.storage.StorageLocation;

/**
 * A flavor's folder as a document tree of the external storage provider, which from API 30 on
 * the user grants through the system's folder picker.
 */
public class StorageAccess extends StorageLocation {

    /**
     * Set by the main activity: launches the folder picker with the tree to suggest.
     */
    public static ActivityResultLauncher<Uri> activityLauncher;

    /**
     * The callback of the grant in progress, told the picker's outcome.
     */
    public static StorageLocationCallback pendingCallback;

    /**
     * The tree the grant in progress asks for.
     */
    public static Uri pendingTree;

    public StorageAccess(Context context, String path) {
        super(context, path);
    }

    /**
     * The tree of the flavor's folder, e.g. "/games/com.mojang" gives the tree of
     * "primary:games/com.mojang".
     */
    public Uri getTreeUri() {
        String folder = path.startsWith("/") ? path.substring(1) : path;
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder);
    }

    @Override
    public boolean hasAccess() {
        return StorageAccessHelper.hasTreePermission(context, getTreeUri());
    }

    /**
     * With no grant yet, opens the folder picker at this tree; the picker's result is handed to
     * pendingCallback.
     */
    @Override
    public void apply(Context context, StorageLocationCallback callback) {
        boolean granted = hasAccess();
        if (granted || activityLauncher == null) {
            callback.onResult(granted);
            return;
        }
        pendingCallback = callback;
        pendingTree = getTreeUri();
        activityLauncher.launch(pendingTree);
    }

    /**
     * True when the tree the user picked is the one asked for and its grant is held.
     */
    public static boolean checkLocation(Activity activity, Uri tree) {
        return tree != null && tree.equals(pendingTree) && StorageAccessHelper.hasTreePermission(activity, tree);
    }
}
