package zip;

import com.talmedex.android.backup.BackupContext;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import util.StreamUtils;

/**
 * Zips a world folder, reading it through the context's storage location.
 */
public class ZipHelper {

    private final BackupContext context;

    public ZipHelper(BackupContext context) {
        this.context = context;
    }

    /**
     * Adds file, and everything under it when it is a folder, with entry names relative to root:
     * addToZip(world, world, out) gives "level.dat", "db/", "db/CURRENT", ...
     */
    public void addToZip(File root, File file, ZipOutputStream out) throws IOException {
        String name = root.toURI().relativize(file.toURI()).getPath();
        if (file.isDirectory()) {
            if (!name.isEmpty()) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
            File[] children = context.getStorage().listFiles(file);
            if (children != null) {
                for (File child : children) {
                    addToZip(root, child, out);
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        StreamUtils.copy(context.getStorage().open(file), out);
        out.closeEntry();
    }
}
