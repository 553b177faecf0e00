/*
 * Keeps the latest event and percentage for each file node id on top of three abstract storage
 * calls that a subclass supplies. record finds the existing row or starts a new one, then
 * overwrites event, pct and timestamp. It updates the row when uid is positive, or inserts it and
 * keeps the returned id. getEventData reads that row back, but reports event 0 and pct 0 when no
 * row exists or the row is stale.
 */
package app.backup.db;

public abstract class EventTracker {

    /**
     * Must return null when no row exists; both public methods branch on that.
     */
    public abstract EventRecord findByFileNodeId(String fileNodeId);

    /**
     * Must return the new row id; record stores it in uid so that the next call updates that row.
     */
    public abstract long insert(EventRecord evt);

    public abstract void update(EventRecord evt);


    /**
     * Always returns a new EventData. A row stamped 200000 ms ago returns its event and pct, and
     * one stamped 300001 ms ago returns zeros. Exactly 300000 ms still counts as fresh because the
     * test is strictly greater.
     */
    public EventData getEventData(String fileNodeId) {
        EventRecord evt = findByFileNodeId(fileNodeId);
        EventData data;
        if(evt != null) {
            long now = System.currentTimeMillis();
            // events older than five minutes are reported as empty
            long maxThrottleTime = 5 * 60000;
            if(now - evt.whenTimestamp > maxThrottleTime) {
                data = new EventData();
            } else {
                data = new EventData();
                data.event = evt.event;
                data.pct = evt.pct;
                return data;
            }
        } else {
            data = new EventData();
        }
        // Reached only for a missing or stale row.
        data.event = 0;
        data.pct = 0;
        return data;
    }

    public void record(String fileNodeId, int event, int pct) {
        EventRecord evt = findByFileNodeId(fileNodeId);
        if(evt == null) {
            evt = new EventRecord();
            evt.fileNodeId = fileNodeId;
        }
        evt.event = event;
        evt.pct = pct;
        // Every call restamps the row, so a repeated event keeps it fresh for getEventData.
        evt.whenTimestamp = System.currentTimeMillis();

        if(evt.uid > 0) {
            update(evt);
        } else {
            evt.uid = insert(evt);
        }
    }

    public static class  EventData {
        public int event;
        public int pct;

        @Override
        public String toString() {
            String eventSt;
            // Any code not listed, including the 0 reported for missing or stale rows, prints as
            // UNKNOWN.
            switch(event) {
                case 1:
                    eventSt = "PUSHING";
                    break;
                case 3:
                    eventSt = "PUSH_DONE";
                    break;
                case 4:
                    eventSt = "PUSH_FAILED";
                    break;
                case 14:
                    eventSt = "ENQUEUED";
                    break;
                case 21:
                    eventSt = "PULLING";
                    break;
                case 31:
                    eventSt = "DELETE_STARTED";
                    break;
                case 33:
                    eventSt = "DELETE_DONE";
                    break;
                case 23:
                    eventSt = "PULL_DONE";
                    break;
                case 24:
                    eventSt = "PULL_FAILED";
                    break;
                case 51:
                    eventSt = "COPYING";
                    break;
                case 54:
                    eventSt = "COPY_FAILED";
                    break;
                case 52:
                    eventSt = "COPY_DONE";
                    break;
                case 102:
                    eventSt = "BACKUP_ERROR";
                    break;
                case 41:
                    eventSt = "DOWNLOADING_SHARE";
                    break;
                case 42:
                    eventSt = "DOWNLOAD_SHARE_DONE";
                    break;
                case 43:
                    eventSt = "DOWNLOAD_SHARE_FAILED";
                    break;
                default:
                    eventSt = "UNKNOWN";
            }

            return "EventData{" +
                    "event=" + eventSt +
                    ", pct=" + pct +
                    '}';
        }
    }

}
