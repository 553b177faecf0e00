/*
 * Builds a RemoteNodeResult listing remote backup files for a given scope. A locally whitelisted
 * scope with an empty whitelist returns an empty list at once. Otherwise the list is taken from a
 * JSON string in AppCache when useCache is set, or else read from remote storage. Fresh listings
 * are written back to the cache only for the AllDevices scope. A list read from the cache is
 * filtered by file name to fit the current scope, and the final nodes are logged before the result
 * is returned.
 */
package com.talmedex.backup.base.tasks

import cache.AppCache

import callable.BackupCallable

import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.dev.DebugObj
import com.talmedex.backup.base.remotefilesystem.BCFile

import debug.DebugLog

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import result.RemoteNodeResult

class ListRemoteFilesCallable(
    context: BackupContext,
    private val mScope: Scope,
    private val useCache: Boolean
) : BackupCallable<RemoteNodeResult>(context, null, null) {

    private val TAG: String = "ListRemoteFilesCallable"

    override fun call(): RemoteNodeResult {
        var files: MutableList<BCFile>? = null
        var mutableList: MutableList<BCFile>? = null
        // This case skips both the cache and remote storage.
        if (mScope.filterType == Scope.FilterType.LocalWhiteListed && mScope.whiteList.isEmpty()) {
            mutableList = ArrayList()
        } else {
            if (useCache) {
                // The value is the JSON string stored under the same key further down.
                val retVal = AppCache.storage.get("dir_list_cache_V2") as String?
                mutableList = if (retVal != null) {
                    Json.decodeFromString<List<BCFile>>(retVal) as MutableList<BCFile>
                } else {
                    null
                }
            }

            // This branch runs on a cache miss or when useCache is false.
            if (mutableList == null) {
                val listed: List<BCFile>? = remoteStorage.listFiles()
                // A null listing becomes an empty list, so the result is never built from null.
                files = if (listed != null) listed.toMutableList() else ArrayList()
                DebugObj.isDebugMode()
                // Only AllDevices listings are cached, so a cached list can hold files from every
                // device, which is why the cached branch filters them.
                if (mScope.filterType == Scope.FilterType.AllDevices) {
                    AppCache.storage.put(
                        "dir_list_cache_V2",
                        Json.encodeToString<List<BCFile>>(files)
                    )
                }
            } else {
                files = mutableList as MutableList<BCFile>
                var iter = files.iterator()
                while (iter.hasNext()) {
                    val bcFile: BCFile = iter.next()
                    // For AllDevices, names lacking the virtual remote root folder are dropped;
                    // for any other scope, names lacking this device's folder name are dropped.
                    // The two checks never both apply to one file.
                    if (mScope.filterType == Scope.FilterType.AllDevices) {
                        if (!bcFile.name.contains(backupContext.config.getVirtualRemoteRootFolder())) {
                            iter.remove()
                        }
                    }
                    val deviceFolderName = backupContext.getDeviceFolderName()
                    if (mScope.filterType != Scope.FilterType.AllDevices) {
                        if (!bcFile.name.contains(deviceFolderName)) {
                            iter.remove()
                        }
                    }
                }
            }

            mutableList = files
        }

        val res = RemoteNodeResult(backupContext, backupContext.getRootNode(), mutableList ?: emptyList())
        DebugLog.log(TAG, " ----------------------------------------------------- ")
        DebugLog.log(TAG, "               REMOTE FILES LIST ")
        DebugLog.log(TAG, " ----------------------------------------------------- ")
        // Each node is logged together with its base storage name.
        for (node in res.nodes) {
            DebugLog.log(TAG, "Remote file.: $node")
            DebugLog.log(TAG, "NonTypedName: ${node.getBaseStorageName()}")
        }
        DebugLog.log(TAG, " ----------------------------------------------------- ")
        return res
    }

}
