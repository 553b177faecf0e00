/*
 * Result that carries a message, a FileNode and that node's ItemProperties, each held in a final
 * field set by the constructor.
 */
package remote;

import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;

import result.Result;

public class PropertiesResult extends Result {

    public final FileNode node;

    public final ItemProperties properties;

    public PropertiesResult(String message, FileNode node, ItemProperties properties) {
        super(message);
        this.node = node;
        this.properties = properties;
    }

}
