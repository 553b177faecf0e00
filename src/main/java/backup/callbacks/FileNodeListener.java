/*
 * Receives backup progress as the current node plus the processed and total file counts.
 */
package backup.callbacks;

import com.talmedex.android.backup.remotefilesystem.FileNode;

public interface FileNodeListener {
    void onProgress(FileNode Node, int processedFiles, int totalFiles);
}
