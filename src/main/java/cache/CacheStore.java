package cache;

import android.content.Context;
import android.preference.PreferenceManager;

import app.backup.ui.PreferenceHelper;

/**
 * Small values kept across runs in the default shared preferences: option JSON, the node JSON a
 * pull worker reads back by key, copy lists.
 */
public final class CacheStore {

    private CacheStore() {
    }

    /**
     * Stores the name of the app's BackupConfig, which BackupOptions falls back to.
     */
    public static void init(Context context, String configClassName) {
        putString(context, "safe_saved_config_class_definition", configClassName);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceHelper.putStringPref(context, key, value);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public static String read(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
}
