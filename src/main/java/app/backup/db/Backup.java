package app.backup.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Backup {

	/**
	 * A uid of 0 marks a row not yet stored. Both upsert and the insert statement depend on this.
	 */
	@PrimaryKey(autoGenerate = true)
	public long uid;

	@ColumnInfo(name = "base_path")
	public String basePath;
	
	@ColumnInfo(name = "max_items")
	public int maxItems;

	@ColumnInfo(name = "last_backup_time")
	public long lastBackupTime;
	public int status;
	public String tag;

	@Override
	public String toString() {
		return "Backup{" + "uid=" + uid + ", basePath=" + basePath + ", maxItems=" + maxItems + ", lastBackupTime=" + lastBackupTime + ", status=" + status + '}';
	}
}
