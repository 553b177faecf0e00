/*
 * Room DAO for BackupItem rows: lookups by backup, by backup and path, and by status, single-row
 * writes, and two table-wide statements that clear and then purge the verified flag.
 */
package app.backup.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.talmedex.android.backup.database.BackupItem;

import java.util.List;

@Dao
public abstract class ItemDao {

	@Query("SELECT * FROM backupItem WHERE backup_uid = :backupUid ")
	public abstract List<BackupItem> findByBackupUid(long backupUid);
	
	@Query("SELECT * FROM backupItem WHERE backup_uid = :backupUid AND file_path = :filePath ")
	public abstract BackupItem findByBackupUidAndPath(long backupUid, String filePath);

	@Query("SELECT * FROM backupItem WHERE status = :status ")
	public abstract List<BackupItem> findByStatus(int status);
	
	@Update()
	public abstract void update(BackupItem item);
	
	@Insert
	public abstract void insert(BackupItem item);
	
	@Delete
	public abstract void delete(BackupItem item);
	
	@Transaction
	public void save(BackupItem item) {
		// A uid of 0 or less inserts; insert returns nothing, so the item's uid is not filled in,
		// and saving the same object again inserts another row.
		if (item.uid > 0) {
			update(item);
		} else {
			insert(item);
		}
	}
	
	/**
	 * Sets verified to 0 on every row of every backup, not only one backup_uid.
	 */
	@Query("UPDATE backupItem set verified = 0")
	public abstract void resetVerified();

	/**
	 * After resetVerified, removes each row whose verified was not set to a non-zero value in
	 * between, across all backups.
	 */
	@Query("DELETE FROM backupItem WHERE verified = 0")
	public abstract void deleteUnverified();
	
}
