/*
 * Copies a list of files or folders from one storage location into a destination folder on
 * another, as a Callable that returns true when it finishes. call first compares source names with
 * the destination's entries and gives each clashing item a generated copy name. It then either
 * reports whether clashes exist, throws on them, or copies the items in order. copyItem measures
 * each item, copies it through the recursive copyDirectory and turns bytes copied into percentages
 * for the progress listener. A CancelSignal set from another thread is polled during copying, and
 * a cancelled item's partial copy is deleted.
 */
package com.talmedex.android.backup.tasks

import com.talmedex.android.backup.revision.CopyFileItem
import com.talmedex.android.storage.StorageLocation
import ids.UniqueIdGenerator
import transfer.TransferListener
import java.io.File
import java.util.concurrent.Callable

class CopyFilesCallable(
    private val cancellationToken: CancelSignal,
    private val sourceFiles: List<CopyFileItem>,
    private val sourceStorage: StorageLocation,
    private val destAbsolutePath: String,
    private val destStorage: StorageLocation,
    private val conflictPolicy: OnConflict?,
    private val action: Action?,
    private val progressListener: TransferListener?
) : Callable<Boolean> {

    /**
     * Shared with the worker, which sets cancelled when it is stopped.
     */
    class CancelSignal {
        /**
         * Volatile so that a write from the stopping thread is seen by the copy loop running on
         * another thread.
         */
        @JvmField
        @Volatile
        var cancelled = false
    }

    enum class Action {
        EXECUTE, CHECK_CONFLICT
    }

    enum class OnConflict {
        RENAME, ABORT
    }

    override fun call(): Boolean {
        val destKey = File(destAbsolutePath);
        var numConflicts = 0;

        // Source items whose name already exists in the destination get a generated copy name
        if (destStorage.exists(destKey)) {
            // A null listing is treated as an empty folder, so no clashes are found.
            val destList = destStorage.listFiles(destKey) ?: emptyArray();

            for (d in destList) {
                for (s in sourceFiles) {
                    // Only the last path segment is compared, so a folder and a file with the same
                    // name also clash.
                    if (File(s.absolutePath).name == d.name) {
                        s.copyName = UniqueIdGenerator.generate();
                        numConflicts++;
                    }
                }
            }
        }

        // Check mode returns before copying, but the generated copy names set above stay on the
        // items.
        if (action == Action.CHECK_CONFLICT) {
            return numConflicts == 0;
        }

        // A null policy behaves like RENAME: copying goes ahead under the generated names.
        if (numConflicts > 0 && conflictPolicy == OnConflict.ABORT) {
            throw Exception("Conflicts occurred ${numConflicts}");
        }

        var completed = 0;
        for (item in sourceFiles) {
            // Counted before the copy, so the listener gets a 1-based position, for example 3 of 5
            // for the third item.
            completed++;
            try {
                progressListener?.onCopyProgress(item.absolutePath, 0, 51, completed, sourceFiles.size);
                copyItem(item, completed);
                progressListener?.onCopyProgress(item.absolutePath, 100, 52, completed, sourceFiles.size);
            } catch (e: Exception) {
                e.printStackTrace();
                progressListener?.onCopyProgress(item.absolutePath, 0, 54, completed, sourceFiles.size);
                // Rethrowing ends the loop, so the items after the failed one are not copied.
                throw e;
            }
        }

        return true;
    }

    private fun copyItem(item: CopyFileItem, completed: Int) {
        val sourceKey = File(item.absolutePath);
        val destKey = File(destAbsolutePath);

        if (!destStorage.exists(destKey)) {
            destStorage.createDirectory(destKey);
        }

        // Example: a source "/a/photos" with no clash lands at destination/photos, and with a
        // clash it lands at destination/<generated id>.
        val copyName: String = item.copyName ?: sourceKey.name;
        val newDestKey = File(destKey, copyName);
        val totalBytes = totalSize(sourceKey, sourceStorage);

        copyDirectory(sourceKey, newDestKey, object : FileCopyListener {
            var completedBytes = 0L;

            override fun onFileCopied(file: File) {
                completedBytes += file.length();

                progressListener?.let {
                    // Example: with totalBytes 400, after two 100-byte files have been copied,
                    // percent is 200 * 100 / 400 = 50.
                    val percent = if (completedBytes == 0L) 0 else (completedBytes * 100 / totalBytes);
                    progressListener.onCopyProgress(item.absolutePath, percent.toInt(), 51, completed, sourceFiles.size);
                }
            }
        });

        // Removes what was written for this item when the copy was stopped by the signal.
        if (cancellationToken.cancelled && destStorage.exists(newDestKey)) {
            destStorage.delete(newDestKey);
        }
    }

    private fun totalSize(key: File, storage: StorageLocation): Long {
        if (!storage.exists(key)) {
            return 0L;
        }

        if (key.isDirectory) {
            // A folder's size is the recursive sum of its entries, and a missing path or a null
            // listing counts as 0.
            return (storage.listFiles(key) ?: emptyArray()).sumOf { totalSize(it, storage) }
        } else {
            return key.length();
        }
    }

    private fun copyDirectory(source: File, destination: File, callback: CopyCallback) {
        // A plain file is the only entry, and is written to the destination path itself.
        val plainFile = !source.isDirectory;

        if (plainFile) {
            // No folder is made for a plain file.
        } else if (destStorage.exists(destination)) {
            if (!destination.isDirectory) {
                throw Exception("Destination folder is not a directory");
            }
        } else {
            destStorage.createDirectory(destination);
        }

        // A null or empty listing copies nothing for that folder.
        val files = if (plainFile) arrayOf(source) else sourceStorage.listFiles(source);
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                val destFile = if (plainFile) destination else File(destination, file.name);
                if (file.isDirectory) {
                    copyDirectory(file, destFile, callback);
                } else {
                    // Files already at the destination are skipped and not reported. A file
                    // skipped because of cancellation is still reported, so its length is still
                    // added to the progress.
                    if (!destStorage.exists(destFile)) {
                        if (!cancellationToken.cancelled) {
                            val streamIn = sourceStorage.open(file);
                            try {
                                val streamOut = destStorage.openOutputStream(destFile);
                                streamOut.buffered().use {
                                    // The buffer is 1 MiB. The loop ends at end of stream, or
                                    // after a write once cancellation is seen, which leaves a
                                    // partial file.
                                    val bytes = ByteArray(0x100000);
                                    do {
                                        val len = streamIn!!.read(bytes);
                                        if (len <= 0) {
                                            break;
                                        }

                                        it.write(bytes, 0, len);
                                    } while (!cancellationToken.cancelled);
                                }
                            } finally {
                                streamIn?.close();
                            }
                        }

                        (callback as FileCopyListener).onFileCopied(file);
                    }
                }
            }
        }
    }

    interface CopyCallback;

    interface FileCopyListener : CopyCallback {
        fun onFileCopied(file: File);
    }
}
