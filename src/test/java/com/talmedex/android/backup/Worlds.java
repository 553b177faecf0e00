/*
 * Builds and reads minimal world folders for tests. create makes the folder, a db subfolder whose
 * CURRENT file names a manifest, and a level.dat written through writeLevelDat. readLevelDat
 * parses that file back into its header numbers and root compound, and levelName pulls one string
 * out of it. Writer and reader share STORAGE_VERSION and the same layout: an 8-byte little-endian
 * header, then little-endian NBT.
 */
package com.talmedex.android.backup;

import org.cloudburstmc.nbt.NBTInputStream;
import org.cloudburstmc.nbt.NBTOutputStream;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * World folders as the game leaves them: level.dat is an 8-byte little-endian header (storage
 * version, payload length) followed by little-endian NBT.
 */
public final class Worlds {

    /**
     * writeLevelDat puts this version into every header it writes. readLevelDat returns whatever
     * version the file holds and does not compare it with this one.
     */
    public static final int STORAGE_VERSION = 10;

    private Worlds() {
    }

    public static File create(File worldsFolder, String folderName, String levelName, int gameType) throws IOException {
        File world = new File(worldsFolder, folderName);
        // mkdirs also creates the world folder itself, since db sits inside it. Its result is
        // ignored, so an existing folder is reused and level.dat and CURRENT are overwritten.
        new File(world, "db").mkdirs();
        writeLevelDat(world, NbtMap.builder()
                .putString("LevelName", levelName)
                .putInt("GameType", gameType)
                .putLong("SizeOnDisk", 4096L)
                .build());
        // CURRENT is written as a single line ending in a newline, using the platform's default
        // charset.
        try (FileOutputStream out = new FileOutputStream(new File(world, "db/CURRENT"))) {
            out.write("MANIFEST-000001\n".getBytes());
        }
        return world;
    }

    public static void writeLevelDat(File world, NbtMap root) throws IOException {
        // The NBT is buffered in memory first because the header needs the payload's byte length
        // before the payload can be written.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (NBTOutputStream nbt = NbtUtils.createWriterLE(payload)) {
            nbt.writeTag(root);
        }
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // For example, a 100-byte payload gives the header bytes 0A 00 00 00 64 00 00 00: version
        // 10, then length 100, each least significant byte first.
        header.putInt(STORAGE_VERSION).putInt(payload.size());
        try (FileOutputStream out = new FileOutputStream(new File(world, "level.dat"))) {
            out.write(header.array());
            // Header and payload go into one stream, so level.dat is exactly 8 + payload.size()
            // bytes long.
            payload.writeTo(out);
        }
    }

    /** The header's two numbers and the root compound. */
    public static Object[] readLevelDat(File world) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(world, "level.dat")))) {
            byte[] header = new byte[8];
            // readFully throws EOFException if the file holds fewer than 8 bytes.
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int version = buffer.getInt();
            int length = buffer.getInt();
            // The reader is not closed separately; closing in at the end of the try block closes
            // the file. The NBT read is not bounded by length and reads exactly one tag.
            NBTInputStream nbt = NbtUtils.createReaderLE(in);
            // The array holds the version at index 0, the length at index 1 and the root NbtMap at
            // index 2. Callers cast by index, as levelName does.
            return new Object[]{version, length, nbt.readTag()};
        }
    }

    /** The world's name as level.dat holds it. */
    public static String levelName(File world) throws IOException {
        return ((NbtMap) readLevelDat(world)[2]).getString("LevelName");
    }
}
