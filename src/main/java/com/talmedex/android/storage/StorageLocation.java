package com.talmedex.android.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A game flavor's folder on the device's shared storage (for example "/games/com.mojang" under the
 * external storage root), and the file operations that the engine runs inside it. Every local read
 * and write of the worlds goes through here. The storage-access-framework flavor of it is
 * app.storage.StorageAccess; app.storage.StorageLocations picks one.
 */
public class StorageLocation {

    /**
     * Told whether access to the location was granted.
     */
    public interface StorageLocationCallback {
        void onResult(boolean granted);
    }

    public final Context context;
    public final String path;

    public StorageLocation(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    /**
     * The flavor's folder itself, e.g. ".../games/com.mojang"; it may not exist.
     */
    public File getFile() {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public File getRoot() {
        return getFile();
    }

    public File getRootDir() {
        return getFile();
    }

    public boolean hasAccess() {
        return true;
    }

    /**
     * True when the folder exists and can be read.
     */
    public boolean isAvailable() {
        return hasAccess() && getFile().isDirectory() && getFile().canRead();
    }

    /**
     * Asks for access to the location if it lacks it, and tells the callback the outcome.
     */
    public void apply(Context context, StorageLocationCallback callback) {
        callback.onResult(hasAccess());
    }

    public InputStream open(File file) throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Creates or truncates the file; its folder must exist.
     */
    public OutputStream openOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }

    /**
     * Null when dir is not a folder or cannot be listed.
     */
    public File[] listFiles(File dir) {
        return dir.listFiles();
    }

    public File[] listFiltered(File dir, FilenameFilter filter) {
        return dir.listFiles(filter);
    }

    public boolean exists(File file) {
        return file.exists();
    }

    /**
     * Creates the folder and its missing parents.
     */
    public void createDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir.getAbsolutePath());
        }
    }

    /**
     * Creates the folder where it can; one that cannot be created is logged and stays missing.
     */
    public void createFolder(File dir) {
        try {
            createDirectory(dir);
        } catch (IOException e) {
            Log.w("StorageLocation", "Could not create " + dir, e);
        }
    }

    public void move(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new FileNotFoundException("Could not move " + from.getAbsolutePath() + " to " + to.getAbsolutePath());
        }
    }

    /**
     * Deletes a file, or a folder with everything inside it. A missing file is no error.
     */
    public void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public String toString() {
        return path;
    }
}
