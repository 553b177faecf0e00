package polling;

import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;

/**
 * The snapshot service's timer tick: the notification is rebuilt (newest world, relative time of
 * the last snapshot) unless a work update refreshed it within the interval.
 */
public final class NotificationPollTask implements Runnable {
    public final SnapshotForegroundService service;
    public final long interval;

    public NotificationPollTask(SnapshotForegroundService service, long interval) {
        this.service = service;
        this.interval = interval;
    }

    @Override
    public void run() {
        if (System.currentTimeMillis() - service.lastNotifyTime >= interval) {
            service.updateNotification(false);
        }
    }
}
