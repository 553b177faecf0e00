/*
 * Stand-in for the Querz NBT library's tag base class (net.querz:nbt is not served by the
 * registries here). Only what the project's code calls; the encoding itself is done by
 * org.cloudburstmc:nbt through nbt.TagInputStream and nbtio.TagOutputStream.
 */
package net.querz.nbt.tag;

public abstract class Tag<T> {

    private final T value;

    protected Tag(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
