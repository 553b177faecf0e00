/*
 * Checks, under Robolectric, that MetadataWriter edits the root tags of a world's level.dat in
 * place. A rename changes LevelName while the header and the other tags stay as they were. With
 * the only-if-present flag, a tag that exists is replaced and a missing one is not added.
 */
package com.talmedex.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.talmedex.android.storage.StorageLocation;

import org.cloudburstmc.nbt.NbtMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.storage.StorageLocations;
import editor.MetadataWriter;

@RunWith(RobolectricTestRunner.class)
public class MetadataWriterTest {

    private StorageLocation storage;
    private File world;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        storage = StorageLocations.resolve(context, "/games/com.mojang");
        // Each test starts from a new world under the storage root's minecraftWorlds folder. The
        // first test's assertions expect this world to hold GameType 1 and SizeOnDisk 4096.
        world = Worlds.create(new File(storage.getRoot(), "minecraftWorlds"), "AbCdEf=", "Island", 1);
    }

    @Test
    public void renameRewritesLevelNameAndKeepsHeaderVersionAndOtherTags() throws Exception {
        // With the last argument false, the tag is written whether or not it already exists; the
        // other test passes true.
        new MetadataWriter(storage).write(world.getAbsolutePath(), "LevelName", "Island copy", false);

        // The read gives, in this order, the header's storage version, the header's length field
        // and the parsed root compound.
        Object[] level = Worlds.readLevelDat(world);
        NbtMap root = (NbtMap) level[2];
        assertEquals(Worlds.STORAGE_VERSION, level[0]);
        // The length field counts the bytes after the 8-byte header, so a 120-byte file must hold
        // 112 there; a rewrite that left the old length would fail this check.
        assertEquals(new File(world, "level.dat").length() - 8, (long) (int) level[1]);
        assertEquals("Island copy", root.getString("LevelName"));
        assertEquals(1, root.getInt("GameType"));
        assertEquals(4096L, root.getLong("SizeOnDisk"));
    }

    @Test
    public void onlyIfPresentReplacesAnExistingTagAndAddsNoMissingOne() throws Exception {
        MetadataWriter writer = new MetadataWriter(storage);
        // With true, the write touches only tags already present: currentTick is absent from the
        // new world and must stay absent, while SizeOnDisk exists and drops to 0.
        writer.putLong(world.getAbsolutePath(), "currentTick", 0L, true);
        writer.putLong(world.getAbsolutePath(), "SizeOnDisk", 0L, true);

        NbtMap root = (NbtMap) Worlds.readLevelDat(world)[2];
        assertFalse(root.containsKey("currentTick"));
        assertEquals(0L, root.getLong("SizeOnDisk"));
    }
}
