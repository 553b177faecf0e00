package app.callbacks;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Interface representing a database provider capable of acquiring a database instance.
 */
public interface DatabaseProvider {

    /**
     * Acquires the current database instance.
     *
     * @return The database instance.
     */
    SupportSQLiteOpenHelper getDatabase();
}
