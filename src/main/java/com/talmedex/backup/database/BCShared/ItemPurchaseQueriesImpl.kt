/*
 * Implements OrderDao over the itemPurchase table with the same pattern: run one statement through
 * the SqlDriver, then notify listeners. Unlike the backup queries, insert and clear notify only
 * orderIdQueries. Each FindByOrderIdQuery registers in that list and runs its SELECT lazily when
 * executed.
 */
package com.talmedex.backup.database.BCShared

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import data.OrderDao
import data.OrderRow
import db.Database
import java.util.concurrent.CopyOnWriteArrayList

internal class ItemPurchaseQueriesImpl(
  private val database: Database,
  private val driver: SqlDriver
) : TransacterImpl(driver), OrderDao {
  /**
   * Every FindByOrderIdQuery registers here and is the only list that writes in this class notify.
   */
  internal val orderIdQueries: MutableList<Query<*>> = CopyOnWriteArrayList()

  public override fun clear() {
    driver.execute(1492811427, """DELETE FROM itemPurchase""", 0)
    notifyQueries(1492811427) {
      database.itemPurchaseQueries.orderIdQueries
    }
  }

  /**
   * The mapper reads columns 0 to 6 by position. The !! on uid, status and state throws if those
   * columns are NULL, and state is narrowed from Long with toInt.
   */
  public override fun <T : Any> findByOrderId(orderId: String?, mapper: (
    uid: Long,
    status: Long,
    orderId: String?,
    originalJson: String?,
    developerPayload: String?,
    state: Int,
    sku: String?,
  ) -> T): Query<T> = FindByOrderIdQuery(orderId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!.toInt(),
      cursor.getString(6)
    )
  }

  public override fun findByOrderId(orderId: String?): Query<OrderRow> =
      findByOrderId(orderId) { uid, status, orderId_, originalJson, developerPayload, state, sku ->
    OrderRow(
      uid,
      status,
      orderId_,
      originalJson,
      developerPayload,
      state,
      sku
    )
  }

  public override fun insert(
    uid: Long?,
    orderId: String?,
    originalJson: String?,
    developerPayload: String?,
    state: Int,
    sku: String?,
  ) {
    // Status is always bound as 0, so replacing an existing row also resets its status. The uid is
    // passed through as given, including null.
    driver.execute(-793443037, """
        |INSERT OR REPLACE
        |INTO itemPurchase VALUES (?,?,?,?,?,?,?)
        """.trimMargin(), 7) {
      bindLong(1, uid)
      bindLong(2, 0L)
      bindString(3, orderId)
      bindString(4, originalJson)
      bindString(5, developerPayload)
      bindLong(6, state.toLong())
      bindString(7, sku)
    }
    notifyQueries(-793443037) {
      database.itemPurchaseQueries.orderIdQueries
    }
  }

  private inner class FindByOrderIdQuery<out T : Any>(
    public val orderId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(orderIdQueries, mapper) {
    /**
     * As with basePath, a null orderId switches the operator to IS. There is no LIMIT, so every
     * matching row is returned.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(null, """SELECT * FROM itemPurchase WHERE orderId ${ if (orderId == null) "IS" else "=" } ?""", 1) {
          bindString(1, orderId)
        }

    public override fun toString(): String = "ItemPurchase.sq:findByOrderId"
  }
}
