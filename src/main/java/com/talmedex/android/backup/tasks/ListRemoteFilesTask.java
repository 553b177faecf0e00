/*
 * Builds the tree of remote backup files for a scope from a flat listing of the Drive app data
 * folder. The listing comes from a cached JSON copy under two minutes old, or from the Drive API
 * page by page. Only an AllDevices listing is written back to that cache, with a timestamp that
 * governs later reuse. Entries are then filtered by the virtual remote root folder name for
 * AllDevices, or by the current device id otherwise. The survivors are handed to GFileDirList,
 * which is returned.
 */
package com.talmedex.android.backup.tasks;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import backup.callbacks.BackupTask;

import cache.BCFileListType;
import cache.BackupCache;

import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.remotefilesystem.BCFile;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.dev.Debug;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cache.CacheStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ListRemoteFilesTask extends BackupTask<GFileDirList> {

    private static final String TAG = "BackupLog::DriveBackup";

    /**
     * When false the cached listing is skipped and Drive is always queried.
     */
    public final boolean useCache;

    public final Scope scope;

    public ListRemoteFilesTask(BackupContext backupContext, Scope scope, boolean useCache) {
        super(backupContext, null);
        this.useCache = useCache;
        this.scope = scope;
    }

    @Override
    public GFileDirList call() throws Exception {

        ArrayList<BCFile> driveFileList = null;
        BackupConfig cfg = context.config;

        // The LocalWhiteListed scope is refused with an exception before any preference or network
        // access.
        if (scope.filterType == Scope.FilterType.LocalWhiteListed) {
            throw new NullPointerException();
        }

        BackupCache dirCache = BackupCache.getInstance(context.context);

        if (useCache) {

            // A missing timestamp reads as 0, which makes the elapsed time huge and forces a fresh
            // listing.
            long listCacheTimeStamp = PreferenceManager.getDefaultSharedPreferences(dirCache.context)
                    .getLong("last_list_cache_ts", 0L);

            // The reuse window is 2 * 60 * 1000 = 120000 ms: a listing stamped at T is reused at
            // T+90 s but refetched at T+150 s.
            if (System.currentTimeMillis() - listCacheTimeStamp <= 2 * 60 * 1000) {
                String cached = PreferenceManager.getDefaultSharedPreferences(dirCache.context)
                        .getString("dir_list_cache", null);

                if (cached != null) {
                    // BCFileListType supplies the generic list type Gson needs to rebuild BCFile
                    // elements.
                    Type type = new BCFileListType(dirCache).getType();
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    driveFileList = gson.fromJson(cached, type);
                }
            }
        }

        // Reached when caching is off, the cache is stale, or no listing was stored.
        if (driveFileList == null) {

            // list the app data folder page by page
            ArrayList<File> remoteFiles = new ArrayList<>();
            String pageToken = null;
            do {
                // The first request carries a null page token, and each response's nextPageToken
                // feeds the next request until Drive returns none. Pages hold at most 300 entries,
                // each limited to id, name, size and the two timestamps.
                FileList page = getDrive().files().list()
                        .setSpaces("appDataFolder")
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, createdTime)")
                        .setPageToken(pageToken)
                        .setPageSize(300)
                        .execute();
                for (File file : page.getFiles()) {
                    remoteFiles.add(file);
                }
                pageToken = page.getNextPageToken();
            } while (pageToken != null);

            driveFileList = new ArrayList<>();
            for (File file : remoteFiles) {
                driveFileList.add(new BCFile(file));
            }

            if (Debug.isDebugMode ()) {
                Log.d(TAG, " ----------------------------------------------------- ");
                Log.d(TAG, "               REMOTE RAW FILES LIST ");
                Log.d(TAG, " ----------------------------------------------------- ");

                for (BCFile file : driveFileList) {
                    Log.d(TAG, "Remote file.: " + file.getName() + " | DriveID: " + file.getId());
                }

                Log.d(TAG, " ----------------------------------------------------- ");
            }

            // Only an AllDevices run stores its listing, and it is stored before the filter below
            // narrows the list in place.
            if (scope.filterType == Scope.FilterType.AllDevices) {

                Gson gson = new GsonBuilder().create();
                CacheStore.putString(dirCache.context, "dir_list_cache", gson.toJson(driveFileList));
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(dirCache.context).edit();
                // This timestamp is what the 120000 ms check compares against on a later call.
                editor.putLong("last_list_cache_ts", System.currentTimeMillis());
                editor.apply();
            }
        }

        Iterator<BCFile> it = driveFileList.iterator();
        while (it.hasNext()) {
            BCFile file = it.next();

            // The two conditions exclude each other, so an entry is removed at most once per
            // iteration, as the Iterator requires.
            if (scope.filterType == Scope.FilterType.AllDevices &&
                    !file.getName().contains(cfg.getVirtualRemoteRootFolder())) {
                it.remove();
            }

            String curDeviceId = context.getDeviceId ();

            if (scope.filterType != Scope.FilterType.AllDevices &&
                    !file.getName().contains(curDeviceId)) {
                it.remove();
            }
        }

        // GFileDirList receives the filtered flat list and the context's root node to form the
        // returned tree.
        GFileDirList remoteFileList = new GFileDirList(this.context, context.createRootNode(), driveFileList);

        Collection<FileNode> files = remoteFileList.getManagedFileList();

        if (Debug.isDebugMode ()) {
            Log.d(TAG, " ----------------------------------------------------- ");
            Log.d(TAG, "               REMOTE FILES LIST ");
            Log.d(TAG, " ----------------------------------------------------- ");
            for (FileNode node : files) {
                Log.d(TAG, "Remote file.: " + node.toString());
                // Drops everything from the last '---' onward, so a storage name like notes---abc
                // logs as notes.
                Log.d(TAG, "NonTypedName: " + node.storageName.substring(0, node.storageName.lastIndexOf("---")));
            }
            Log.d(TAG, " ----------------------------------------------------- ");
        }

        return remoteFileList;
    }
}
