/*
 * Runs SQL against the backupItem table through the driver and keeps lists of live queries to
 * refresh after changes. Each write method executes one statement and then calls notifyQueries
 * with the same number, passing the union of this object's six listener lists plus
 * revisionListeners from database.revisionQueries. Each read method returns a Query subclass that
 * registers in one listener list and only touches the driver when executed. The mappers turn each
 * cursor row into a BackupItemRow or RevisionRow by column position.
 */
package com.talmedex.backup.database.BCShared

import com.squareup.sqldelight.TransacterImpl
import db.Database
import query.Query
import schema.BackupItemQueries
import schema.BackupItemRow
import schema.RevisionRow
import sql.SqlCursor
import sql.SqlDriver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Extends TransacterImpl, so notifyQueries and transaction support come from there. It needs the
 * Database to reach the listener lists of the other query objects.
 */
internal class BackupItemQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), BackupItemQueries {
  init {
    // Allocated but never stored
    CopyOnWriteArrayList<Query<*>>()
  }

  /**
   * Queries from findByBackupUid register here; every write method in this class notifies this
   * list.
   */
  internal val backupUidListeners: MutableList<Query<*>> = CopyOnWriteArrayList()

  /**
   * FindByStatusQuery instances register here.
   */
  internal val statusListeners: MutableList<Query<*>> = CopyOnWriteArrayList()

  /**
   * No query in this class adds itself to this list, yet every write here still notifies it.
   */
  internal val itemListeners: MutableList<Query<*>> = CopyOnWriteArrayList()

  /**
   * FindByFilePathQuery instances register here.
   */
  internal val filePathListeners: MutableList<Query<*>> = CopyOnWriteArrayList()

  /**
   * GetLastAddedWorldTimestampQuery instances register here.
   */
  internal val lastTimestampListeners: MutableList<Query<*>> = CopyOnWriteArrayList()

  /**
   * Only notified by writes here; nothing in this class adds to it.
   */
  internal val changeListeners: MutableList<Query<*>> = CopyOnWriteArrayList()

  override fun deleteDuplicatePaths() {
    // Keeps the lowest uid in each (backupUid, filePath) group. For example, rows with uids 3 and
    // 7, both in backup 1 with path "a", keep uid 3 and lose uid 7. SQLite groups NULL paths
    // together, so rows with a null path in the same backup also collapse to one.
    driver.execute(-886530087,
        """DELETE FROM backupItem WHERE uid NOT IN (SELECT MIN(uid) FROM backupItem GROUP BY backupUid,filePath)""",
        null)
    // Notification runs after the statement so that listeners re-query the changed table and not
    // the old one.
    notifyQueries(-886530087) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun clear() {
    // Removes the rows of every backup, not just one backupUid.
    driver.execute(10900226, """DELETE FROM backupItem""", null)
    notifyQueries(10900226) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun insert(
    backupUid: Long,
    uid: Long?,
    filePath: String?,
    originalFilePath: String?,
    lastBackupTimestamp: Long,
    backed: Boolean,
    revision: Int,
    verified: Int,
    changeHash: Long,
    status: Int,
    fileNodeId: String?,
    previousFilePath: String?
  ) {
    // The VALUES list is positional, so the bind order must follow the table's column order; the
    // mappers below read the columns back in that same order (0 backupUid, 1 uid, and so on). On a
    // key conflict, OR REPLACE swaps in the new row in place of the old one and does not fail.
    driver.execute(511949988, """INSERT OR REPLACE INTO backupItem VALUES (?,?,?,?,?,?,?,?,?,?,?,?)""") {
      bindLong(1, backupUid)
      bindLong(2, uid)
      bindString(3, filePath)
      bindString(4, originalFilePath)
      bindLong(5, lastBackupTimestamp)
      // Booleans are stored as 1 or 0; the mappers read them back with == 1L, so any value other
      // than 1 reads as false.
      bindLong(6, if (backed) 1L else 0L)
      bindLong(7, revision.toLong())
      bindLong(8, verified.toLong())
      bindLong(9, changeHash)
      bindLong(10, status.toLong())
      bindString(11, fileNodeId)
      bindString(12, previousFilePath)
    }
    // Like the other writes, this one also notifies revisionListeners.
    notifyQueries(511949988) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun updateChangeHash(uid: Long) {
    // The change hash is always reset to 0
    driver.execute(180629170, """UPDATE backupItem SET changeHash = ? WHERE uid = ?""") {
      bindLong(1, 0L)
      bindLong(2, uid)
    }
    notifyQueries(180629170) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun update(
    filePath: String?,
    originalFilePath: String?,
    lastBackupTimestamp: Long,
    backed: Boolean,
    revision: Int,
    verified: Int,
    changeHash: Long,
    status: Int,
    uid: Long
  ) {
    // trimMargin strips the leading | markers from the SQL text. This statement leaves backupUid
    // and previousFilePath unchanged.
    driver.execute(856896180, """
    |UPDATE backupItem SET
    |filePath = ?, originalFilePath = ?, lastBackupTimestamp = ?, backed = ?, revision = ?, verified  = ?, changeHash  = ?, status  = ?, fileNodeId  = ? WHERE uid = ?
    """.trimMargin()) {
      bindString(1, filePath)
      bindString(2, originalFilePath)
      bindLong(3, lastBackupTimestamp)
      bindLong(4, if (backed) 1L else 0L)
      bindLong(5, revision.toLong())
      bindLong(6, verified.toLong())
      bindLong(7, changeHash)
      bindLong(8, status.toLong())
      // fileNodeId is always cleared on update
      bindString(9, null)
      // uid is the last parameter because the WHERE clause follows the nine SET columns.
      bindLong(10, uid)
    }
    notifyQueries(856896180) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun removeFromBackup(uid: Long) {
    // The row is kept but reset: status 0 drops it out of findByStatus, and timestamp 0 stops it
    // raising the MAX in getLastAddedWorldTimestamp.
    driver.execute(1990091227, """UPDATE backupItem SET lastBackupTimestamp = 0, status = 0, backed = 0 WHERE uid = ?""") {
      bindLong(1, uid)
    }
    notifyQueries(1990091227) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun updateStatus(uid: Long) {
    // The status is always set to 1
    driver.execute(377100230, """UPDATE backupItem SET status = ? WHERE uid = ?""") {
      bindLong(1, 1L)
      bindLong(2, uid)
    }
    notifyQueries(377100230) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  /**
   * MAX returns NULL when the backup has no rows. The column is read without a null assertion, so
   * the RevisionRow then carries null instead of throwing.
   */
  override fun getLastAddedWorldTimestamp(backupUid: Long): Query<RevisionRow> = GetLastAddedWorldTimestampQuery(backupUid) { cursor ->
    RevisionRow(
      cursor.getLong(0)
    )
  }

  /**
   * A NULL in any column read with !! throws NullPointerException while the row is mapped; only
   * filePath, originalFilePath, fileNodeId and previousFilePath may be null.
   */
  override fun findByBackupUid(backupUid: Long): Query<BackupItemRow> = FindByBackupUidQuery(backupUid) { cursor ->
    BackupItemRow(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!! == 1L,
      cursor.getLong(6)!!.toInt(),
      cursor.getLong(7)!!.toInt(),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!.toInt(),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * The query always filters on status 1, the value that updateStatus writes.
   */
  override fun findByStatus(): Query<BackupItemRow> = FindByStatusQuery { cursor ->
    BackupItemRow(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!! == 1L,
      cursor.getLong(6)!!.toInt(),
      cursor.getLong(7)!!.toInt(),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!.toInt(),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  override fun markAllAsUnverified(backupUid: Long) {
    // Resets verified for every row of one backup. Used with deleteAllUnverified, this removes the
    // rows whose verified value is not set to nonzero again between the two calls.
    driver.execute(597693404, """UPDATE backupItem SET verified = 0 WHERE backupUid = ?""") {
      bindLong(1, backupUid)
    }
    notifyQueries(597693404) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun deleteAllUnverified(backupUid: Long) {
    // Deletes only within the given backup; rows of other backups are kept even when their
    // verified value is 0.
    driver.execute(-1346553620, """DELETE FROM backupItem WHERE verified = 0 AND backupUid = ?""") {
      bindLong(1, backupUid)
    }
    notifyQueries(-1346553620) {
      database.backupItemQueries.statusListeners + database.backupItemQueries.itemListeners +
          database.backupItemQueries.filePathListeners + database.backupItemQueries.lastTimestampListeners +
          database.revisionQueries.revisionListeners + database.backupItemQueries.changeListeners +
          database.backupItemQueries.backupUidListeners
    }
  }

  override fun findByFilePath(backupUid: Long, filePath: String?): Query<BackupItemRow> = FindByFilePathQuery(backupUid, filePath) { cursor ->
    BackupItemRow(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!! == 1L,
      cursor.getLong(6)!!.toInt(),
      cursor.getLong(7)!!.toInt(),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!.toInt(),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * It is an inner class so that execute can use the outer driver and register in the outer
   * lastTimestampListeners list.
   */
  private inner class GetLastAddedWorldTimestampQuery<out T : Any>(
    public val backupUid: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(lastTimestampListeners, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(553111171,
        """SELECT MAX(lastBackupTimestamp) AS lastBackupTimestamp FROM backupItem WHERE backupUid = ?""",
        1) {
      bindLong(1, backupUid)
    }

    override fun toString(): String = "BackupItem.sq:getLastAddedWorldTimestamp"
  }

  private inner class FindByBackupUidQuery<out T : Any>(
    public val backupUid: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(backupUidListeners, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(1855782803,
        """SELECT * FROM backupItem WHERE backupUid = ?""", 1) {
      bindLong(1, backupUid)
    }

    override fun toString(): String = "BackupItem.sq:findByBackupUid"
  }

  private inner class FindByStatusQuery<out T : Any>(
    mapper: (SqlCursor) -> T
  ) : Query<T>(statusListeners, mapper) {
    /**
     * A fixed field instead of a parameter, so every instance selects status 1.
     */
    public val status: Int = 1

    override fun execute(): SqlCursor = driver.executeQuery(-1333913171,
        """SELECT * FROM backupItem WHERE status = ?""", 1) {
      bindLong(1, status.toLong())
    }

    override fun toString(): String = "BackupItem.sq:findByStatus"
  }

  private inner class FindByFilePathQuery<out T : Any>(
    public val backupUid: Long,
    public val filePath: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(filePathListeners, mapper) {
    /**
     * No number is passed because the SQL text changes with filePath. In SQL, "= NULL" never
     * matches, so a null path switches to IS, and bindString then binds NULL.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null,
        """SELECT * FROM backupItem WHERE backupUid = ? AND filePath ${if (filePath == null) "IS" else "="} ?""",
        2) {
      bindLong(1, backupUid)
      bindString(2, filePath)
    }

    override fun toString(): String = "BackupItem.sq:findByFilePath"
  }
}
