package cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files kept by key in the app's cache folder (e.g. the images of shared worlds); the system may
 * clear them.
 */
public class FileCache {

    /** The shared cache, made on first use. */
    public static FileCache instance;

    public final File folder;

    public FileCache(Context context) {
        this.folder = new File(context.getCacheDir(), "file_cache");
    }

    /**
     * Stores data under key, replacing what it held.
     */
    public void put(String key, byte[] data) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create " + folder.getAbsolutePath());
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, key))) {
            out.write(data);
        }
    }
}
