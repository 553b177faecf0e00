/*
 * Keeps quota rows in the quotaItem table and looks them up by key. findByKey returns a
 * FindByKeyQuery, registered on keyQueryListeners, whose execute issues the SELECT and whose
 * mapper builds a SharedFileRow from six columns. insert and clear change the table and then
 * notify the key and table listener lists together, both reached through
 * database.quotaItemQueries.
 */
package com.talmedex.backup.database.BCShared

import com.squareup.sqldelight.TransacterImpl
import db.SqlCursor
import db.SqlDriver
import model.SharedFileDao
import model.SharedFileRow
import query.Query
import storage.Database
import java.util.concurrent.CopyOnWriteArrayList

internal class QuotaItemQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), SharedFileDao {
  private val keyQueryListeners: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList<Query<*>>()

  /**
   * No query shown registers here; it is only joined with keyQueryListeners when insert or clear
   * notifies.
   */
  private val tableQueryListeners: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList<Query<*>>()

  override fun findByKey(key: String?): Query<SharedFileRow> {
    val mapper: (Long, String?, Int, Int, Long, Long) -> SharedFileRow = { uid, key_, freeAmount, usedAmount, createdAt, updatedAt ->
      SharedFileRow(
        uid,
        key_,
        freeAmount,
        usedAmount,
        createdAt,
        updatedAt
      )
    }
    // Columns map by position; the two amounts are narrowed with toInt, keeping only the low 32
    // bits, so 4294967297 becomes 1.
    return FindByKeyQuery(key) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1),
        cursor.getLong(2)!!.toInt(),
        cursor.getLong(3)!!.toInt(),
        cursor.getLong(4)!!,
        cursor.getLong(5)!!
      )
    }
  }

  override fun insert(
    uid: Long?,
    key: String?,
    usedAmount: Int,
    createdAt: Long,
    updatedAt: Long
  ) {
    // With no column list, the six values fill the table's columns in declared order, so the
    // binding order must match the schema.
    driver.W(-253239862, """
    |INSERT OR REPLACE
    |INTO quotaItem VALUES (?,?,?,?,?,?)
    """.trimMargin()) {
      bindLong(1, uid)
      bindString(2, key)
      // freeAmount is always stored as 0
      bindLong(3, 0L)
      bindLong(4, usedAmount.toLong())
      bindLong(5, createdAt)
      bindLong(6, updatedAt)
    }
    notifyQueries(-253239862) {
      // The plus operator builds one combined list, so queries on either list are notified.
      database.quotaItemQueries.keyQueryListeners + database.quotaItemQueries.tableQueryListeners
    }
  }

  override fun clear() {
    driver.W(1648784668, """DELETE FROM quotaItem""", null)
    notifyQueries(1648784668) {
      database.quotaItemQueries.keyQueryListeners + database.quotaItemQueries.tableQueryListeners
    }
  }

  private inner class FindByKeyQuery<out T : Any>(
    public val key: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(keyQueryListeners, mapper) {
    /**
     * A null key needs IS, because "= NULL" never matches in SQL; LIMIT 1 returns at most one row.
     */
    override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT * FROM quotaItem WHERE key ${ if (key == null) "IS" else "=" } ? LIMIT 1
    """.trimMargin(), 1) {
      bindString(1, key)
    }

    override fun toString(): String = "QuotaItem.sq:findByKey"
  }
}
