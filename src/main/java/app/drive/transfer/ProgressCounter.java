package app.drive.transfer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class ProgressCounter {
    public long bytesTransferred;
    public ProgressListener listener;
    public long lastReportTime;
    public LifecycleOwner owner;

    /**
     * lastReportTime starts at 0, so the first call with a listener reports at once. Later reports
     * are at least 1000 ms apart.
     */
    public void addBytes(long bytes) {
        bytesTransferred += bytes;

        // Report at most once per second, and only while the owner (if any) is resumed
        if (listener != null &&
                (owner == null || owner.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)) {
            if (System.currentTimeMillis() - lastReportTime >= 1000) {
                lastReportTime = System.currentTimeMillis();
                listener.onProgress(bytesTransferred);
            }
        }
    }
}
