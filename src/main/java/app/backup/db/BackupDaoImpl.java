/*
 * Concrete Room data access for the Backup table, built around one RoomDatabase. The constructor
 * prepares an insert adapter and an update adapter whose SQL binds every column of a Backup.
 * findByBasePath maps the first matching row into a new Backup, while insert and update each run
 * their adapter inside a transaction of their own. BackupDao.upsert calls insert or update on this
 * class, and the key that insert returns is what upsert writes back into the entity.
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
public final class BackupDaoImpl extends BackupDao {

	private final RoomDatabase __db;
	// Binds a Backup into the INSERT below; the bind indices must stay in the same order as the
	// column list in that SQL.
	private final EntityInsertionAdapter<Backup> __insertionAdapterOfBackup;
	private final EntityDeletionOrUpdateAdapter<Backup> __updateAdapterOfBackup;

	public BackupDaoImpl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfBackup = new EntityInsertionAdapter<Backup>(__db) {
			@Override
			public String createQuery() {
				// nullif turns a uid of 0 into NULL, so SQLite assigns a fresh rowid; a uid of 5
				// is inserted as key 5, and if that key already exists OR ABORT fails the
				// statement with an exception.
				return "INSERT OR ABORT INTO `Backup` (`uid`,`base_path`,`max_items`,`last_backup_time`,`status`,`tag`) VALUES (nullif(?, 0),?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Backup value) {
				stmt.bindLong(1, value.uid);
				// Null strings must go through bindNull; the other columns are primitives and
				// always bind as integers.
				if (value.basePath == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.basePath);
				}
				stmt.bindLong(3, value.maxItems);
				stmt.bindLong(4, value.lastBackupTime);
				stmt.bindLong(5, value.status);
				if (value.tag == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.tag);
				}
			}
		};
		// delete adapter, built but never kept
		new EntityDeletionOrUpdateAdapter<Backup>(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM `Backup` WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Backup value) {
				stmt.bindLong(1, value.uid);
			}
		};
		this.__updateAdapterOfBackup = new EntityDeletionOrUpdateAdapter<Backup>(__db) {
			@Override
			public String createQuery() {
				// Placeholders 1 and 7 both get the entity's uid, so the key is rewritten to
				// itself; a uid with no matching row changes nothing and raises no error.
				return "UPDATE OR ABORT `Backup` SET `uid` = ?,`base_path` = ?,`max_items` = ?,`last_backup_time` = ?,`status` = ?,`tag` = ? WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, Backup value) {
				stmt.bindLong(1, value.uid);
				if (value.basePath == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.basePath);
				}
				stmt.bindLong(3, value.maxItems);
				stmt.bindLong(4, value.lastBackupTime);
				stmt.bindLong(5, value.status);
				if (value.tag == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindString(6, value.tag);
				}
				stmt.bindLong(7, value.uid);
			}
		};
		// truncate statement, built but never kept
		new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM backup";
			}
		};
	}
	
	
	@Override
	public Backup findByBasePath(final String basePath) {
		final String _sql = "SELECT * FROM backup WHERE base_path = ? LIMIT 1";
		// Takes a pooled query with one argument slot; it is handed back in the finally block
		// below.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		
		// A null basePath binds SQL NULL, and base_path = NULL is never true, so that call always
		// returns null.
		if (basePath == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, basePath);
		}
		__db.assertNotSuspendingTransaction();
		// Runs the query without copying the cursor and with no cancellation signal.
		final Cursor cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Column positions are looked up by name before any row is read, so a missing column
			// throws even when no row matches.
			final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
			final int _cursorIndexOfBasePath = CursorUtil.getColumnIndexOrThrow(cursor, "base_path");
			final int _cursorIndexOfMaxItems = CursorUtil.getColumnIndexOrThrow(cursor, "max_items");
			final int _cursorIndexOfLastBackupTime = CursorUtil.getColumnIndexOrThrow(cursor, "last_backup_time");
			final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
			final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
			final Backup _result;
			// Only the first row is read, in line with the LIMIT 1; no row yields null rather than
			// an empty Backup.
			if (cursor.moveToFirst()) {
				_result = new Backup();
				_result.uid = cursor.getLong(_cursorIndexOfUid);
				if (cursor.isNull(_cursorIndexOfBasePath)) {
					_result.basePath = null;
				} else {
					_result.basePath = cursor.getString(_cursorIndexOfBasePath);
				}
				_result.maxItems = cursor.getInt(_cursorIndexOfMaxItems);
				_result.lastBackupTime = cursor.getLong(_cursorIndexOfLastBackupTime);
				_result.status = cursor.getInt(_cursorIndexOfStatus);
				if (cursor.isNull(_cursorIndexOfTag)) {
					_result.tag = null;
				} else {
					_result.tag = cursor.getString(_cursorIndexOfTag);
				}
			} else {
				_result = null;
			}
			return _result;
		} finally {
			// Closing the cursor and releasing the pooled query happen on every exit, including
			// when a column lookup throws.
			cursor.close();
			_statement.release();
		}
	}
	
	
	
	@Override
	public long insert(Backup backup) {
		// Room's guard against blocking calls made inside a suspending transaction.
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// Returns the new rowid, which upsert stores as the entity's uid.
			long _result = __insertionAdapterOfBackup.insertAndReturnId(backup);
			// Marked successful only after the insert returns; if it throws, endTransaction rolls
			// the insert back.
			__db.setTransactionSuccessful();
			return _result;
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(Backup backup) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// The affected row count is not used, so updating a uid that is not in the table
			// completes without any signal.
			__updateAdapterOfBackup.handle(backup);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}	
	
}
