/*
 * Runs the sharedItem table's SQL through an SqlDriver: clearing it, deleting by uid, inserting or
 * replacing whole rows, and looking rows up by backup and file path. findByFilePath only builds a
 * query object, and its SELECT runs when that object executes. Each write runs its statement, then
 * calls notifyQueries with the same number and database.sharedItemQueries.queries, so listeners on
 * open lookups learn their results may have changed.
 */
package com.talmedex.backup.database.BCShared

import appdb.Database
import com.squareup.sqldelight.TransacterImpl
import dao.SharedItem
import dao.SharedItemQueries
import sqldriver.SqlCursor
import sqldriver.SqlDriver
import sqlquery.Query
import java.util.concurrent.CopyOnWriteArrayList

class SharedItemQueriesImpl : TransacterImpl, SharedItemQueries {
  val database: Database

  val driver: SqlDriver

  /**
   * FindByFilePathQuery registers each lookup in this list, and it is the list every write here
   * passes to notifyQueries.
   */
  val queries: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList()

  constructor(database: Database, driver: SqlDriver) : super(driver) {
    this.database = database
    this.driver = driver
  }

  override fun clear() {
    driver.execute(1585528127, """DELETE FROM sharedItem""", null)
    notifyQueries(1585528127) { database.sharedItemQueries.queries }
  }

  override fun findByFilePath(backupUid: Long, filePath: String?): Query<SharedItem> {
    val mapper: (Long, Long, String?, String?, Long, String?, Int, String?, String?, Int, Long, Long) -> SharedItem =
        { uid, rowBackupUid, rowFilePath, storageFileId, sharingTimestamp, link, expireDays, description,
            storageFilename, revision, createAt, updatedAt ->
      SharedItem(uid, rowBackupUid, rowFilePath, storageFileId, sharingTimestamp, link, expireDays, description,
          storageFilename, revision, createAt, updatedAt)
    }
    // Columns are read by position from SELECT *, so the indexes must follow the table's column
    // order. That order is the same one insert binds in. Index 6 (expireDays) and index 9
    // (revision) are read as Long and narrowed to Int. Any column read with !! throws if it holds
    // NULL.
    return FindByFilePathQuery(backupUid, filePath) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getString(2),
        cursor.getString(3),
        cursor.getLong(4)!!,
        cursor.getString(5),
        cursor.getLong(6)!!.toInt(),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getLong(9)!!.toInt(),
        cursor.getLong(10)!!,
        cursor.getLong(11)!!
      )
    }
  }

  override fun delete(uid: Long) {
    driver.execute(1929108729, """DELETE FROM sharedItem WHERE uid = ?""") {
        bindLong(1, uid) }
    notifyQueries(1929108729) { database.sharedItemQueries.queries }
  }

  override fun insert(
    uid: Long?,
    backupUid: Long,
    filePath: String?,
    storageFileId: String?,
    sharingTimestamp: Long,
    link: String?,
    description: String?,
    storageFilename: String?,
    revision: Int,
    createAt: Long,
    updatedAt: Long,
  ) {
    // OR REPLACE means a row that breaks a uniqueness constraint replaces the existing row instead
    // of failing. The twelve placeholders fill every column in table order.
    driver.execute(2080774663, """
        |INSERT OR REPLACE
        |INTO sharedItem VALUES (?,?,?,?,?,?,?,?,?,?,?,?)""".trimMargin()) {
        // A null uid is bound as SQL NULL.
        bindLong(1, uid)
              bindLong(2, backupUid)
              bindString(3, filePath)
              bindString(4, storageFileId)
              bindLong(5, sharingTimestamp)
              bindString(6, link)
              // expireDays is always stored as 2
              bindLong(7, 2)
              bindString(8, description)
              bindString(9, storageFilename)
              bindLong(10, revision.toLong())
              bindLong(11, createAt)
              bindLong(12, updatedAt) }
    notifyQueries(2080774663) { database.sharedItemQueries.queries }
  }

  inner class FindByFilePathQuery<out T : Any>(
    public val backupUid: Long,
    public val filePath: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(queries, mapper) {
    // A null filePath has to be matched with IS instead of =
    override fun execute(): SqlCursor = driver.executeQuery(null, """SELECT * FROM sharedItem WHERE backupUid = ? AND filePath ${ if (filePath == null) "IS" else "=" } ?""",
        2) {
        // For backupUid 7 and filePath "a/b", the SQL becomes "backupUid = ? AND filePath = ?"
        // with 7 and "a/b" bound. For a null path it becomes "filePath IS ?" with NULL bound, so
        // rows whose path is NULL match.
        bindLong(1, backupUid)
              bindString(2, filePath) }

    override fun toString(): String = "SharedItem.sq:findByFilePath"
  }
}
