/*
 * Holds the transferItem table's statements; clear is its only statement here. Like the other
 * query classes, it notifies the queries in its own list once the delete has run.
 */
package com.talmedex.backup.database.BCShared

import appdb.Database
import com.squareup.sqldelight.TransacterImpl
import dao.TransferItemQueries
import sqldriver.SqlDriver
import sqlquery.Query
import java.util.concurrent.CopyOnWriteArrayList

class TransferItemQueriesImpl : TransacterImpl, TransferItemQueries {
  val database: Database

  val driver: SqlDriver

  val queries: CopyOnWriteArrayList<Query<*>> = CopyOnWriteArrayList()

  constructor(database: Database, driver: SqlDriver) : super(driver) {
    this.database = database
    this.driver = driver
  }

  override fun clear() {
    driver.execute(1272233337, """DELETE FROM transferItem""", null)
    // Listeners on queries in this list are told after the delete, so they can reload and see the
    // empty table.
    notifyQueries(1272233337) { database.transferItemQueries.queries }
  }
}
