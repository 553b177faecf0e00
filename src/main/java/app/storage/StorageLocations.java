package app.storage;

import android.content.Context;
import android.os.Build;

import com.talmedex.android.storage.StorageLocation;

/**
 * The one factory of storage locations: a flavor path such as "/games/com.mojang" gives its
 * location, granted through the storage access framework from API 30 on.
 */
public final class StorageLocations {

    private StorageLocations() {
    }

    public static StorageLocation resolve(Context context, String path) {
        if (Build.VERSION.SDK_INT >= 30) {
            return new StorageAccess(context, path);
        }
        return new StorageLocation(context, path);
    }
}
