/*
 * Room DAO for Backup rows: a single-row lookup by base path, plain insert and update, and upsert,
 * which picks between them by the key.
 */
package app.backup.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public abstract class BackupDao {
	
	@Query("SELECT * FROM backup WHERE base_path = :basePath LIMIT 1")
	public abstract Backup findByBasePath(String basePath);
	
	@Insert
	public abstract long insert(Backup backup);

	@Update()
	public abstract void update(Backup backup);
	
	@Transaction
	public void upsert(Backup backup) {
		// A uid of 0 or less means the row is not stored yet; the generated key from insert is
		// written back, so a second upsert of the same object updates it.
		if (backup.uid > 0) {
			update(backup);
		} else {
			backup.uid = insert(backup);
		}
	}
}
