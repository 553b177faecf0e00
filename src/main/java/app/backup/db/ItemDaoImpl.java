/*
 * Concrete Room data access for the BackupItem table over one RoomDatabase. The constructor builds
 * insert and update adapters that bind all eleven columns, a delete adapter that binds only uid,
 * and two reusable statements for the table-wide verified reset and purge. The three finders share
 * one pattern: bind arguments into a pooled query, resolve every column index by name, copy rows
 * into new BackupItem objects, then close the cursor and release the query in finally. Each write
 * runs its statement inside a transaction of its own.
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

import com.talmedex.android.backup.database.BackupItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ItemDaoImpl extends ItemDao {

	private final RoomDatabase __db;
	// Holds the INSERT for BackupItem; insert() discards the generated key, so callers never learn
	// the new uid from it.
	private final EntityInsertionAdapter<BackupItem> __insertionAdapterOfBackupItem;
	// Deletes by uid alone; the other fields of the passed item are ignored.
	private final EntityDeletionOrUpdateAdapter<BackupItem> __deleteAdapterOfBackupItem;
	private final EntityDeletionOrUpdateAdapter<BackupItem> __updateAdapterOfBackupItem;
	// Shared statements reused across calls rather than recompiled; every acquire must be paired
	// with a release, which resetVerified and deleteUnverified do in finally.
	private final SharedSQLiteStatement resetVerifiedStatement;
	private final SharedSQLiteStatement deleteUnverifiedStatement;

	public ItemDaoImpl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfBackupItem = new EntityInsertionAdapter<BackupItem>(__db) {
			@Override
			public String createQuery() {
				// uid is the second column here; nullif maps a uid of 0 to NULL so SQLite
				// generates the key, while a non-zero uid is inserted as given and OR ABORT throws
				// if that key is already taken.
				return "INSERT OR ABORT INTO `BackupItem` (`backup_uid`,`uid`,`file_path`,`original_file_path`,`last_backup_timestamp`,`backed`,`revision`,`verified`,`change_hash`,`status`,`file_node_id`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, BackupItem value) {
				stmt.bindLong(1, value.backupUid);
				stmt.bindLong(2, value.uid);
				if (value.filePath == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.filePath);
				}
				if (value.originalFilePath == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.originalFilePath);
				}
				stmt.bindLong(5, value.lastBackupTimestamp);
				// SQLite has no boolean type, so backed is stored as 1 for true and 0 for false.
				final int _tmp = value.backed ? 1 : 0;
				stmt.bindLong(6, _tmp);
				stmt.bindLong(7, value.revision);
				stmt.bindLong(8, value.verified);
				stmt.bindLong(9, value.changeHash);
				stmt.bindLong(10, value.status);
				if (value.fileNodeId == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, value.fileNodeId);
				}
			}
		};
		this.__deleteAdapterOfBackupItem = new EntityDeletionOrUpdateAdapter<BackupItem>(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM `BackupItem` WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, BackupItem value) {
				// A uid with no matching row deletes nothing.
				stmt.bindLong(1, value.uid);
			}
		};
		this.__updateAdapterOfBackupItem = new EntityDeletionOrUpdateAdapter<BackupItem>(__db) {
			@Override
			public String createQuery() {
				// The uid is bound both as the new value (placeholder 2) and in the WHERE clause
				// (placeholder 12), leaving the key unchanged; the binds below must follow this
				// column order.
				return "UPDATE OR ABORT `BackupItem` SET `backup_uid` = ?,`uid` = ?,`file_path` = ?,`original_file_path` = ?,`last_backup_timestamp` = ?,`backed` = ?,`revision` = ?,`verified` = ?,`change_hash` = ?,`status` = ?,`file_node_id` = ? WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, BackupItem value) {
				stmt.bindLong(1, value.backupUid);
				stmt.bindLong(2, value.uid);
				if (value.filePath == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindString(3, value.filePath);
				}
				if (value.originalFilePath == null) {
					stmt.bindNull(4);
				} else {
					stmt.bindString(4, value.originalFilePath);
				}
				stmt.bindLong(5, value.lastBackupTimestamp);
				final int _tmp = value.backed ? 1 : 0;
				stmt.bindLong(6, _tmp);
				stmt.bindLong(7, value.revision);
				stmt.bindLong(8, value.verified);
				stmt.bindLong(9, value.changeHash);
				stmt.bindLong(10, value.status);
				if (value.fileNodeId == null) {
					stmt.bindNull(11);
				} else {
					stmt.bindString(11, value.fileNodeId);
				}
				// Last placeholder: picks the row to rewrite by the item's current uid.
				stmt.bindLong(12, value.uid);
			}
		};
		this.resetVerifiedStatement = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				String text = "UPDATE backupItem set verified = 0";
				return text;
			}
		};
		this.deleteUnverifiedStatement = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				String text = "DELETE FROM backupItem WHERE verified = 0";
				return text;
			}
		};
		// truncate statement, built but never kept
		new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM BackupItem";
			}
		};
	}
	
	
	@Override
	public List<BackupItem> findByBackupUid(long backupUid) {
		final String _sql = "SELECT * FROM backupItem WHERE backup_uid = ? ";
		// Borrows a pooled query with one slot; the finally block returns it.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		// backupUid is a primitive long, so it binds as an integer and can never be NULL.
		_statement.bindLong(_argIndex, backupUid);
		__db.assertNotSuspendingTransaction();
		// Runs without copying the cursor and with no cancellation signal.
		final Cursor cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Every column index is resolved up front by name, so the column order in the table
			// does not matter, but a renamed or missing column throws here even when no rows
			// match.
			final int _cursorIndexOfBackupUid = CursorUtil.getColumnIndexOrThrow(cursor, "backup_uid");
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
			final int _cursorIndexOfOriginalFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "original_file_path");
			final int _cursorIndexOfLastBackupTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "last_backup_timestamp");
			final int _cursorIndexOfBacked = CursorUtil.getColumnIndexOrThrow(cursor, "backed");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
			final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(cursor, "verified");
			final int _cursorIndexOfChangeHash = CursorUtil.getColumnIndexOrThrow(cursor, "change_hash");
			final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			final int _cursorIndexOfFileNodeId = CursorUtil.getColumnIndexOrThrow(cursor, "file_node_id");
			// Pre-sized to the row count; no matching rows gives an empty list, never null.
			final List<BackupItem> _result = new ArrayList<BackupItem>(cursor.getCount());
			while (cursor.moveToNext()) {
				final BackupItem _item;
				_item = new BackupItem();
				_item.backupUid = cursor.getLong(_cursorIndexOfBackupUid);
				_item.uid = cursor.getInt(_cursorIndexOfUid);
				// Nullable text columns are checked with isNull first, so a stored NULL maps to a
				// null field.
				if (cursor.isNull(_cursorIndexOfFilePath)) {
					_item.filePath = null;
				} else {
					_item.filePath = cursor.getString(_cursorIndexOfFilePath);
				}
				if (cursor.isNull(_cursorIndexOfOriginalFilePath)) {
					_item.originalFilePath = null;
				} else {
					_item.originalFilePath = cursor.getString(_cursorIndexOfOriginalFilePath);
				}
				_item.lastBackupTimestamp = cursor.getLong(_cursorIndexOfLastBackupTimestamp);
				// Any non-zero stored value reads as true; a stored 2, for example, also becomes
				// true.
				_item.backed = cursor.getInt(_cursorIndexOfBacked) != 0;
				_item.revision = cursor.getInt(_cursorIndexOfRevision);
				_item.verified = cursor.getInt(_cursorIndexOfVerified);
				_item.changeHash = cursor.getLong(_cursorIndexOfChangeHash);
				_item.status = cursor.getInt(_cursorIndexOfStatus);
				if (cursor.isNull(_cursorIndexOfFileNodeId)) {
					_item.fileNodeId = null;
				} else {
					_item.fileNodeId = cursor.getString(_cursorIndexOfFileNodeId);
				}
				_result.add(_item);
			}
			return _result;
		} finally {
			// Runs on every exit so the cursor never outlives the call and the pooled query goes
			// back to its pool.
			cursor.close();
			_statement.release();
		}
	}


	@Override
	public BackupItem findByBackupUidAndPath(long backupUid, String filePath) {
		// No LIMIT here: if several rows share backup_uid and file_path, only the first one the
		// cursor returns is used.
		final String _sql = "SELECT * FROM backupItem WHERE backup_uid = ? AND file_path = ? ";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, backupUid);
		_argIndex = 2;
		// A null filePath binds NULL, and file_path = NULL never matches, so the call then returns
		// null.
		if (filePath == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, filePath);
		}
		__db.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final int _cursorIndexOfBackupUid = CursorUtil.getColumnIndexOrThrow(cursor, "backup_uid");
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
			final int _cursorIndexOfOriginalFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "original_file_path");
			final int _cursorIndexOfLastBackupTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "last_backup_timestamp");
			final int _cursorIndexOfBacked = CursorUtil.getColumnIndexOrThrow(cursor, "backed");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
			final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(cursor, "verified");
			final int _cursorIndexOfChangeHash = CursorUtil.getColumnIndexOrThrow(cursor, "change_hash");
			final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			final int _cursorIndexOfFileNodeId = CursorUtil.getColumnIndexOrThrow(cursor, "file_node_id");
			final BackupItem _result;
			// When moveToFirst is false there is no match and the method returns null.
			if (cursor.moveToFirst()) {
				_result = new BackupItem();
				_result.backupUid = cursor.getLong(_cursorIndexOfBackupUid);
				_result.uid = cursor.getInt(_cursorIndexOfUid);
				if (cursor.isNull(_cursorIndexOfFilePath)) {
					_result.filePath = null;
				} else {
					_result.filePath = cursor.getString(_cursorIndexOfFilePath);
				}
				if (cursor.isNull(_cursorIndexOfOriginalFilePath)) {
					_result.originalFilePath = null;
				} else {
					_result.originalFilePath = cursor.getString(_cursorIndexOfOriginalFilePath);
				}
				_result.lastBackupTimestamp = cursor.getLong(_cursorIndexOfLastBackupTimestamp);
				_result.backed = cursor.getInt(_cursorIndexOfBacked) != 0;
				_result.revision = cursor.getInt(_cursorIndexOfRevision);
				_result.verified = cursor.getInt(_cursorIndexOfVerified);
				_result.changeHash = cursor.getLong(_cursorIndexOfChangeHash);
				_result.status = cursor.getInt(_cursorIndexOfStatus);
				if (cursor.isNull(_cursorIndexOfFileNodeId)) {
					_result.fileNodeId = null;
				} else {
					_result.fileNodeId = cursor.getString(_cursorIndexOfFileNodeId);
				}
			} else {
				_result = null;
			}
			return _result;
		} finally {
			cursor.close();
			_statement.release();
		}
	}

	@Override
	public List<BackupItem> findByStatus(int status) {
		// Matches status across every backup, not within one backup_uid.
		final String _sql = "SELECT * FROM backupItem WHERE status = ? ";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		// status is an int widened to a long for binding.
		_statement.bindLong(_argIndex, status);
		__db.assertNotSuspendingTransaction();
		final Cursor cursor = DBUtil.query(__db, _statement, false, null);
		try {
			final int _cursorIndexOfBackupUid = CursorUtil.getColumnIndexOrThrow(cursor, "backup_uid");
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "file_path");
			final int _cursorIndexOfOriginalFilePath = CursorUtil.getColumnIndexOrThrow(cursor, "original_file_path");
			final int _cursorIndexOfLastBackupTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "last_backup_timestamp");
			final int _cursorIndexOfBacked = CursorUtil.getColumnIndexOrThrow(cursor, "backed");
			final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(cursor, "revision");
			final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(cursor, "verified");
			final int _cursorIndexOfChangeHash = CursorUtil.getColumnIndexOrThrow(cursor, "change_hash");
			final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			final int _cursorIndexOfFileNodeId = CursorUtil.getColumnIndexOrThrow(cursor, "file_node_id");
			final List<BackupItem> _result = new ArrayList<BackupItem>(cursor.getCount());
			while (cursor.moveToNext()) {
				final BackupItem _item;
				_item = new BackupItem();
				_item.backupUid = cursor.getLong(_cursorIndexOfBackupUid);
				_item.uid = cursor.getInt(_cursorIndexOfUid);
				if (cursor.isNull(_cursorIndexOfFilePath)) {
					_item.filePath = null;
				} else {
					_item.filePath = cursor.getString(_cursorIndexOfFilePath);
				}
				if (cursor.isNull(_cursorIndexOfOriginalFilePath)) {
					_item.originalFilePath = null;
				} else {
					_item.originalFilePath = cursor.getString(_cursorIndexOfOriginalFilePath);
				}
				_item.lastBackupTimestamp = cursor.getLong(_cursorIndexOfLastBackupTimestamp);
				_item.backed = cursor.getInt(_cursorIndexOfBacked) != 0;
				_item.revision = cursor.getInt(_cursorIndexOfRevision);
				_item.verified = cursor.getInt(_cursorIndexOfVerified);
				_item.changeHash = cursor.getLong(_cursorIndexOfChangeHash);
				_item.status = cursor.getInt(_cursorIndexOfStatus);
				if (cursor.isNull(_cursorIndexOfFileNodeId)) {
					_item.fileNodeId = null;
				} else {
					_item.fileNodeId = cursor.getString(_cursorIndexOfFileNodeId);
				}
				_result.add(_item);
			}
			return _result;
		} finally {
			cursor.close();
			_statement.release();
		}
	}
	
	
	@Override
	public void update(BackupItem item) {
		// Room's guard against blocking calls made inside a suspending transaction.
		__db.assertNotSuspendingTransaction();
		// Each write wraps its adapter call in a transaction; if setTransactionSuccessful is not
		// reached before endTransaction, the change is rolled back.
		__db.beginTransaction();
		try {
			__updateAdapterOfBackupItem.handle(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}	
	
	
	@Override
	public void insert(BackupItem item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Executes the insert and discards the generated rowid.
			__insertionAdapterOfBackupItem.insert(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}		

	@Override
	public void delete(BackupItem item) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Deletes the row matching item.uid; if none matches, nothing happens and no error is
			// raised.
			__deleteAdapterOfBackupItem.handle(item);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void resetVerified() {
		__db.assertNotSuspendingTransaction();
		// The statement is acquired before the transaction starts and released only after it ends,
		// so it goes back even when execution throws.
		SupportSQLiteStatement _stmt = resetVerifiedStatement.acquire();
		__db.beginTransaction();
		try {
			// Clears verified on every row; the affected row count is not used.
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			resetVerifiedStatement.release(_stmt);
		}
	}

	@Override
	public void deleteUnverified() {
		__db.assertNotSuspendingTransaction();
		SupportSQLiteStatement _stmt = deleteUnverifiedStatement.acquire();
		__db.beginTransaction();
		try {
			// Removes each row whose verified is still 0 in all backups; after resetVerified this
			// is every row not marked again since that call.
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			deleteUnverifiedStatement.release(_stmt);
		}
	}
	
}
