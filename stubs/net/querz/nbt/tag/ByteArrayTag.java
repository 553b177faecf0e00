/*
 * Stand-in for the Querz NBT library's byte array tag (see Tag).
 */
package net.querz.nbt.tag;

public class ByteArrayTag extends Tag<byte[]> {

    public static final byte[] ZERO_VALUE = new byte[0];

    public ByteArrayTag(byte[] value) {
        super(value);
    }
}
