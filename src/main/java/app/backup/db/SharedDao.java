/*
 * Abstract storage contract for SharedItem rows, found by backup uid and file path, with insert,
 * update and delete.
 */
package app.backup.db;

import com.talmedex.android.backup.database.SharedItem;

public abstract class SharedDao {

    public abstract SharedItem findByBackupUidAndFilePath(long backupUid, String filePath);

    public abstract long insert(SharedItem mi);

    public abstract void update(SharedItem mi);

    public abstract void delete(SharedItem mi);

}
