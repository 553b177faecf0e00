/*
 * Result that carries a message plus the FileNode it refers to.
 */
package remote;

import com.talmedex.android.backup.remotefilesystem.FileNode;

import result.Result;

public class FileNodeResult extends Result {

    public final FileNode node;

    public FileNodeResult(String message, FileNode node) {
        super(message);
        this.node = node;
    }

}
