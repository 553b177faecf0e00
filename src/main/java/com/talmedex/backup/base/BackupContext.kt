/*
 * Holds one backup configuration and gives the rest of the app its storage areas, device-scoped
 * remote names, archive moves, world metadata files and install locations. The companion builds
 * one context for each platform flavor, runs a backup for it and keeps the list in a shared static
 * field for later calls. Archives are zipped into the internal temp folder, then unpacked into a
 * destination by moveWithTempName, which first moves any existing target aside. Readers, install
 * paths and stale-install cleanup each work on a storage area taken from the config. Two contexts
 * are equal when their local backup folders match.
 */
package com.talmedex.backup.base

import androidx.annotation.Keep
import cache.Cache
import com.talmedex.backup.base.dev.DebugObj
import com.talmedex.backup.base.mcpe.ItemReader
import com.talmedex.backup.base.mcpe.WorldInfo
import com.talmedex.backup.base.remotefilesystem.FileNode
import com.talmedex.backup.base.remotefilesystem.RemoteFileType
import com.talmedex.backup.base.remotefilesystem.VNode
import com.talmedex.kmm.Platform
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.nukkitx.nbt.NBTOutputStream
import com.nukkitx.nbt.NbtMapBuilder
import files.WritableStorage
import java.io.DataOutputStream
import java.util.Locale
import java.util.Objects
import model.ItemFormat
import model.NameGenerator
import model.PreparedFile
import model.UserInfo
import readers.AlternateItemReader
import readers.StandardItemReader
import storage.BackupKey
import storage.BackupSettings
import storage.ItemFilterBase
import tasks.BackupRun
import util.FileNames
import zip.StorageZip

class BackupContext @Keep constructor(
    val config: BCBackupConfig
) {
    companion object {
        /**
         * Shared static cache of contexts. Once it is filled, loadContexts returns a copy of it
         * instead of building new contexts.
         */
        var contexts: Collection<BackupContext> = ArrayList()

        fun loadContexts(
            platform: Platform,
        ): Collection<BackupContext> {
            // toList hands out a new list, so callers cannot change the cached collection through
            // the result.
            return if (contexts.isNotEmpty()) {
                contexts.toList()
            } else {
                val contextList = ArrayList<BackupContext>()
                platform.getFlavors().forEach {
                    contexts = ArrayList()
                    val config = BCBackupConfig(
                        platform,
                        it,
                        "BackupChest",
                        "com.example.backup.android.backup"
                    )
                    val newContext = BackupContext(config)
                    // The database is initialized and its backup queue loaded before the backup
                    // run for this flavor starts.
                    newContext.database.initialize()
                    newContext.database.loadBackupQueue()

                    // The run is synchronous through call(). If it throws, only the stack trace is
                    // printed and the context is still added to the list.
                    try {
                        BackupRun(newContext, null).call()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                    contextList += newContext
                }

                // The finished list becomes the cache, so the next call skips building contexts
                // and running backups.
                contextList.also {
                    contexts = it
                }
            }
        }

        fun createTempFile(
            storage: BackupSettings,
        ): BackupKey {
            // The name comes from the current epoch milliseconds, for example "12345.tmp" in the
            // storage root. Two calls in the same millisecond yield the same key.
            return BackupKey(
                storage.root().path,
                "${System.currentTimeMillis().toString()}.tmp"
            )
        }
    }

    /**
     * Read from the config once, when the context is constructed.
     */
    var database = config.database

    /**
     * This getter and the ones below read the config on every access and keep no copy of their
     * own.
     */
    val storage: BackupSettings
        get() {
            return config.storage
        }

    val internalStorage: BackupSettings
        get() {
            return config.internalStorage
        }

    val storageZip: StorageZip
        get() {
            return config.storageZip
        }

    val localBackupFolder: BackupKey
        get() {
            return config.localBackupFolder
        }

    /**
     * For device name "Tab" and identifier "42" this gives "Tab---42".
     */
    val deviceFolderName: String
        get() = "${config.thisDeviceName}---${config.deviceIdentifier}"

    /**
     * Temp files land directly in the root of internal storage.
     */
    val tempFolder: BackupKey
        get() {
            return BackupKey(internalStorage.root().path)
        }

    /**
     * Each access builds a new two-level tree: a "/" node with the device folder node as its
     * child.
     */
    val rootNode: VNode
        get() {
            val backupNode = VNode(
                null,
                "/",
                true,
                0,
                this
            )
            return VNode(
                backupNode,
                deviceFolderName,
                true,
                0,
                this
            )
        }

    /**
     * Returns null when no Firebase user is signed in. The email goes into the second UserInfo
     * field.
     */
    val currentUserInfo: UserInfo?
        get() {
            // Get the currently signed-in user
            val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser
            user?.let {
                val providerData = user.email
                val name = user.displayName
                val photoUrl = user.photoUrl
                return UserInfo(
                    name,
                    providerData,
                    photoUrl?.toString()
                )
            }

            return null
        }

    fun isForeignNode(fileNode: FileNode): Boolean {
        // A node is foreign when its parent's name does not end with this device's folder name.
        // The !! throws if the node has no parent.
        return !fileNode.parentNode!!.name.endsWith(deviceFolderName)
    }

    fun buildRemoteName(
        type: RemoteFileType,
        name: String?,
        length: Long,
        createTimestamp: Long,
    ): String {
        val typeName =
            when (type) {
                RemoteFileType.BACKUP -> "content"
                RemoteFileType.INFO -> "info"
            }

        // With root "/r", device "Tab---42", encoded name "w", timestamp 5, length 10 and type
        // BACKUP, the result is "/r/Tab---42/w---5---10---content". A null name throws at !!.
        return "${config.virtualRemoteRootFolder}/$deviceFolderName/${FileNode.encodeName(
                name!!
            )}---$createTimestamp---$length".let {
            "$it---$typeName"
        }
    }


    /**
     * The archive path sits under tempFolder but is written through destStorage. Its parent folder
     * is created first so the zip has a place to go.
     */
    @Throws(Exception::class)
    fun zipBackup(
        sourceFolderPath: String,
        sourceStorage: BackupSettings,
        zipName: String,
        destStorage: BackupSettings,
    ): BackupKey {
        val zi = storageZip
        val destFile = BackupKey(tempFolder, zipName)
        destStorage.createFolder(destFile.parent())
        zi.zipFolder(
            BackupKey(sourceFolderPath),
            sourceStorage,
            destFile,
            destStorage,
            null,
        )
        return destFile
    }

    fun getItemDescription(path: String): WorldInfo {
        // Throws ClassCastException if the config returns a description that is not a WorldInfo.
        return config.getItemDescription(localBackupFolder.path, path) as WorldInfo
    }

    fun deleteTmpFile(tmpFilePath: String) {
        internalStorage.delete(BackupKey(tmpFilePath))
    }

    /**
     * The archive is read from internal storage and unpacked into a fresh folder at
     * backupFolder/fileName on destStorage. The method returns backupFolder, not that unpacked
     * folder. If unzipping throws, the moved-aside copy stays in place because the delete is never
     * reached.
     */
    @Throws(Exception::class)
    fun moveWithTempName(
        source: BackupKey,
        fileName: String,
        backupFolder: BackupKey,
        destStorage: BackupSettings,
    ): BackupKey {
        val zi = storageZip
        var finalArchiveName = BackupKey(backupFolder.path, fileName)

        // An existing target is moved aside under a free temporary name until the new content is unzipped
        var idx = 0
        while (true) {
            // Candidate aside names are path+"__bc_rem_x", then "__bc_rem_x1", "__bc_rem_x2" and
            // so on, until one does not exist.
            val suffix = if (idx == 0) "" else "$idx"
            val testTmp = BackupKey(finalArchiveName.path + "__bc_rem_x" + suffix)
            if (!destStorage.exists(testTmp)) {
                if (destStorage.exists(finalArchiveName)) {
                    destStorage.rename(finalArchiveName, testTmp)
                }
                destStorage.createFolder(finalArchiveName)
                zi.unzipFolder(
                    source,
                    internalStorage,
                    BackupKey(finalArchiveName.path),
                    destStorage
                )
                destStorage.delete(BackupKey(testTmp.path))
                return backupFolder
            }

            idx++
        }
    }

    /**
     * Unpacks the archive at path into the internal storage root, with installationStorage as the
     * storage it is written through.
     */
    fun backupToInternal(
        path: String,
        fileName: String,
    ): BackupKey {
        val target = BackupKey(path)
        val destinationFolder = config.internalStorage.root()

        moveWithTempName(
            target,
            fileName,
            destinationFolder,
            config.installationStorage
        )
        return destinationFolder
    }

    /**
     * Writes an NBT compound with the world description, the thumbnail and other world fields to a
     * temp file in internal storage. It returns that file with its size and the type
     * "application/gzip".
     */
    @Throws(Exception::class)
    fun writeWorldMetadata(
        filePath: String,
        metadataName: String,
    ): PreparedFile {

        val itemDescription = getItemDescription(filePath)
        val thumbnailData = config.getItemThumbnail(
            localBackupFolder.path,
            filePath
        )
        val tmpFile = BackupKey(tempFolder, metadataName)
        val ti = internalStorage
        ti.createFolder(tmpFile.parent())
        val compoundTag = NbtMapBuilder().run {
            put("description", itemDescription.description)
            put("thumbnail", thumbnailData)
            // "edition" is left out of the compound when it is null.
            itemDescription.edition?.let {
                put("edition", it)
            }
            e("gameType", itemDescription.gameType)
            build()
        }
        // The cast throws if internal storage is not a WritableStorage. A null stream then fails
        // with the message "stream".
        val stream = (ti as WritableStorage).openWrite(tmpFile)
        Objects.requireNonNull(stream, "stream")
        val writer = NBTOutputStream(DataOutputStream(stream))
        // The finally block closes the writer even when writeTag throws, so the stream is not left
        // open.
        try {
            writer.writeTag(compoundTag)
        } finally {
            writer.close()
        }
        if (!internalStorage.exists(tmpFile)) {
            throw Exception("File " + tmpFile.path + " does not exist")
        }
        return PreparedFile(
            "application/gzip",
            tmpFile,
            internalStorage.size(tmpFile)
        )
    }

    /**
     * Copies the backup file to this node's install path on installation storage and returns a new
     * key with that path.
     */
    fun copyToInstall(
        sourceBackupFile: BackupKey,
        node: FileNode,
    ): BackupKey {
        val copyTo = config.internalStorage
        val ns = config.installationStorage
        val backupKey = installPathFor(node)
        copyTo.copy(sourceBackupFile, backupKey, ns)
        return BackupKey(backupKey.path)
    }

    /**
     * Returns the total size of the files directly under <localBackupFolder>/<localName>/db. It
     * falls back to the node's recorded length when the folder or db subfolder is missing or
     * cannot be listed. An empty db folder gives 0.
     */
    fun getNodeSize(
        fileNode: FileNode,
    ): Long {
        val sourceFolder = BackupKey(
            localBackupFolder.path,
            fileNode.localName
        )
        val ti = storage
        if (!ti.exists(sourceFolder)) {
            return fileNode.length
        }
        val dbFolder = BackupKey(sourceFolder.path + "/db")
        if (!ti.exists(dbFolder)) {
            return fileNode.length
        }
        var totalSize = 0L
        val files = ti.list(dbFolder)
        if (files == null) {
            return fileNode.length
        }
        for (dbFile in files) {
            totalSize += ti.size(dbFile)
        }

        return totalSize
    }

    @Throws(Exception::class)
    fun backupToLocal(
        path: String,
        fileName: String,
    ): String {
        val source = BackupKey(path)
        val target = config.localBackupFolder
        val destinationStorage = config.storage

        moveWithTempName(
            source,
            fileName,
            target,
            destinationStorage
        )
        return target.path
    }

    /**
     * Alternate formats get an AlternateItemReader. Standard and every other format get a
     * StandardItemReader. Both read from the main storage.
     */
    fun createLocalReader(fileTypes: ItemFormat): ItemReader {
        val zipStorage = storage

        when (fileTypes) {
            is ItemFormat.Alternate -> {
                return AlternateItemReader(
                    zipStorage
                )
            }

            is ItemFormat.Standard -> {
                return StandardItemReader(
                    zipStorage
                )
            }

            else -> return StandardItemReader(
                zipStorage
            )
        }
    }

    /**
     * Picks readers the same way as createLocalReader, but over internal storage.
     */
    fun createStorageReader(fileTypes: ItemFormat): ItemReader {
        val zipStorage = internalStorage

        when (fileTypes) {
            is ItemFormat.Alternate -> {
                return AlternateItemReader(
                    zipStorage
                )
            }

            is ItemFormat.Standard -> {
                return StandardItemReader(
                    zipStorage
                )
            }

            else -> return StandardItemReader(
                zipStorage
            )
        }
    }

    /**
     * Depth-first search that returns the first node in the subtree equal to searchNode, or null
     * when there is none.
     */
    fun findNode(
        searchNode: VNode,
        parentNode: VNode,
    ): VNode? {
        if (searchNode == parentNode) return parentNode
        for (node in parentNode.childrenNodes) {
            // The elvis continue moves past children whose subtree has no match, so the loop
            // returns on the first match it finds.
            return findNode(searchNode, node) ?: continue
        }
        return null
    }

    fun getFolderSize(localName: String): Long {
        return storage.lastModified(BackupKey(localBackupFolder, localName))
    }

    /**
     * In clone mode it tries "World copy1", "World copy2" and so on for "World". Otherwise it
     * draws generated names, with idx unused, until one has no folder in the local backup folder.
     * It keeps looping until a free name turns up.
     */
    fun uniqueName(originalName: String, cloneMode: Boolean): String {
        var idx = 1
        while (true) {
            val candidate = if (cloneMode) "$originalName copy" + idx else NameGenerator.generate()
            val folder = BackupKey(localBackupFolder.path, candidate)
            if (!storage.exists(folder)) {
                return candidate
            }

            idx++
        }
    }

    private class McWorldFilter : ItemFilterBase {
        override fun accept(dir: BackupKey, name: String): Boolean {
            // Matches names ending in ".mcworld" in any letter case, compared under Locale.ROOT.
            return name.lowercase(Locale.ROOT).endsWith(".mcworld")
        }
    }

    /**
     * Gives <installation root>/installs/<name>.mcworld and creates the installs folder on every
     * call.
     */
    fun installPath(name: String): BackupKey {
        val ns = config.installationStorage
        val safeName = "$name.mcworld"
        val installsRoot = BackupKey(ns.root(), "installs")
        ns.createFolder(installsRoot)
        return BackupKey(installsRoot, safeName)
    }

    fun installPathFor(fileNode: FileNode): BackupKey {
        // Builds the name from the node's name without its hash, passed through
        // FileNames.toFileName.
        val name = FileNames.toFileName(fileNode.getNameWithoutHash(false))
        return installPath(name)
    }

    /**
     * Deletes .mcworld entries under installs that were last modified more than 10 minutes ago
     * (10*60*1000 = 600000 ms). The cutoff is recomputed for each entry.
     */
    fun cleanupStaleInstalls() {
        val ns = config.installationStorage
        val installsRoot = BackupKey(ns.root(), "installs")
        val entries = ns.listFolders(installsRoot, McWorldFilter())
        DebugObj.isDebugMode()
        for (entry in entries) {
            val cutoff = System.currentTimeMillis() - 10 * 60 * 1000L
            if (ns.lastModified(entry) > cutoff) continue
            ns.delete(entry)
        }
    }

    fun evictCache(fileNode: FileNode) {
        // Node id 7 with revision 3 gives the cache key "7_3".
        val cacheKey = "${fileNode.id}_${fileNode.revision}"
        Cache.store.remove(cacheKey)
    }

    /**
     * Equality compares only localBackupFolder. Class identity is checked first, so subclasses
     * never match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BackupContext

        return localBackupFolder == other.localBackupFolder
    }

    /**
     * Combines the localBackupFolder hash with the rootNode hash, using the usual multiplier of
     * 31.
     */
    override fun hashCode(): Int {
        var result = localBackupFolder.hashCode()
        result = 31 * result + rootNode.hashCode()
        return result
    }
}
