/*
 * Room DAO for ItemPurchase: lookup by order id, update by key, and an insert that returns the new
 * row's generated key.
 */
package app.backup.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public abstract class ItemPurchaseDao {
	
	@Query("SELECT * FROM ItemPurchase WHERE order_id = :orderId ")
	public abstract ItemPurchase findByOrderId(String orderId);

	@Update()
	public abstract void update(ItemPurchase item);
	
	@Insert
	public abstract long insert(ItemPurchase item);
	
}
