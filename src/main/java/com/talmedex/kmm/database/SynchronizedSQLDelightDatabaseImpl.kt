/*
 * Wraps each database operation of the SQLDelight-backed implementation in a synchronized block on
 * one monitor object, so calls from several threads reach the shared DAOs and the cached setup id
 * one at a time. Most overrides delegate to the superclass inside the lock, and the rest repeat
 * its queries inline through the inherited lazy DAO getters. JVM monitors are reentrant, so a
 * locked method that calls another locked one takes the lock again on the same thread without
 * blocking. Examples are getBackupDataForNode calling getBackupByFilename and getAllBackups
 * calling getSetupId.
 */
package com.talmedex.kmm.database

import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.database.data.BackupData
import com.talmedex.backup.base.database.data.EventData
import com.talmedex.backup.base.database.data.SharedData
import com.talmedex.backup.base.remotefilesystem.FileNode
import com.talmedex.backup.base.remotefilesystem.MergeStatus
import com.talmedex.backup.base.revision.Revision
import com.talmedex.kmm.database.sqldelight.SQLDelightDatabaseImpl
import d4.WorkInputData
import k4.BackupKey
import t3.SQLDelightDatabase

class SynchronizedSQLDelightDatabaseImpl(
    database: SQLDelightDatabase,
    backupFolder: BackupKey,
) : SQLDelightDatabaseImpl(database, backupFolder) {

    // every database access below is serialized on this lock
    val writeLock = { }

    override fun recordEvent(
        fileNode: FileNode,
        workInput: WorkInputData?,
    ) {
        synchronized(writeLock) {
            val fileNodeId = fileNode.getId()
            synchronized(writeLock) {
                // Calls saveEvent directly, inside a nested block that re-enters the monitor the
                // outer block already holds, with the same fixed event type 14 and status 0 that
                // the superclass passes through recordEventById.
                saveEvent(fileNodeId, 14, 0, workInput)
            }
        }
    }

    override fun getEventData(fileNodeId: String): EventData = synchronized(writeLock) { super.getEventData(fileNodeId) }

    override fun getEventDataForNode(fileNode: FileNode): EventData = synchronized(writeLock) { getEventData(fileNode.getId()) }

    override fun recordEventById(
        fileNodeId: String,
        eventType: Int,
        status: Int,
        workInput: WorkInputData?,
    ) {
        synchronized(writeLock) {
            saveEvent(fileNodeId, eventType, status, workInput)
        }
    }

    override fun getSetupId(): Long {
        synchronized(writeLock) {
            // cachedSetupId starts at -1, so the first call reads or creates the setup row and
            // stores its id, and later calls return the stored value without a query. The check
            // and the store happen under one lock hold, so two threads cannot both run the lookup.
            if (cachedSetupId == -1L) {
                cachedSetupId = getBackupSetup().id
            }
            return cachedSetupId
        }
    }

    override fun getSetupCount(): Int {
        synchronized(writeLock) {
            // getBackupSetup inserts a setup row when the folder has none, so even this read can
            // write.
            return getBackupSetup().count
        }
    }

    override fun getSetupTimestamp(): Long {
        synchronized(writeLock) {
            return getBackupSetup().timestamp
        }
    }

    override fun removeSetup() {
        synchronized(writeLock) {
            val setup = getSetupDao().selectByFolder(backupFolder.path).executeAsOneOrNull()

            if (setup != null) {
                // The setup row is deleted only when its instanceCount is exactly 1; with no row,
                // or with a count of 2, nothing changes.
                if (setup.instanceCount == 1L) {
                    getSetupDao().deleteById(setup.id)
                }
            }
        }
    }

    override fun updateSetupTime() {
        synchronized(writeLock) {
            // The setup row is looked up, or created, first to get the id whose time is set to the
            // current wall-clock milliseconds.
            getSetupDao().updateTime(System.currentTimeMillis(), getBackupSetup().id)
        }
    }

    override fun setSetupStatus(status: Int) {
        synchronized(writeLock) {
            getSetupDao().updateStatus(status, getBackupSetup().id)
        }
    }

    override fun saveRevision(revision: Revision, time: Long, extra: String?) { synchronized(writeLock) { super.saveRevision(revision, time, extra) } }

    override fun hasBackups(): Boolean {
        synchronized(writeLock) {
            // selectAll is not filtered by setup, so rows of any setup make this true. The
            // superclass version goes through getAllBackups and sees only the current setup.
            return getBackupDao().selectAll().executeAsList().isNotEmpty()
        }
    }

    override fun getAllBackups(): List<BackupData> {
        synchronized(writeLock) {
            return getBackupDao().selectBySetup(getSetupId()).executeAsList().map { it.toBackupData() }
        }
    }

    override fun getBackupCount(): Int {
        synchronized(writeLock) {
            return getBackupDao().selectAll().executeAsList().size
        }
    }

    override fun getBackupByFilename(filename: String): BackupData? {
        synchronized(writeLock) {
            return getBackupDao().selectByPath(getSetupId(), filename).executeAsOneOrNull()?.toBackupData()
        }
    }

    override fun getBackupDataForNode(fileNode: FileNode): BackupData? {
        return synchronized(writeLock) {
            getBackupByFilename(fileNode.localName)
        }
    }

    override fun saveBackupItem(backupData: BackupData) {
        synchronized(writeLock) {
            super.saveBackupItem(backupData)
        }
    }

    override fun saveOrderData(orderId: String, developerPayload: String, originalJson: String, sku: String, state: Int) { synchronized(writeLock) { super.saveOrderData(orderId, developerPayload, originalJson, sku, state) } }

    override fun getLastRevisionTime(): Long {
        synchronized(writeLock) {
            // The single result row's time is nullable, and a null is returned as 0.
            return getBackupDao().selectLastTime(getSetupId()).executeAsOne().time ?: 0
        }
    }

    override fun clearAllTables() { synchronized(writeLock) { super.clearAllTables() } }

    override fun isFileNameBackedUp(fileName: String): Boolean {
        synchronized(writeLock) {
            // Only a status of exactly 1 counts; when no row matches, the safe call yields null,
            // which is not 1, so the result is false.
            return getBackupDao().selectByPath(getSetupId(), fileName).executeAsOneOrNull()?.status == 1
        }
    }

    override fun updateBackupStatus(fileNode: FileNode, flag: Boolean) { synchronized(writeLock) { super.updateBackupStatus(fileNode, flag) } }

    override fun getBackupIdForNode(fileNode: FileNode): Int {
        synchronized(writeLock) {
            // Returns the matching row's status column; executeAsOne throws when no row matches
            // the path in the current setup.
            return getBackupDao().selectByPath(getSetupId(), fileNode.localName).executeAsOne().status
        }
    }

    override fun deleteBackup(fileNode: FileNode) {
        synchronized(writeLock) {
            val dao = getBackupDao()
            // A missing row is ignored, so deleting a node that has no backup record changes
            // nothing.
            val backup = dao.selectByPath(getSetupId(), fileNode.localName).executeAsOneOrNull()
            if (backup != null) {
                dao.deleteById(backup.id)
            }
        }
    }

    override fun clearBackupItems() {
        synchronized(writeLock) {
            database.backupDao().removeAll()
        }
    }

    override fun getMergeStatus(fileNode: FileNode): MergeStatus {
        return synchronized(writeLock) {
            super.getMergeStatus(fileNode)
        }
    }

    override fun saveMergeStatus(node: FileNode, status: MergeStatus) {
        synchronized(writeLock) {
            super.saveMergeStatus(node, status)
        }
    }

    override fun saveSharedFile(fileId: String) {
        synchronized(writeLock) {
            super.saveSharedFile(fileId)
        }
    }

    override fun saveSharedData(
        node: FileNode,
        sharedFileId: String?,
        sharedItemName: String,
        sharedFileHash: String?,
        finalCopiedFileId: String
    ) {
        synchronized(writeLock) {
            super.saveSharedData(node, sharedFileId, sharedItemName, sharedFileHash, finalCopiedFileId)
        }
    }

    override fun getSharedData(fileNode: FileNode): SharedData? {
        return synchronized(writeLock) {
            super.getSharedData(fileNode)
        }
    }

    override fun deleteSharedData(node: FileNode) {
        synchronized(writeLock) {
            val otherSharedDao = getSharedDao()
            // The shared row is found by the current setup and the node's local name and removed
            // by its id; no row means no change.
            otherSharedDao.selectByName(getSetupId(), node.localName).executeAsOneOrNull()?.let { otherSharedDao.deleteById(it.id) }
        }
    }

    override fun deleteSharedItemById(id: Long) {
        synchronized(writeLock) {
            getBackupDao().removeSharedItem(id)
        }
    }

    override fun createFileNode(backupKey: BackupKey, context: BackupContext): FileNode? {
        return synchronized(writeLock) {
            super.createFileNode(backupKey, context)
        }
    }

    override fun deleteBackupItemById(id: Long) {
        synchronized(writeLock) {
            getBackupDao().removeItem(id)
        }
    }

    override fun isFileBackedUp(fileNode: FileNode): Boolean {
        synchronized(writeLock) {
            return isFileNameBackedUp(fileNode.localName)
        }
    }
}
