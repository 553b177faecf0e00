/*
 * Keeps a single cache in a static field, and rebuilds it when asked with another application
 * context.
 */
package cache;

import android.content.Context;
import android.util.LruCache;

import com.talmedex.android.backup.remotefilesystem.InfoContents;

/**
 * The process-wide cache of world descriptions and thumbnails, keyed "nodeId_revision".
 */
public final class BackupCache {

    private static BackupCache instance;

    public final Context context;
    /**
     * LruCache sizes each entry as 1 by default, so this holds at most 200 entries and drops the
     * least recently used first.
     */
    public final LruCache<String, InfoContents> entries = new LruCache<>(200);

    private BackupCache(Context context) {
        this.context = context;
    }

    /**
     * One cache per application.
     */
    public static synchronized BackupCache getInstance(Context context) {
        // Contexts are compared by identity, and a new instance loses every cached entry.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BackupCache(context.getApplicationContext());
        }
        return instance;
    }
}
