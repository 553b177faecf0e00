/*
 * Mutable holder for one file node's last event code, progress percentage and millisecond
 * timestamp; a uid of zero marks a record that has not been stored yet.
 */
package app.backup.db;

public class EventRecord {
    public long uid;

    public int event;

    public String fileNodeId;

    public int pct;

    public long whenTimestamp;

    @Override
    public String toString() {
        return "Event{" +
                "uid=" + uid +
                ", event=" + event +
                ", fileNodeId=" + fileNodeId +
                ", pct=" + pct +
                ", whenTimestamp=" + whenTimestamp +
                '}';
    }
}
