/*
 * Stand-in for the Querz NBT library's compound tag (see Tag): named tags in insertion order.
 */
package net.querz.nbt.tag;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag extends Tag<Map<String, Tag<?>>> {

    public CompoundTag() {
        super(new LinkedHashMap<>());
    }

    public Tag<?> put(String key, Tag<?> tag) {
        return getValue().put(key, tag);
    }

    /**
     * Null when the key is missing; a tag of another type throws ClassCastException.
     */
    public <C extends Tag<?>> C get(String key, Class<C> type) {
        return type.cast(getValue().get(key));
    }
}
