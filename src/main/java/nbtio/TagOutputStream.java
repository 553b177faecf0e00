/*
 * Converts a Querz tag into the value form of Cloudburst's NBT library and writes it through
 * NBTOutputStream over this stream: compounds become NbtMaps built entry by entry, and strings and
 * byte arrays pass their values on.
 */
package nbtio;

import net.querz.nbt.tag.ByteArrayTag;
import net.querz.nbt.tag.CompoundTag;
import net.querz.nbt.tag.StringTag;
import net.querz.nbt.tag.Tag;

import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtMapBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Big-endian NBT output: the caller writes the type byte and the name itself, writeTag writes the
 * tag's payload only.
 */
public class TagOutputStream extends DataOutputStream {

    public TagOutputStream(OutputStream out) {
        super(out);
    }

    public void writeTag(Tag<?> tag, int maxDepth) throws IOException {
        // A fresh NBTOutputStream wraps this stream on each call; maxDepth bounds the nesting, and
        // flush passes the bytes on to the underlying stream.
        new NBTOutputStream(this).writeValue(toValue(tag), maxDepth);
        flush();
    }

    private static Object toValue(Tag<?> tag) {
        if (tag instanceof CompoundTag) {
            NbtMapBuilder builder = NbtMap.builder();
            for (Map.Entry<String, Tag<?>> entry : ((CompoundTag) tag).getValue().entrySet()) {
                builder.put(entry.getKey(), toValue(entry.getValue()));
            }
            return builder.build();
        }
        if (tag instanceof StringTag || tag instanceof ByteArrayTag) {
            return tag.getValue();
        }
        // Any other tag type ends here, and so does a null tag, since instanceof is false for
        // null.
        throw new IllegalArgumentException("Unsupported tag " + tag);
    }
}
