/*
 * Stores and looks up merge status rows in the merge table by file path and backup uid.
 * findByFilePath returns a FindByFilePathQuery, registered on queryListeners, whose execute issues
 * the SELECT and whose mapper builds a MergeStatusRow. insert and clear change the table and then
 * pass the listener list reached through database.mergeQueries to notifyQueries.
 */
package com.talmedex.backup.database.BCShared

import com.squareup.sqldelight.TransacterImpl
import db.SqlCursor
import db.SqlDriver
import model.MergeStatusDao
import model.MergeStatusRow
import query.Query
import storage.Database
import java.util.concurrent.CopyOnWriteArrayList

internal class MergeQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), MergeStatusDao {
  /**
   * Shared by every FindByFilePathQuery this instance creates; a CopyOnWriteArrayList lets
   * iteration run over a snapshot while entries change.
   */
  private val queryListeners: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList<Query<*>>()

  override fun findByFilePath(filePath: String?, backupUid: Long): Query<MergeStatusRow> {
    val mapper: (Long, Long, Int, String?, String?) -> MergeStatusRow = { uid, backupId, status, fileNodeId, filePath_ ->
      MergeStatusRow(
        uid,
        backupId,
        status,
        fileNodeId,
        filePath_
      )
    }
    // SELECT * yields columns in table order: uid, backupId, status, fileNodeId, filePath; status
    // is narrowed from Long with toInt.
    return FindByFilePathQuery(filePath, backupUid) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getLong(2)!!.toInt(),
        cursor.getString(3),
        cursor.getString(4)
      )
    }
  }

  override fun insert(
    uid: Long?,
    backupUid: Long,
    status: Int,
    fileNodeId: String?,
    filePath: String?
  ) {
    // INSERT OR REPLACE replaces a row whose key conflicts, such as an existing uid, instead of
    // failing.
    driver.W(-637829097, """
    |INSERT OR REPLACE
    |INTO merge(uid, backupUid, status, fileNodeId, filePath) VALUES (?,?,?,?,?)
    """.trimMargin()) {
      bindLong(1, uid)
      bindLong(2, backupUid)
      bindLong(3, status.toLong())
      bindString(4, fileNodeId)
      bindString(5, filePath)
    }
    notifyQueries(-637829097) { database.mergeQueries.queryListeners }
  }

  override fun clear() {
    driver.W(943641903, """DELETE FROM merge""", null)
    notifyQueries(943641903) { database.mergeQueries.queryListeners }
  }

  private inner class FindByFilePathQuery<out T : Any>(
    public val filePath: String?,
    public val backupUid: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(queryListeners, mapper) {
    /**
     * In SQL, "= NULL" never matches, so a null filePath switches the operator to IS; LIMIT 1
     * keeps at most one row.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT * FROM merge WHERE filePath ${ if (filePath == null) "IS" else "=" } ? AND backupUid = ? LIMIT 1
    """.trimMargin(), 2) {
      bindString(1, filePath)
      bindLong(2, backupUid)
    }

    override fun toString(): String = "Merge.sq:findByFilePath"
  }
}
