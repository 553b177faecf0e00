/*
 * Implements MergeDao on a Room database, with prepared statements built once in the constructor.
 * findByFileNodeId binds the id, runs the query, and copies the first cursor row into a new Merge
 * or returns null. insert and update each pass the object to an adapter inside a transaction of
 * their own, and commit only if the adapter call returns normally.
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

@SuppressWarnings("unchecked")
public final class MergeDaoImpl extends MergeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Merge> __insertionAdapterOfMerge;

  private final EntityDeletionOrUpdateAdapter<Merge> __updateAdapterOfMerge;

  public MergeDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMerge = new EntityInsertionAdapter<Merge>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL so that SQLite assigns a fresh row id. A nonzero
        // uid is stored as given, and OR ABORT makes a clash throw.
        return "INSERT OR ABORT INTO `Merge` (`uid`,`status`,`file_node_id`,`file_path`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Merge value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.status);
        if (value.fileNodeId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fileNodeId);
        }
        if (value.filePath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.filePath);
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<Merge>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Merge` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Merge value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfMerge = new EntityDeletionOrUpdateAdapter<Merge>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten from the object, uid included. The fifth parameter repeats uid
        // to select the row, so a uid that matches no row changes nothing.
        return "UPDATE OR ABORT `Merge` SET `uid` = ?,`status` = ?,`file_node_id` = ?,`file_path` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Merge value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.status);
        if (value.fileNodeId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fileNodeId);
        }
        if (value.filePath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.filePath);
        }
        stmt.bindLong(5, value.uid);
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM merge";
        return _query;
      }
    };
  }

  @Override
  public Merge findByFileNodeId(String fileNodeId) {
    // LIMIT 1 keeps one row if several share the id; with no ORDER BY, SQLite decides which one.
    final String _sql = "SELECT * FROM merge WHERE file_node_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds NULL, and file_node_id = NULL is never true in SQL, so the lookup then
    // returns null.
    if (fileNodeId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fileNodeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by column name, so a missing column throws instead of reading the
      // wrong field.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfFileNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_node_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final Merge _result;
      if(_cursor.moveToFirst()) {
        _result = new Merge();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        if (_cursor.isNull(_cursorIndexOfFileNodeId)) {
          _result.fileNodeId = null;
        } else {
          _result.fileNodeId = _cursor.getString(_cursorIndexOfFileNodeId);
        }
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _result.filePath = null;
        } else {
          _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(Merge mi) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned, or the nonzero uid the caller supplied.
      long _result = __insertionAdapterOfMerge.insertAndReturnId(mi);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Merge mi) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of changed rows that handle returns is dropped, so a caller can't tell whether
      // any row matched.
      __updateAdapterOfMerge.handle(mi);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
