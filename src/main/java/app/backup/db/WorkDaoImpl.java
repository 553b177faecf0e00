package app.backup.db;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import app.callbacks.f_2;
import app.callbacks.g_2;
import app.callbacks.n_2;
import app.callbacks.p_2;
import k1.b_2;
import k1.c_2;
import l1.e_2;

/**
 * DAO for the `Work` table that binds EventRecord fields by position; each write runs in its own
 * transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkDaoImpl extends WorkDao {
    public final RoomDatabase __db;

    public final g_2<EventRecord> __insertAdapterOfEventRecord;

    public final f_2<EventRecord> __updateAdapterOfEventRecord;

    public WorkDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfEventRecord = new g_2<EventRecord>(__db) {
            @Override
            public void bind(e_2 statement, EventRecord entity) {
                statement.l(1, entity.uid);
                statement.l(2, entity.event);
                if (entity.fileNodeId == null) {
                    statement.t(3);
                } else {
                    statement.f(3, entity.fileNodeId);
                }
                statement.l(4, entity.pct);
                statement.l(5, entity.whenTimestamp);
            }

            @Override
            public String createQuery() {
                // nullif turns a uid of 0 into NULL, so a record still at 0 does not store a
                // literal 0 key. OR ABORT makes a conflict fail the call.
                return "INSERT OR ABORT INTO `Work` (`uid`,`event`,`file_node_id`,`pct`,`when_timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        // The delete adapter is created but not kept.
        new f_2<EventRecord>(__db) {
            @Override
            public void bind(e_2 statement, EventRecord entity) {
                statement.l(1, entity.uid);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `Work` WHERE `uid` = ?";
            }
        };
        this.__updateAdapterOfEventRecord = new f_2<EventRecord>(__db) {
            @Override
            public void bind(e_2 statement, EventRecord entity) {
                statement.l(1, entity.uid);
                statement.l(2, entity.event);
                if (entity.fileNodeId == null) {
                    statement.t(3);
                } else {
                    statement.f(3, entity.fileNodeId);
                }
                statement.l(4, entity.pct);
                statement.l(5, entity.whenTimestamp);
                // The sixth argument fills the WHERE clause; SET rewrites uid to the same value.
                statement.l(6, entity.uid);
            }

            @Override
            public String createQuery() {
                // If no row has this uid, nothing changes and no error is raised.
                return "UPDATE OR ABORT `Work` SET `uid` = ?,`event` = ?,`file_node_id` = ?,`pct` = ?,`when_timestamp` = ? WHERE `uid` = ?";
            }
        };
        // The delete-all statement is created but not kept.
        new p_2(__db) {
            @Override
            public String createQuery() {
                final String query = "DELETE FROM work";
                return query;
            }
        };
    }

    @Override
    public long insert(final EventRecord workRecord) {
        // This is a blocking call, so Room rejects it inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            final long _result = __insertAdapterOfEventRecord.insertAndReturnId(workRecord);
            // Marked successful only after the insert returns. If it throws, endTransaction rolls
            // back.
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
            __updateAdapterOfEventRecord.a(workRecord);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public EventRecord findByFileNodeId(final String fileNodeId) {
        final String _sql = "SELECT * FROM work WHERE file_node_id = ? LIMIT 1";
        final n_2 _statement = n_2.y(_sql, 1);
        int _argIndex = 1;
        // A null argument binds SQL NULL. Since `file_node_id = NULL` never matches, the lookup
        // then returns null.
        if (fileNodeId == null) {
            _statement.t(_argIndex);
        } else {
            _statement.f(_argIndex, fileNodeId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so the order of the `SELECT *` columns does not
            // matter.
            final int _cursorIndexOfUid = b_2.b(_cursor, "uid");
            final int _cursorIndexOfEvent = b_2.b(_cursor, "event");
            final int _cursorIndexOfFileNodeId = b_2.b(_cursor, "file_node_id");
            final int _cursorIndexOfPct = b_2.b(_cursor, "pct");
            final int _cursorIndexOfWhenTimestamp = b_2.b(_cursor, "when_timestamp");
            final EventRecord _result;
            // LIMIT 1 means only the first row is read. With no row, the result is null.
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
            // Runs even if reading throws, so the cursor and statement are always released.
            _cursor.close();
            _statement.release();
        }
    }
}
