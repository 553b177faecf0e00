package nbt;

import net.querz.nbt.tag.ByteArrayTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.StringTag;
import net.querz.nbt.tag.Tag;

import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Big-endian NBT input: the caller reads the type byte and the name itself, readTag reads the
 * payload of a tag of that type.
 */
public class TagInputStream extends DataInputStream {

    public TagInputStream(InputStream in) {
        super(in);
    }

    public Tag<?> readTag(byte type, int maxDepth) throws IOException {
        return toTag(new NBTInputStream(this).readValue(NbtType.byId(type), maxDepth));
    }

    /**
     * Compounds, strings and byte arrays; other types give null.
     */
    private static Tag<?> toTag(Object value) {
        if (value instanceof NbtMap) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, Object> entry : ((NbtMap) value).entrySet()) {
                Tag<?> tag = toTag(entry.getValue());
                if (tag != null) {
                    compound.put(entry.getKey(), tag);
                }
            }
            return compound;
        }
        if (value instanceof String) {
            return new StringTag((String) value);
        }
        if (value instanceof byte[]) {
            return new ByteArrayTag((byte[]) value);
        }
        // Other tag types are not read by the program and are left out.
        return null;
    }
}
