package app.backup.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ItemPurchase {
	
	@PrimaryKey(autoGenerate = true)
	public long uid;
	
	public int status;
	
	/**
	 * No unique constraint is declared on order_id, so findByOrderId can match several rows.
	 */
	@ColumnInfo(name = "order_id")
	public String orderId;
	@ColumnInfo(name = "original_json")
	public String originalJson;
	@ColumnInfo(name = "developer_payload")
	public String developerPayload;
	public int state;
	public String sku;

	@Override
	public String toString() {
		return "ItemPurchase{" + "uid=" + uid + ", status=" + status + ", orderId=" + orderId + ", originalJson=" + originalJson + ", developerPayload=" + developerPayload + ", state=" + state + ", sku=" + sku + '}';
	}
	
}
