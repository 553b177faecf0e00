/*
 * Binds one entity into a shared, reusable Room statement and runs it as an update or delete.
 * Subclasses supply bind, and bindAndExecute acquires the statement, binds, executes and returns
 * the affected row count, releasing it even when binding or execution throws.
 */
package app.callbacks;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityExecutor<T> extends SharedSQLiteStatement {
    public EntityExecutor(RoomDatabase database) {
        super(database);
    }

    public abstract void bind(SupportSQLiteStatement statement, T entity);

    public final int bindAndExecute(T entity) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, entity);
            return statement.executeUpdateDelete();
        } finally {
            release(statement);
        }
    }
}
