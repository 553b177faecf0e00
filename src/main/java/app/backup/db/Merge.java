package app.backup.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Merge {

	/**
	 * With autoGenerate, a uid of 0 is treated as unset on insert and SQLite assigns the id.
	 */
	@PrimaryKey(autoGenerate = true)
	public long uid;
	public int status;
	@ColumnInfo(name = "file_node_id")
	public String fileNodeId;
	@ColumnInfo(name = "file_path")
	public String filePath;

	@Override
	public String toString() {
		return "Merge{" + "uid=" + uid + ", status=" + status + ", fileNodeId=" + fileNodeId + ", filePath=" + filePath + '}';
	}

}
