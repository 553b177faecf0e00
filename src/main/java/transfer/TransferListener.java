package transfer;

/**
 * Told the progress of a copy between storage locations, one item at a time.
 */
public interface TransferListener {
    /**
     * @param absolutePath the item being copied
     * @param progress     percent of that item copied
     * @param event        51 copying, 52 done, 54 failed
     * @param currentFile  1-based number of the item
     * @param totalFiles   number of items in the copy
     */
    void onCopyProgress(String absolutePath, int progress, int event, int currentFile, int totalFiles);
}
