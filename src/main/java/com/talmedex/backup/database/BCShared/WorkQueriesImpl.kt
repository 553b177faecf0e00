/*
 * Runs the work table's SQL through an SqlDriver: clearing it, inserting or replacing rows, and
 * looking up an event row by file node id. Lookups from findByFileId register in
 * findByFileIdQueries. clear and insert both pass that list, together with queries, to
 * notifyQueries, so open lookups hear of every change made here.
 */
package com.talmedex.backup.database.BCShared

import appdb.Database
import com.squareup.sqldelight.TransacterImpl
import dao.EventRow
import dao.WorkQueries
import sqldriver.SqlCursor
import sqldriver.SqlDriver
import sqlquery.Query
import java.util.concurrent.CopyOnWriteArrayList

class WorkQueriesImpl : TransacterImpl, WorkQueries {
  val database: Database

  val driver: SqlDriver

  /**
   * Only FindByFileIdQuery adds to this list, which is kept apart from queries.
   */
  val findByFileIdQueries: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList()

  val queries: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList()

  constructor(database: Database, driver: SqlDriver) : super(driver) {
    this.database = database
    this.driver = driver
  }

  override fun clear() {
    driver.execute(590715238, """DELETE FROM work""", null)
    // Joining both lists means one call reaches every query of either kind after the delete.
    notifyQueries(590715238) { database.workQueries.queries +
        database.workQueries.findByFileIdQueries }
  }

  override fun findByFileId(fileNodeId: String?): Query<EventRow> {
    val mapper: (Long, Int, String?, Int, Long, String?) -> EventRow =
        { uid, event, rowFileNodeId, pct, whenTimestamp, details ->
      EventRow(uid, event, rowFileNodeId, pct, whenTimestamp, details)
    }
    // Indexes follow the column order that insert binds. event (1) and pct (3) are read as Long
    // and narrowed to Int, and !! throws on NULL in those columns.
    return FindByFileIdQuery(fileNodeId) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!.toInt(),
        cursor.getString(2),
        cursor.getLong(3)!!.toInt(),
        cursor.getLong(4)!!,
        cursor.getString(5)
      )
    }
  }

  override fun insert(
    uid: Long?,
    event: Int,
    fileNodeId: String?,
    pct: Int,
    whenTimestamp: Long,
    details: String?,
  ) {
    // OR REPLACE turns a uniqueness conflict into replacing the old row. A null uid is bound as
    // SQL NULL.
    driver.execute(1306346176, """
        |INSERT OR REPLACE
        |INTO work VALUES (?,?,?,?,?,?)""".trimMargin()) {
        bindLong(1, uid)
              bindLong(2, event.toLong())
              bindString(3, fileNodeId)
              bindLong(4, pct.toLong())
              bindLong(5, whenTimestamp)
              bindString(6, details) }
    notifyQueries(1306346176) { database.workQueries.queries +
        database.workQueries.findByFileIdQueries }
  }

  inner class FindByFileIdQuery<out T : Any>(
    public val fileNodeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(findByFileIdQueries, mapper) {
    // A null fileNodeId has to be matched with IS instead of =
    override fun execute(): SqlCursor = driver.executeQuery(null, """SELECT * FROM work WHERE fileNodeId ${ if (fileNodeId == null) "IS" else "=" } ? LIMIT 1""",
        1) {
        // LIMIT 1 in the statement caps the result at one row even when several rows share this
        // fileNodeId.
        bindString(1, fileNodeId) }

    override fun toString(): String = "Work.sq:findByFileId"
  }
}
