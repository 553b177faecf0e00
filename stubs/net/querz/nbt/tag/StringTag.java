/*
 * Stand-in for the Querz NBT library's string tag (see Tag).
 */
package net.querz.nbt.tag;

public class StringTag extends Tag<String> {

    public StringTag(String value) {
        super(value);
    }
}
