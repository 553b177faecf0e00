/*
 * Stores and reads EventRecord rows in the Work table through Room. The constructor builds
 * statement adapters once over the shared database handle, and each call binds one record into
 * them. insert and update each run their statement inside their own transaction, committing only
 * if it completes. findByFileNodeId runs a one-row query and copies the first matching row into a
 * new EventRecord, or returns null when nothing matches.
 */
package app.backup.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkDaoImpl extends EventTracker {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<EventRecord> __insertAdapterOfEventRecord;

    public final EntityDeletionOrUpdateAdapter<EventRecord> __updateAdapterOfEventRecord;

    public WorkDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfEventRecord = new EntityInsertionAdapter<EventRecord>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, EventRecord entity) {
                // Bind positions follow the column order in the INSERT text: uid, event,
                // file_node_id, pct, when_timestamp.
                statement.bindLong(1, entity.uid);
                statement.bindLong(2, entity.event);
                // A null fileNodeId has to be bound with bindNull, so the column gets SQL NULL.
                if (entity.fileNodeId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.fileNodeId);
                }
                statement.bindLong(4, entity.pct);
                statement.bindLong(5, entity.whenTimestamp);
            }

            @Override
            public String createQuery() {
                // nullif turns a bound uid of 0 into NULL, so a record with uid 0 is inserted
                // without an explicit key, while any other uid is stored as given. OR ABORT makes
                // a constraint conflict abort the statement and throw.
                return "INSERT OR ABORT INTO `Work` (`uid`,`event`,`file_node_id`,`pct`,`when_timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        // The delete adapter is created but not kept.
        new EntityDeletionOrUpdateAdapter<EventRecord>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, EventRecord entity) {
                statement.bindLong(1, entity.uid);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `Work` WHERE `uid` = ?";
            }
        };
        this.__updateAdapterOfEventRecord = new EntityDeletionOrUpdateAdapter<EventRecord>(__db) {
            @Override
            public void bind(SupportSQLiteStatement statement, EventRecord entity) {
                statement.bindLong(1, entity.uid);
                statement.bindLong(2, entity.event);
                if (entity.fileNodeId == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.fileNodeId);
                }
                statement.bindLong(4, entity.pct);
                statement.bindLong(5, entity.whenTimestamp);
                // The sixth parameter feeds the WHERE clause, so the row is found by the entity's
                // uid. Since position 1 gets the same value, an update never changes a row's uid.
                statement.bindLong(6, entity.uid);
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Work` SET `uid` = ?,`event` = ?,`file_node_id` = ?,`pct` = ?,`when_timestamp` = ? WHERE `uid` = ?";
            }
        };
        // The delete-all statement is created but not kept.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM work";
                return query;
            }
        };
    }

    @Override
    public long insert(final EventRecord workRecord) {
        // Room refuses this blocking call if it is made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertAdapterOfEventRecord.insertAndReturnId(workRecord);
            // Marking success before endTransaction commits the insert. If insertAndReturnId
            // throws, the finally block ends the transaction unmarked and it rolls back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final EventRecord workRecord) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the record and runs the UPDATE. If no row has that uid, nothing changes
            // and no error is raised.
            __updateAdapterOfEventRecord.handle(workRecord);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public EventRecord findByFileNodeId(final String fileNodeId) {
        final String _sql = "SELECT * FROM work WHERE file_node_id = ? LIMIT 1";
        // The query comes from Room's pool with one argument slot, and it must be given back
        // through release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Binding NULL makes the condition file_node_id = NULL, which is never true in SQL. So a
        // null argument returns null rather than rows whose file_node_id is NULL.
        if (fileNodeId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fileNodeId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read. A missing
            // column throws instead of reading the wrong field.
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
            final int _cursorIndexOfFileNodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "file_node_id");
            final int _cursorIndexOfPct = CursorUtil.getColumnIndexOrThrow(_cursor, "pct");
            final int _cursorIndexOfWhenTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "when_timestamp");
            final EventRecord _result;
            // LIMIT 1 means only the first row is read. An empty result gives null.
            if (_cursor.moveToFirst()) {
                _result = new EventRecord();
                _result.uid = _cursor.getLong(_cursorIndexOfUid);
                _result.event = _cursor.getInt(_cursorIndexOfEvent);
                if (_cursor.isNull(_cursorIndexOfFileNodeId)) {
                    _result.fileNodeId = null;
                } else {
                    _result.fileNodeId = _cursor.getString(_cursorIndexOfFileNodeId);
                }
                _result.pct = _cursor.getInt(_cursorIndexOfPct);
                _result.whenTimestamp = _cursor.getLong(_cursorIndexOfWhenTimestamp);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed first, then the pooled query is released, even if reading a
            // column fails.
            _cursor.close();
            _statement.release();
        }
    }
}
