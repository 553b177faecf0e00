/*
 * Implements QuotaDao on a Room database. Insert and update statements are prepared once in the
 * constructor and run inside a transaction per call. Both finders bind keys to a query and copy
 * each cursor row into a new QuotaItem. findByKey returns the first match or null, while
 * findByKeys builds its IN list on each call to fit the array length and returns every match.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talmedex.android.backup.database.QuotaItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class QuotaDaoImpl extends QuotaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<QuotaItem> __insertionAdapterOfQuotaItem;

  private final EntityDeletionOrUpdateAdapter<QuotaItem> __updateAdapterOfQuotaItem;

  public QuotaDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuotaItem = new EntityInsertionAdapter<QuotaItem>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, letting SQLite pick the row id; created_at and
        // updated_at are stored exactly as the object holds them.
        return "INSERT OR ABORT INTO `QuotaItem` (`uid`,`key`,`free_amount`,`used_amount`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuotaItem value) {
        stmt.bindLong(1, value.uid);
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        stmt.bindLong(3, value.freeAmount);
        stmt.bindLong(4, value.usedAmount);
        stmt.bindLong(5, value.createdAt);
        stmt.bindLong(6, value.updatedAt);
      }
    };
    new EntityDeletionOrUpdateAdapter<QuotaItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `QuotaItem` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuotaItem value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfQuotaItem = new EntityDeletionOrUpdateAdapter<QuotaItem>(__db) {
      @Override
      public String createQuery() {
        // All six columns are overwritten from the object, and the seventh parameter repeats uid
        // as the row selector.
        return "UPDATE OR ABORT `QuotaItem` SET `uid` = ?,`key` = ?,`free_amount` = ?,`used_amount` = ?,`created_at` = ?,`updated_at` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuotaItem value) {
        stmt.bindLong(1, value.uid);
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        stmt.bindLong(3, value.freeAmount);
        stmt.bindLong(4, value.usedAmount);
        stmt.bindLong(5, value.createdAt);
        stmt.bindLong(6, value.updatedAt);
        stmt.bindLong(7, value.uid);
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM QuotaItem";
        return _query;
      }
    };
  }

  @Override
  public List<QuotaItem> findByKeys(String[] keys) {
    // The SQL is rebuilt on every call because its placeholder count follows keys.length; three
    // keys give `key` IN (?,?,?).
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM QuotaItem WHERE `key` IN (");
    // A null array throws here. An empty one yields IN (), which SQLite accepts and which matches
    // nothing, so an empty list is returned. A very long array must stay within SQLite's limit on
    // bound parameters per statement.
    final int _inputSize = keys.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the key count; nothing else is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize + 0);
    int _argIndex = 1;
    // Binding is 1-based and follows array order. A null key binds NULL, which equals no row's
    // key, and a repeated key still returns each matching row once.
    for (String _item : keys) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfFreeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "free_amount");
      final int _cursorIndexOfUsedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_amount");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      // Capacity comes from the row count. Rows arrive in whatever order SQLite yields, not in the
      // order of keys.
      final List<QuotaItem> _result = new ArrayList<QuotaItem>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row, the first
      // included.
      while(_cursor.moveToNext()) {
        final QuotaItem _item = new QuotaItem();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _item.key = null;
        } else {
          _item.key = _cursor.getString(_cursorIndexOfKey);
        }
        _item.freeAmount = _cursor.getInt(_cursorIndexOfFreeAmount);
        _item.usedAmount = _cursor.getInt(_cursorIndexOfUsedAmount);
        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public QuotaItem findByKey(String key) {
    // LIMIT 1 makes the first match win if several rows share a key; a null key matches none and
    // returns null.
    final String _sql = "SELECT * FROM QuotaItem WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    __db.assertNotSuspendingTransaction();
    // Same query path as findByKeys; column indexes are resolved by name, so a schema mismatch
    // throws at once.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfFreeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "free_amount");
      final int _cursorIndexOfUsedAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_amount");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final QuotaItem _result;
      if(_cursor.moveToFirst()) {
        _result = new QuotaItem();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _result.key = null;
        } else {
          _result.key = _cursor.getString(_cursorIndexOfKey);
        }
        _result.freeAmount = _cursor.getInt(_cursorIndexOfFreeAmount);
        _result.usedAmount = _cursor.getInt(_cursorIndexOfUsedAmount);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closed and released on every path; the released statement returns to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(QuotaItem qi) {
    __db.assertNotSuspendingTransaction();
    // The insert is committed only when the adapter returns. An exception leaves the transaction
    // unmarked, and endTransaction rolls it back.
    __db.beginTransaction();
    try {
      // Yields the assigned row id, or the supplied nonzero uid.
      long _result = __insertionAdapterOfQuotaItem.insertAndReturnId(qi);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(QuotaItem qi) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of updated rows that handle returns is discarded, so an unmatched uid raises no
      // error.
      __updateAdapterOfQuotaItem.handle(qi);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
