package editor;

import com.talmedex.android.storage.StorageLocation;

import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;
import org.cloudburstmc.nbt.NbtUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and edits a world's level.dat through its storage location. The file is an 8-byte header
 * (storage version and payload length, both 32-bit little-endian) followed by little-endian NBT
 * whose root is a compound.
 */
public class MetadataWriter {

    /**
     * Level names read so far, keyed by world folder name; displayNames is the same map.
     */
    public static final Map<String, String> levelNames = new ConcurrentHashMap<>();
    public static final Map<String, String> displayNames = levelNames;

    private final StorageLocation storage;

    public MetadataWriter(StorageLocation storage) {
        this.storage = storage;
    }

    /**
     * The key of a world's metadata: its level.dat path.
     */
    public static String keyOf(String worldPath) {
        return worldPath + "/level.dat";
    }

    /**
     * Opens the metadata under the key past its header; the caller reads the root tag from
     * stream and closes it.
     */
    public Entry read(String key) throws IOException {
        DataInputStream in = new DataInputStream(storage.open(new File(key)));
        try {
            in.readFully(new byte[8]);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        return new Entry(NbtUtils.createReaderLE(in));
    }

    /**
     * Sets a string tag of the world's root compound, e.g. "LevelName". With onlyIfPresent a tag
     * the file lacks is not added.
     */
    public void write(String worldPath, String tagName, String value, boolean onlyIfPresent) throws IOException {
        update(worldPath, tagName, value, onlyIfPresent);
    }

    /**
     * Sets a long tag of the world's root compound, e.g. "currentTick".
     */
    public void putLong(String worldPath, String tagName, long value, boolean onlyIfPresent) throws IOException {
        update(worldPath, tagName, value, onlyIfPresent);
    }

    private void update(String worldPath, String tagName, Object value, boolean onlyIfPresent) throws IOException {
        File file = new File(keyOf(worldPath));
        int version;
        NbtMap root;
        try (InputStream in = storage.open(file)) {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[8];
            data.readFully(header);
            version = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
            root = (NbtMap) NbtUtils.createReaderLE(data).readTag();
        }
        if (onlyIfPresent && !root.containsKey(tagName)) {
            return;
        }
        NbtMapBuilder builder = root.toBuilder();
        builder.put(tagName, value);

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (NBTOutputStream nbt = NbtUtils.createWriterLE(payload)) {
            nbt.writeTag(builder.build());
        }
        byte[] body = payload.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(version).putInt(body.length);
        try (OutputStream out = storage.openOutputStream(file)) {
            out.write(header.array());
            out.write(body);
        }
    }

    public static class Entry {
        public final NBTInputStream stream;

        public Entry(NBTInputStream stream) {
            this.stream = stream;
        }
    }

    /**
     * A world's title, game type (-1 when unknown) and size on disk as level.dat gives them.
     */
    public static class ItemDescription {
        public String levelName;
        public int gameType;
        public long sizeOnDisk;

        public ItemDescription(String levelName, int gameType, long sizeOnDisk) {
            this.levelName = levelName;
            this.gameType = gameType;
            this.sizeOnDisk = sizeOnDisk;
        }
    }
}
