/*
 * Implements SharedDao on a Room database. The constructor prepares insert, update and
 * delete-by-uid statements, and their bind methods copy SharedItem fields into numbered
 * parameters. insert, update and delete each run one of these inside a transaction of its own.
 * findByBackupUidAndFilePath queries by the pair and copies the first row into a new SharedItem,
 * or returns null. The createdAt field lives in the column named create_at in the insert, the
 * update and the lookup.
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

import com.talmedex.android.backup.database.SharedItem;

@SuppressWarnings("unchecked")
public final class SharedDaoImpl extends SharedDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SharedItem> __insertionAdapterOfSharedItem;

  private final EntityDeletionOrUpdateAdapter<SharedItem> __deletionAdapterOfSharedItem;

  private final EntityDeletionOrUpdateAdapter<SharedItem> __updateAdapterOfSharedItem;

  public SharedDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSharedItem = new EntityInsertionAdapter<SharedItem>(__db) {
      @Override
      public String createQuery() {
        // A zero uid becomes NULL through nullif so that SQLite assigns the row id; the eleven
        // other values are bound in column order.
        return "INSERT OR ABORT INTO `SharedItem` (`uid`,`backup_uid`,`file_path`,`storage_file_id`,`sharing_timestamp`,`link`,`expire_days`,`description`,`storage_filename`,`revision`,`create_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedItem value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.backupUid);
        // Each nullable string goes through bindNull when it is null. Longs and ints are bound
        // directly, so numeric columns always get a value, 0 if the field was never set.
        if (value.filePath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.filePath);
        }
        if (value.storageFileId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.storageFileId);
        }
        stmt.bindLong(5, value.sharingTimestamp);
        if (value.link == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.link);
        }
        stmt.bindLong(7, value.expireDays);
        if (value.description == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.description);
        }
        if (value.storageFilename == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.storageFilename);
        }
        stmt.bindLong(10, value.revision);
        stmt.bindLong(11, value.createdAt);
        stmt.bindLong(12, value.updatedAt);
      }
    };
    this.__deletionAdapterOfSharedItem = new EntityDeletionOrUpdateAdapter<SharedItem>(__db) {
      @Override
      public String createQuery() {
        // Only uid is read from the object and its other fields play no part; a uid that matches
        // no row deletes nothing.
        return "DELETE FROM `SharedItem` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedItem value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfSharedItem = new EntityDeletionOrUpdateAdapter<SharedItem>(__db) {
      @Override
      public String createQuery() {
        // Writes all twelve columns from the object and selects the row with the thirteenth
        // parameter, which is the same uid.
        return "UPDATE OR ABORT `SharedItem` SET `uid` = ?,`backup_uid` = ?,`file_path` = ?,`storage_file_id` = ?,`sharing_timestamp` = ?,`link` = ?,`expire_days` = ?,`description` = ?,`storage_filename` = ?,`revision` = ?,`create_at` = ?,`updated_at` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedItem value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.backupUid);
        if (value.filePath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.filePath);
        }
        if (value.storageFileId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.storageFileId);
        }
        stmt.bindLong(5, value.sharingTimestamp);
        if (value.link == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.link);
        }
        stmt.bindLong(7, value.expireDays);
        if (value.description == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.description);
        }
        if (value.storageFilename == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.storageFilename);
        }
        stmt.bindLong(10, value.revision);
        stmt.bindLong(11, value.createdAt);
        stmt.bindLong(12, value.updatedAt);
        stmt.bindLong(13, value.uid);
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM shareditem";
        return _query;
      }
    };
  }

  @Override
  public SharedItem findByBackupUidAndFilePath(long backupUid, String filePath) {
    // There is no LIMIT here; if several rows share the pair, moveToFirst below takes only the
    // first.
    final String _sql = "SELECT * FROM SharedItem WHERE backup_uid = ? AND file_path = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // backupUid is compared as a number. A null filePath binds NULL, and file_path = NULL never
    // matches, so null is returned.
    _statement.bindLong(_argIndex, backupUid);
    _argIndex = 2;
    if (filePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, filePath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by name, so a renamed or missing column throws rather than being read
      // wrongly.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfBackupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "backup_uid");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfStorageFileId = CursorUtil.getColumnIndexOrThrow(_cursor, "storage_file_id");
      final int _cursorIndexOfSharingTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sharing_timestamp");
      final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
      final int _cursorIndexOfExpireDays = CursorUtil.getColumnIndexOrThrow(_cursor, "expire_days");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfStorageFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "storage_filename");
      final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
      // The createdAt field reads from the create_at column, matching the name used when writing.
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
      final SharedItem _result;
      // An empty result yields null, so callers must check before using the item.
      if(_cursor.moveToFirst()) {
        _result = new SharedItem();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.backupUid = _cursor.getLong(_cursorIndexOfBackupUid);
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _result.filePath = null;
        } else {
          _result.filePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        if (_cursor.isNull(_cursorIndexOfStorageFileId)) {
          _result.storageFileId = null;
        } else {
          _result.storageFileId = _cursor.getString(_cursorIndexOfStorageFileId);
        }
        _result.sharingTimestamp = _cursor.getLong(_cursorIndexOfSharingTimestamp);
        if (_cursor.isNull(_cursorIndexOfLink)) {
          _result.link = null;
        } else {
          _result.link = _cursor.getString(_cursorIndexOfLink);
        }
        // expireDays and revision are read as ints; the other numeric fields are read as longs.
        _result.expireDays = _cursor.getInt(_cursorIndexOfExpireDays);
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStorageFilename)) {
          _result.storageFilename = null;
        } else {
          _result.storageFilename = _cursor.getString(_cursorIndexOfStorageFilename);
        }
        _result.revision = _cursor.getInt(_cursorIndexOfRevision);
        _result.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _result.updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on every path. release hands the statement back to Room's pool, so it must not be
      // used afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(SharedItem mi) {
    __db.assertNotSuspendingTransaction();
    // Committed only when the adapter returns normally; on an exception endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      // The returned id is the one SQLite assigned, or the caller's nonzero uid; the object's uid
      // field is not updated here.
      long _result = __insertionAdapterOfSharedItem.insertAndReturnId(mi);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(SharedItem mi) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes by uid inside its own transaction; the number of removed rows is not reported.
      __deletionAdapterOfSharedItem.handle(mi);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(SharedItem mi) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as delete; an update that matches no row still commits without
      // error.
      __updateAdapterOfSharedItem.handle(mi);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
