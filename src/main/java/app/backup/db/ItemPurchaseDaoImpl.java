/*
 * Concrete Room data access for the ItemPurchase table over one RoomDatabase. The constructor
 * prepares an insert adapter and an update adapter that bind all seven columns in declaration
 * order. findByOrderId reads at most one row into a new ItemPurchase, and insert and update each
 * run inside a transaction of their own. insert returns the generated key without storing it in
 * the entity, and update locates its row by uid, so an entity updated straight after insert with
 * uid still 0 matches no row.
 */
package app.backup.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ItemPurchaseDaoImpl extends ItemPurchaseDao {

	private final RoomDatabase __db;
	private final EntityInsertionAdapter<ItemPurchase> __insertionAdapterOfItemPurchase;
	private final EntityDeletionOrUpdateAdapter<ItemPurchase> __updateAdapterOfItemPurchase;

	public ItemPurchaseDaoImpl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfItemPurchase = new EntityInsertionAdapter<ItemPurchase>(__db) {
			@Override
			public String createQuery() {
				// A uid of 0 becomes NULL through nullif so SQLite chooses the key; any other uid
				// is stored as given, and a clash makes OR ABORT throw.
				return "INSERT OR ABORT INTO `ItemPurchase` (`uid`,`status`,`order_id`,`original_json`,`developer_payload`,`state`,`sku`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ItemPurchase value) {
				stmt.bindLong(1, value.uid);
				stmt.bindLong(2, value.status);
				// Each nullable text field binds NULL when unset; status and state are ints and
				// always bind as integers.
				if (value.orderId == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.orderId);
				}
				if (value.originalJson == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.originalJson);
				}
				if (value.developerPayload == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.developerPayload);
				}
				stmt.bindLong(6, value.state);
				if (value.sku == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, value.sku);
				}
			}
		};
		// delete adapter, built but never kept
		new EntityDeletionOrUpdateAdapter<ItemPurchase>(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM `ItemPurchase` WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ItemPurchase value) {
				stmt.bindLong(1, value.uid);
			}
		};
		this.__updateAdapterOfItemPurchase = new EntityDeletionOrUpdateAdapter<ItemPurchase>(__db) {
			@Override
			public String createQuery() {
				// The first and last placeholders both carry uid, so the key is kept and only the
				// row with that uid changes.
				return "UPDATE OR ABORT `ItemPurchase` SET `uid` = ?,`status` = ?,`order_id` = ?,`original_json` = ?,`developer_payload` = ?,`state` = ?,`sku` = ? WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, ItemPurchase value) {
				stmt.bindLong(1, value.uid);
				stmt.bindLong(2, value.status);
				if (value.orderId == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.orderId);
				}
				if (value.originalJson == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.originalJson);
				}
				if (value.developerPayload == null) {
					stmt.bindNull(5);
				} else {
					stmt.bindString(5, value.developerPayload);
				}
				stmt.bindLong(6, value.state);
				if (value.sku == null) {
					stmt.bindNull(7);
				} else {
					stmt.bindString(7, value.sku);
				}
				// Selects the row by the entity's uid; no match updates nothing and raises no
				// error.
				stmt.bindLong(8, value.uid);
			}
		};
		// truncate statement, built but never kept
		new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM ItemPurchase";
			}
		};
	}
	
	
	@Override
	public ItemPurchase findByOrderId(String orderId) {
		// No LIMIT: if several rows share an order id, only the first one the cursor yields is
		// returned.
		final String _sql = "SELECT * FROM ItemPurchase WHERE order_id = ? ";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		// A null orderId binds NULL, which order_id = NULL never matches, so the result is then
		// null.
		if (orderId == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, orderId);
		}
		__db.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Indices are resolved by name before any row is read, so a missing column throws even
			// on an empty result.
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(cursor, "order_id");
			final int _cursorIndexOfOriginalJson = CursorUtil.getColumnIndexOrThrow(cursor, "original_json");
			final int _cursorIndexOfDeveloperPayload = CursorUtil.getColumnIndexOrThrow(cursor, "developer_payload");
			final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(cursor, "state");
			final int _cursorIndexOfSku = CursorUtil.getColumnIndexOrThrow(cursor, "sku");
			final ItemPurchase _result;
			// No row gives null; otherwise every field of the new ItemPurchase comes from the
			// first row.
			if (cursor.moveToFirst()) {
				_result = new ItemPurchase();
				_result.uid = cursor.getLong(_cursorIndexOfUid);
				_result.status = cursor.getInt(_cursorIndexOfStatus);
				if (cursor.isNull(_cursorIndexOfOrderId)) {
					_result.orderId = null;
				} else {
					_result.orderId = cursor.getString(_cursorIndexOfOrderId);
				}
				if (cursor.isNull(_cursorIndexOfOriginalJson)) {
					_result.originalJson = null;
				} else {
					_result.originalJson = cursor.getString(_cursorIndexOfOriginalJson);
				}
				if (cursor.isNull(_cursorIndexOfDeveloperPayload)) {
					_result.developerPayload = null;
				} else {
					_result.developerPayload = cursor.getString(_cursorIndexOfDeveloperPayload);
				}
				_result.state = cursor.getInt(_cursorIndexOfState);
				if (cursor.isNull(_cursorIndexOfSku)) {
					_result.sku = null;
				} else {
					_result.sku = cursor.getString(_cursorIndexOfSku);
				}
			} else {
				_result = null;
			}
			return _result;
		} finally {
			// Runs on every exit, including exceptions thrown by the column lookups.
			cursor.close();
			_statement.release();
		}
	}
	
	@Override
	public long insert(ItemPurchase item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Returns the new rowid, or propagates the exception from OR ABORT if the key clashes.
			long _result = __insertionAdapterOfItemPurchase.insertAndReturnId(item);
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			// Ends the transaction; without the success mark above, it rolls back.
			__db.endTransaction();
		}
	}
	
	@Override
	public void update(ItemPurchase item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// The affected row count is dropped, so the caller cannot tell whether any row
			// matched.
			__updateAdapterOfItemPurchase.handle(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}	
	
}
