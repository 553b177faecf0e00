/*
 * Holds the settings for one file copy request: the list of source items, an absolute destination
 * path, and the source and destination storage paths, all set once in the constructor. toJson
 * serializes these fields with Gson. save writes that JSON to shared preferences under the same
 * package-name-plus ".backup_options" key that BackupOptions uses, so each class overwrites the
 * other's stored value.
 */
package com.talmedex.backup.android.config;

import android.content.Context;

import androidx.annotation.Keep;

import com.talmedex.backup.base.revision.CopyFileItem;
import com.google.gson.GsonBuilder;

import preferences.PathMapper;

import java.util.List;

@Keep
public final class FileCopyOptions {
    public static final Companion Companion = new Companion();

    @Keep
    private final List<CopyFileItem> sourceFiles;
    @Keep
    private final String destAbsolutePath;
    @Keep
    private final String sourceStoragePath;
    @Keep
    private final String destStoragePath;

    public FileCopyOptions(List<CopyFileItem> sourceFiles, String destAbsolutePath, String sourceStoragePath, String destStoragePath) {
        // The list is stored as passed, so later changes the caller makes to it show through
        // getSourceFiles.
        this.sourceFiles = sourceFiles;
        this.destAbsolutePath = destAbsolutePath;
        this.sourceStoragePath = sourceStoragePath;
        this.destStoragePath = destStoragePath;
    }

    public final List<CopyFileItem> getSourceFiles() {
        return this.sourceFiles;
    }

    public final String getDestAbsolutePath() {
        return this.destAbsolutePath;
    }

    public final String getSourceStoragePath() {
        return this.sourceStoragePath;
    }

    public final String getDestStoragePath() {
        return this.destStoragePath;
    }

    private final void save(Context context) {
        String packageName = context.getPackageName();
        String prefsKey = packageName + ".backup_options";
        String json = this.toJson();
        PathMapper.preferences.putString(prefsKey, json);
    }

    public final String toJson() {
        // Gson writes final fields as well, and it leaves out the static Companion.
        String json = (new GsonBuilder()).create().toJson(this);
        return json;
    }

    public static final class Companion {
    }
}
