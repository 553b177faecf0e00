/*
 * Describes one file copy: the source items, the destination absolute path, and the source and
 * destination storage paths. All fields are final, and Gson fills them when getCurrentOptions
 * reads the JSON from default shared preferences. getCurrentOptions throws
 * BackupOptionsNotFoundException when the key is absent.
 */
package com.talmedex.android.backup.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

import cache.CacheStore;

import com.talmedex.android.backup.revision.CopyFileItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

@Keep
public final class FileCopyOptions {

    @Keep
    private final String destAbsolutePath;

    @Keep
    private final String sourceStoragePath;

    @Keep
    private final String destStoragePath;

    @Keep
    private final List<CopyFileItem> sourceFiles;


    public FileCopyOptions(List<CopyFileItem> sourceFiles,
                           String destAbsolutePath,
                           String sourceStoragePath,
                           String destStoragePath) {

        // Keeps the caller's list itself rather than a copy.
        this.sourceFiles = sourceFiles;
        this.destAbsolutePath = destAbsolutePath;
        this.sourceStoragePath = sourceStoragePath;
        this.destStoragePath = destStoragePath;
    }


    public static FileCopyOptions getCurrentOptions(Context context) throws
            BackupOptionsNotFoundException {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getKey(context);
        if (defaultSharedPreferences.contains(key)) {
            // contains() is checked first, so the "" default is never passed to Gson.
            return fromJSon(defaultSharedPreferences.getString(key, ""));
        } else {
            throw new BackupOptionsNotFoundException();
        }
    }


    public static FileCopyOptions fromJSon(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, FileCopyOptions.class);
    }

    private static String getKey(Context context) {
        // Builds exactly the same key string as BackupOptions.getKey, so both classes use one
        // preference entry.
        return context.getPackageName() + "." + "backup_options";
    }

    private void save(Context context) {
        // Writes through CacheStore, while getCurrentOptions reads from default shared
        // preferences.
        CacheStore.putString(context, getKey(context), this.toJson());
    }

    public String getDestAbsolutePath() {
        return this.destAbsolutePath;
    }

    public String getDestStoragePath() {
        return this.destStoragePath;
    }

    public List<CopyFileItem> getSourceFiles() {
        // Returns the stored list itself, so a caller's changes to it are seen by this object.
        return this.sourceFiles;
    }

    public String getSourceStoragePath() {
        return this.sourceStoragePath;
    }

    public String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

}
