/*
 * Callback that receives a ProgressCounter's running byte total, at most once per second.
 */
package app.drive.transfer;

public interface ProgressListener {
    void onProgress(long bytesTransferred);
}
