package app.callbacks;

import androidx.room.RoomDatabase;

import db.Statement;

public abstract class EntityExecutor<T> extends SharedStatement {
    public EntityExecutor(RoomDatabase database) {
        super(database);
    }

    public abstract void bind(Statement statement, T entity);

    /**
     * Release runs in finally, so the shared statement returns even when bind or the update
     * throws.
     */
    public final int bindAndExecute(T entity) {
        Statement statement = acquire();
        try {
            bind(statement, entity);
            return statement.executeUpdate();
        } finally {
            release(statement);
        }
    }
}
