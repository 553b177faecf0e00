/*
 * Implements SetupDao over the backup table through a SqlDriver. Each write runs one SQL statement
 * and then calls notifyQueries from TransacterImpl with the combined listener lists, so any query
 * registered there is told to re-run. Reads return lazy FindByBasePathQuery objects that register
 * in basePathQueries and only hit the driver when executed. Every write notifies the same set of
 * lists: this object's allQueries and basePathQueries, plus queriesD through queriesI of
 * database.mainQueries.
 */
package com.talmedex.backup.database.BCShared

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import data.BackupSetupRow
import data.SetupDao
import db.Database
import java.util.concurrent.CopyOnWriteArrayList

internal class BackupQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), SetupDao {
  /**
   * Each FindByBasePathQuery adds itself here through the Query constructor, and every write
   * includes this list in its notification. CopyOnWriteArrayList lets listeners be added or
   * removed while a notification is iterating.
   */
  internal val basePathQueries: MutableList<Query<*>> = CopyOnWriteArrayList()

  /**
   * Nothing in this class adds to this list, but every write includes it in its notification.
   */
  internal val allQueries: MutableList<Query<*>> = CopyOnWriteArrayList()

  public override fun clear() {
    // Deletes every row and binds no parameters, hence the count of 0.
    driver.execute(-899709995, """DELETE FROM backup""", 0)
    notifyQueries(-899709995) {
      database.backupQueries.allQueries + database.mainQueries.queriesE +
          database.mainQueries.queriesF + database.backupQueries.basePathQueries +
          database.mainQueries.queriesG + database.mainQueries.queriesH +
          database.mainQueries.queriesI + database.mainQueries.queriesD
    }
  }

  public override fun updateLastBackupTime(lastBackupTime: Long, uid: Long) {
    // Parameter 1 is lastBackupTime and parameter 2 is uid. An unknown uid updates nothing, but
    // the listeners are still notified.
    driver.execute(702945670, """UPDATE backup SET lastBackupTime = ? WHERE uid = ?""", 2) {
      bindLong(1, lastBackupTime)
      bindLong(2, uid)
    }
    notifyQueries(702945670) {
      database.backupQueries.allQueries + database.mainQueries.queriesE +
          database.mainQueries.queriesF + database.backupQueries.basePathQueries +
          database.mainQueries.queriesG + database.mainQueries.queriesH +
          database.mainQueries.queriesI + database.mainQueries.queriesD
    }
  }

  /**
   * Columns are read by position, so the mapper relies on the table order uid, basePath, maxItems,
   * lastBackupTime, status, tag. Each !! throws if that column is NULL. maxItems is stored as a
   * Long and narrowed with toInt, so out-of-range values wrap.
   */
  public override fun <T : Any> findByBasePath(basePath: String?, mapper: (
    uid: Long,
    basePath: String?,
    maxItems: Int,
    lastBackupTime: Long,
    status: Long,
    tag: String?,
  ) -> T): Query<T> = FindByBasePathQuery(basePath) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!.toInt(),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * The trailing underscore in basePath_ keeps the lambda parameter from shadowing the method's
   * basePath.
   */
  public override fun findByBasePath(basePath: String?): Query<BackupSetupRow> =
      findByBasePath(basePath) { uid, basePath_, maxItems, lastBackupTime, status, tag
    ->
    BackupSetupRow(
      uid,
      basePath_,
      maxItems,
      lastBackupTime,
      status,
      tag
    )
  }

  public override fun enable(uid: Long) {
    // Sets status to 0, the same value that insert gives new rows.
    driver.execute(-2062219013, """UPDATE backup SET status = 0 WHERE uid = ?""", 1) {
      bindLong(1, uid)
    }
    notifyQueries(-2062219013) {
      database.backupQueries.allQueries + database.mainQueries.queriesE +
          database.mainQueries.queriesF + database.backupQueries.basePathQueries +
          database.mainQueries.queriesG + database.mainQueries.queriesH +
          database.mainQueries.queriesI + database.mainQueries.queriesD
    }
  }

  public override fun insert(basePath: String?) {
    // The first column is bound to null. If the new row conflicts with an existing one under the
    // table's constraints, OR REPLACE swaps it in instead of failing.
    driver.execute(-1947163087, """
        |INSERT OR REPLACE
        |INTO backup VALUES (?,?,?,?,?,?)
        """.trimMargin(), 6) {
      bindLong(1, null)
      bindString(2, basePath)
      // A new row starts with maxItems -1, lastBackupTime 0, status 0 and tag "initial".
      bindLong(3, -1L)
      bindLong(4, 0L)
      bindLong(5, 0L)
      bindString(6, "initial")
    }
    // Insert notifies this class's lists and, like the updates and clear, the mainQueries
    // lists.
    notifyQueries(-1947163087) {
      database.backupQueries.allQueries + database.mainQueries.queriesE +
          database.mainQueries.queriesF + database.backupQueries.basePathQueries +
          database.mainQueries.queriesG + database.mainQueries.queriesH +
          database.mainQueries.queriesI + database.mainQueries.queriesD
    }
  }

  public override fun updateMaxItems(maxItems: Int, uid: Long) {
    driver.execute(1560002589, """UPDATE backup SET maxItems = ? WHERE uid = ?""", 2) {
      // The Int maxItems is widened to Long, because the driver binds integers as Long.
      bindLong(1, maxItems.toLong())
      bindLong(2, uid)
    }
    notifyQueries(1560002589) {
      database.backupQueries.allQueries + database.mainQueries.queriesE +
          database.mainQueries.queriesF + database.backupQueries.basePathQueries +
          database.mainQueries.queriesG + database.mainQueries.queriesH +
          database.mainQueries.queriesI + database.mainQueries.queriesD
    }
  }

  /**
   * This is an inner class so execute can reach the outer driver. Passing basePathQueries to Query
   * is what registers each instance for change notifications.
   */
  private inner class FindByBasePathQuery<out T : Any>(
    public val basePath: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(basePathQueries, mapper) {
    /**
     * SQL "= NULL" never matches, so a null basePath switches the operator to IS. For example,
     * null gives "basePath IS ?" with null bound, which matches rows whose basePath is NULL. LIMIT
     * 1 caps the result at one row.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(null, """SELECT * FROM backup WHERE basePath ${ if (basePath == null) "IS" else "=" } ? LIMIT 1""", 1) {
          bindString(1, basePath)
        }

    public override fun toString(): String = "Backup.sq:findByBasePath"
  }
}
