/*
 * Implements the backup database on generated SQLDelight DAOs, scoping backup items, merge
 * statuses and shared items to one setup row keyed by the backup folder's path. Each DAO is
 * fetched from the database on first use and cached in a nullable field. Writes look up an
 * existing row by a natural key, such as path, local name, file id or node id, and pass its id to
 * upsert, so saving the same key again reuses that row. Events are kept as one row per file node
 * id, with extras stored as key=value pairs joined by &&.
 */
package com.talmedex.kmm.database.sqldelight

import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.database.data.BackupData
import com.talmedex.backup.base.database.data.EventData
import com.talmedex.backup.base.database.data.SharedData
import com.talmedex.backup.base.remotefilesystem.FileNode
import com.talmedex.backup.base.remotefilesystem.MergeStatus
import com.talmedex.backup.base.remotefilesystem.RemoteFileType
import com.talmedex.backup.base.revision.Revision
import d4.WorkInputData
import e2.BackupDao
import e2.BackupItemRow
import e2.BackupSetupRow
import e2.EventDao
import e2.MergeStatusDao
import e2.OrderDao
import e2.SetupDao
import e2.SharedDao
import e2.SharedFileDao
import e2.SharedItem
import h3.BackupDatabase
import j1.Logger
import k4.BackupKey
import t3.SQLDelightDatabase

open class SQLDelightDatabaseImpl(
    val database: SQLDelightDatabase,
    val backupFolder: BackupKey,
) : BackupDatabase {

    private var setupDao: SetupDao? = null
    private var backupDao: BackupDao? = null
    private var sharedFileDao: SharedFileDao? = null
    private var sharedDao: SharedDao? = null
    private var eventDao: EventDao? = null
    private var mergeStatusDao: MergeStatusDao? = null
    private var orderDao: OrderDao? = null

    /**
     * -1 means no setup id is cached yet; the synchronized subclass fills it on its first
     * getSetupId call.
     */
    var cachedSetupId: Long = -1

    override fun getSetupId(): Long {
        throw NullPointerException()
    }

    override fun getSetupCount(): Int {
        return getBackupSetup().count
    }

    override fun getSetupTimestamp(): Long {
        return getBackupSetup().timestamp
    }

    override fun removeSetup() {
        val setup = getSetupDao().selectByFolder(backupFolder.path).executeAsOneOrNull()

        if (setup != null) {
            var setupId = setup.id

            // Only a row with instanceCount exactly 1 is deleted; any other count leaves the setup
            // in place.
            if (setup.instanceCount == 1L) {
                getSetupDao().deleteById(setupId)
            }
        }
    }

    override fun updateSetupTime() {
        getSetupDao().updateTime(System.currentTimeMillis(), getBackupSetup().id)
    }

    override fun setSetupStatus(status: Int) {
        getSetupDao().updateStatus(status, getBackupSetup().id)
    }

    override fun saveRevision(revision: Revision, time: Long, extra: String?) {
        // The item is looked up by the revision's path within the current setup, so saving the
        // same path again keeps its row id.
        val existingItem = getBackupDao().selectByPath(getSetupId(), revision.getPath()).executeAsOneOrNull()

        val id = existingItem?.id
        // An existing row keeps its stored revision, status and filter. Only a new row takes the
        // revision from the Revision object, with status 0 and a null filter.
        val averageTime = existingItem?.revision ?: revision.getRevision()
        val failCount = existingItem?.status ?: 0
        val filterOut = existingItem?.filter

        // Writes the row as active with count 1, the current wall-clock time as timestamp, the
        // given time and extra, and a null metadata value, in the argument order saveBackupItem
        // also uses.
        getBackupDao().upsert(
            getSetupId(),
            id,
            revision.getPath(),
            extra,
            System.currentTimeMillis(),
            true,
            averageTime,
            1,
            time,
            failCount,
            filterOut,
            null
        )
    }

    override fun hasBackups(): Boolean = getAllBackups().isNotEmpty()

    override fun getAllBackups(): List<BackupData> {
        return getBackupDao().selectBySetup(getSetupId()).executeAsList().map { it.toBackupData() }
    }

    /**
     * selectAll is not filtered by setup, so this counts items of every setup.
     */
    override fun getBackupCount(): Int {
        return getBackupDao().selectAll().executeAsList().size
    }

    override fun getBackupByFilename(filename: String): BackupData? {
        return getBackupDao().selectByPath(getSetupId(), filename).executeAsOneOrNull()?.toBackupData()
    }

    override fun getBackupDataForNode(fileNode: FileNode): BackupData? {
        return getBackupByFilename(fileNode.localName)
    }

    override fun saveBackupItem(backupData: BackupData) {
        val dao = getBackupDao()
        // The lookup and the insert or update run in one SQLDelight transaction; passing false for
        // noEnclosing lets it run inside a transaction already open on the calling thread.
        dao.transaction(false) {
            val item = dao.selectByPath(getBackupSetup().id, backupData.path).executeAsOneOrNull()

            // A missing item is inserted with a null filter. An existing one is updated by its own
            // row id, and update is given no setup id or filter.
            if (item == null) {
                dao.upsert(
                    backupData.setupId,
                    backupData.id,
                    backupData.path,
                    backupData.extra,
                    backupData.timestamp,
                    backupData.active,
                    backupData.revision,
                    backupData.count,
                    backupData.time,
                    backupData.status,
                    null,
                    backupData.metadata
                )

                // Reads the row back by setup id and path so the caller's BackupData carries the
                // stored id; the id becomes null if that read finds nothing.
                backupData.id = dao.selectByPath(backupData.setupId, backupData.path).executeAsOneOrNull()?.id
            } else {
                // update existing backup item
                dao.update(
                    backupData.path,
                    backupData.extra,
                    backupData.timestamp,
                    backupData.active,
                    backupData.revision,
                    backupData.count,
                    backupData.time,
                    backupData.status,
                    item.id,
                )
            }
        }
    }

    override fun saveOrderData(orderId: String, developerPayload: String, originalJson: String, sku: String, state: Int) {
        // Looked up by order id so that saving the same order again reuses its row id.
        val existing = getOrderDao().selectByOrderId(orderId).executeAsOneOrNull()
        getOrderDao().upsert(
            existing?.id,
            orderId,
            originalJson,
            developerPayload,
            state,
            sku,
        )
    }

    override fun getLastRevisionTime(): Long {
        return getBackupDao().selectLastTime(getSetupId()).executeAsOne().time ?: 0
    }

    override fun clearAllTables() {
        database.orderDao().clear()
        database.backupDao().clear()
        database.setupDao().clear()
        database.mergeStatusDao().clear()
        database.sharedFileDao().clear()
        database.sharedDao().clear()
        database.auxiliaryDao().clear()
        database.eventDao().clear()
    }

    override fun isFileNameBackedUp(fileName: String): Boolean {
        return getBackupDao().selectByPath(getSetupId(), fileName).executeAsOneOrNull()?.status == 1
    }

    override fun isFileBackedUp(fileNode: FileNode): Boolean {
        return isFileNameBackedUp(fileNode.localName)
    }

    /**
     * There are three cases. With no row, only the event is recorded. A row with status 0 is
     * marked backed up and the event recorded, and any other status records no event. flag adds
     * markSucceeded only when a row exists, whatever its status.
     */
    override fun updateBackupStatus(fileNode: FileNode, flag: Boolean) {
        val backup = getBackupDao().selectByPath(getSetupId(), fileNode.localName).executeAsOneOrNull()
        if (backup == null) {
            saveEvent(fileNode.getId(), 14, 0, null)
        } else {
            if (backup.status == 0) {
                // the item was not backed up before. Save an event in the database
                getBackupDao().markBackedUp(backup.id)
                saveEvent(fileNode.getId(), 14, 0, null)
            }

            if (flag) {
                getBackupDao().markSucceeded(backup.id)
            }
        }
    }

    override fun getBackupIdForNode(fileNode: FileNode): Int {
        // executeAsOne throws when no row matches; the Long id is narrowed with toInt.
        return getBackupDao().selectByPath(getSetupId(), fileNode.localName).executeAsOne().id.toInt()
    }

    override fun deleteBackup(fileNode: FileNode) {
        val dao = getBackupDao()
        val backup = dao.selectByPath(getSetupId(), fileNode.localName).executeAsOneOrNull()
        if (backup != null) {
            dao.deleteById(backup.id)
        }
    }

    override fun deleteBackupItemById(id: Long) {
        getBackupDao().removeItem(id)
    }

    override fun clearBackupItems() {
        database.backupDao().removeAll()
    }

    override fun getMergeStatus(fileNode: FileNode): MergeStatus {
        if (mergeStatusDao == null) {
            mergeStatusDao = database.mergeStatusDao()
        }
        val existingItem = mergeStatusDao!!.selectByName(fileNode.localName, getSetupId()).executeAsOneOrNull()

        return if (existingItem != null) {
            // The stored integer is the ordinal written by saveMergeStatus, mapped back by
            // position in MergeStatus.values(); with no row the result is Unknown.
            MergeStatus.values()[existingItem!!.status]
        } else {
            MergeStatus.Unknown
        }
    }

    override fun saveMergeStatus(node: FileNode, status: MergeStatus) {
        if (mergeStatusDao == null) {
            mergeStatusDao = database.mergeStatusDao()
        }
        val existingRow = mergeStatusDao!!.selectByName(node.localName, getSetupId()).executeAsOneOrNull()

        // Storing the ordinal ties saved rows to the enum's declaration order, so reordering
        // MergeStatus constants changes what existing rows mean.
        mergeStatusDao!!.upsert(
            existingRow?.let { it.id },
            getSetupId(),
            status.ordinal, // index
            node.getId(),
            node.localName
        )
    }

    override fun saveSharedFile(fileId: String) {
        if (sharedFileDao == null) {
            sharedFileDao = database.sharedFileDao()
        }
        val existingRow = sharedFileDao!!.selectByFileId(fileId).executeAsOneOrNull()

        val rowId = existingRow?.let { it.id }
        val currentTimeMillis = System.currentTimeMillis()

        // A new row starts at 0 + 1 = 1, and a row with count 3 becomes 4. createdTime comes from
        // the first save, and the last argument records this save's time.
        sharedFileDao!!.upsert(
            rowId,
            fileId,
            (existingRow?.let { it.count } ?: 0) + 1,
            existingRow?.let { it.createdTime } ?: currentTimeMillis,
            currentTimeMillis
        )
    }

    override fun saveSharedData(
        node: FileNode,
        sharedFileId: String?,
        sharedItemName: String,
        sharedFileHash: String?,
        finalCopiedFileId: String
    ) {
        val otherSharedDao = getSharedDao()!!

        // The row is keyed by current setup and local name. createdTime is carried over from it,
        // or set to now for a new row, and the node's current revision is stored.
        val existingRow = otherSharedDao.selectByName(getSetupId(), node.localName).executeAsOneOrNull()

        val rowId = existingRow?.let { it.id }
        val currentTimeMillis = System.currentTimeMillis()

        otherSharedDao.upsert(
            rowId,
            getSetupId(),
            node.localName,
            finalCopiedFileId,
            System.currentTimeMillis(),
            sharedFileHash,
            sharedFileId,
            sharedItemName,
            node.getRevision(),
            existingRow?.let { it.createdTime } ?: currentTimeMillis,
            currentTimeMillis,
        )
    }

    override fun getSharedData(fileNode: FileNode): SharedData? {
        return getSharedDao()!!.selectByName(getSetupId(), fileNode.localName).executeAsOneOrNull()?.toSharedData()
    }

    override fun deleteSharedData(node: FileNode) {
        val otherSharedDao = getSharedDao()!!

        otherSharedDao.selectByName(getSetupId(), node.localName).executeAsOneOrNull()?.let {
            otherSharedDao.deleteById(it.id)
        }
    }

    override fun deleteSharedItemById(id: Long) {
        getBackupDao().removeSharedItem(id)
    }

    override fun recordEvent(fileNode: FileNode, workInput: WorkInputData?) {
        val fileNodeId = fileNode.getId()
        recordEventById(fileNodeId, 14, 0, workInput)
    }

    override fun getEventData(fileNodeId: String): EventData {
        if (eventDao == null) {
            eventDao = database.eventDao()
        }
        // The age limit is 180000 ms (1000 * 60 * 3). A row written 179 s ago is returned, while
        // one written 181 s ago gives the same empty result as no row at all.
        val row = eventDao!!.selectByNodeId(fileNodeId).executeAsOneOrNull()

        // only events from the last three minutes are reported
        if (row != null && System.currentTimeMillis() - row.time <= 1000 * 60 * 3) {
            val event = EventData()
            event.id = row.id
            event.type = row.type
            event.status = row.status

            // extras are stored as key=value pairs joined by &&
            val extras = row.extras
            // workInput is set only when the row has extras; otherwise it keeps EventData's
            // default.
            if (extras != null) {
                val map = LinkedHashMap<String, String>()
                // For extras "workManagerUUID=u1&&workDetailsVersion=2" the map gets two entries;
                // each piece is split on every "=" and only its first two parts are used.
                for (elements in extras.split("&&")) {
                    val keyValue = elements.split("=")
                    map.set(keyValue.get(0), keyValue.get(1))
                }
                // A missing UUID or exception becomes an empty string and a missing version
                // becomes null; toInt throws on a version that is not a number.
                event.workInput = WorkInputData(
                    map.get("workManagerUUID") ?: "",
                    map.get("exception") ?: "",
                    map.get("workDetailsVersion")?.toInt()
                )
            }
            return event
        } else {
            // A missing or older row yields an event with type and status 0 and its id left at the
            // default.
            val event = EventData()
            event.type = 0
            event.status = 0
            return event
        }
    }

    override fun getEventDataForNode(fileNode: FileNode): EventData {
        return getEventData(fileNode.getId())
    }

    override fun recordEventById(
        fileNodeId: String,
        eventType: Int,
        status: Int,
        workInput: WorkInputData?,
    ) {
        saveEvent(
            fileNodeId,
            eventType,
            status,
            workInput,
        )
    }

    /**
     * Keeps one event row per file node id: the existing row's id goes to upsert, so a new event
     * takes over that row with the current time. It is protected so the synchronized subclass can
     * call it inside its own lock.
     */
    protected fun saveEvent(
        fileNodeId: String,
        eventType: Int,
        status: Int,
        workInput: WorkInputData?,
    ) {
        if (eventDao == null) {
            eventDao = database.eventDao()
        }
        val existingRow = eventDao!!.selectByNodeId(fileNodeId).executeAsOneOrNull()

        // without work input the extras of the existing row are kept
        fun createExtras(workInput: WorkInputData?): String? {
            var newExtras = ""

            // Each non-null field is appended through appendExtra under the same keys getEventData
            // reads back: workManagerUUID, exception and workDetailsVersion.
            workInput?.let { workInput ->
                (workInput.workManagerUUID)?.let { uuid ->
                    newExtras = workInput.appendExtra("workManagerUUID" to uuid, newExtras)
                }

                (workInput.exception)?.let { exception ->
                    newExtras = workInput.appendExtra("exception" to exception, newExtras)
                }

                (workInput.workDetailsVersion)?.let { version ->
                    newExtras = workInput.appendExtra("workDetailsVersion" to version.toString(), newExtras)
                }
            }

            // A non-null workInput whose three fields are all null still writes an empty string,
            // replacing the old extras; a new row saved with a null workInput gets null.
            return workInput?.let { newExtras } ?: existingRow?.extras
        }

        eventDao!!.upsert(
            existingRow?.let { it.id },
            eventType,
            fileNodeId,
            status,
            System.currentTimeMillis(),
            createExtras(workInput)
        )
    }

    /**
     * Fetches the DAO from the database on the first call and returns the cached one after that.
     */
    fun getSetupDao(): SetupDao {
        if (setupDao == null) {
            setupDao = database.setupDao()
        }
        return setupDao!!
    }

    fun getBackupDao(): BackupDao {
        if (backupDao == null) {
            backupDao = database.backupDao()
        }
        return backupDao!!
    }

    fun getSharedDao(): SharedDao {
        if (sharedDao == null) {
            sharedDao = database.sharedDao()
        }
        return sharedDao!!
    }

    private fun getOrderDao(): OrderDao {
        if (orderDao == null) {
            orderDao = database.orderDao()
        }
        return orderDao!!
    }

    /**
     * Finds the setup row for the folder path, inserting one and reading it back when absent;
     * executeAsOne then requires that read to find exactly one row. Any caller of this method may
     * therefore write.
     */
    fun getBackupSetup(): BackupSetupRow {
        val dao = getSetupDao()
        var setup = dao.selectByFolder(backupFolder.path).executeAsOneOrNull()
        if (setup == null) {
            Logger.log("SQLDelightDatabaseImpl", " ----------------------------------------------------------------- ")
            Logger.log("SQLDelightDatabaseImpl", "   Creating a new backup setup for " + backupFolder.path)
            Logger.log("SQLDelightDatabaseImpl", " ----------------------------------------------------------------- ")
            Logger.log("SQLDelightDatabaseImpl", "")
            dao.insert(backupFolder.path)
            setup = dao.selectByFolder(backupFolder.path).executeAsOne()
        }
        return setup
    }

    override fun createFileNode(backupKey: BackupKey, context: BackupContext): FileNode? {
        val row = getBackupDao().selectByPath(getSetupId(), backupKey.getFileName()).executeAsOneOrNull()
        if (row == null) {
            return null
        } else {
            val data = row.toBackupData()
            // The remote name is built from the row's stored path, revision and time, not from the
            // key itself.
            val remoteName = context.buildRemoteName(
                RemoteFileType.CONTENT,
                data.path,
                data.revision,
                data.time
            )
            // The third segment of the remote name, split on "/", becomes the third FileNode
            // argument. For "a/b/c" that is "c", and a name with fewer than three segments throws.
            return remoteName.split("/").toTypedArray().let {
                FileNode(
                    context.getRootNode(),
                    remoteName,
                    it[2],
                    null,
                    0,
                    false,
                    true,
                    context.getFolderSize(data.path),
                    context,
                    true,
                    null
                )
            }
        }
    }

    fun BackupItemRow.toBackupData(): BackupData {
        // path is nullable in the row, and a row with a null path throws here.
        return BackupData(setupId, id, path!!, extra, timestamp, active, revision, count, time, status, metadata)
    }

    private fun SharedItem.toSharedData(): SharedData {
        return SharedData(
            id,
            setupId,
            fileName,
            finalCopiedFileId,
            sharedTime,
            sharedFileHash,
            sharedFileId,
            sharedItemName,
            revision,
            state,
            createdTime,
            updatedTime
        )
    }
}
