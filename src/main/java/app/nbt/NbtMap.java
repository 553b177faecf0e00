/*
 * Wraps a string-keyed map of NBT values that keeps insertion order in a LinkedHashMap. The entry
 * set, key set and values views are unmodifiable wrappers, built on first use and cached in
 * transient fields. get copies primitive arrays through NbtUtils.copyValue, equals and hashCode
 * treat array values by content, and toString renders an indented multi-line form through
 * formatMap.
 */
package app.nbt;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class NbtMap extends AbstractMap<String, Object> {
    public static final NbtMap EMPTY = new NbtMap();

    public final LinkedHashMap<String, Object> entries;
    public transient Set<String> keySetCache;
    public transient Set<Map.Entry<String, Object>> entrySetCache;
    public transient Collection<Object> valuesCache;

    public NbtMap() {
        this.entries = new LinkedHashMap<>();
    }

    /**
     * Stores the given map itself rather than a copy, so later changes to it show through this
     * instance.
     */
    public NbtMap(LinkedHashMap<String, Object> entries) {
        this.entries = entries;
    }

    public NbtMap(Map<String, Object> entries) {
        // Copies into a new LinkedHashMap, which keeps the source's iteration order.
        this.entries = new LinkedHashMap<>(entries);
    }

    public static String formatMap(Map<String, Object> map) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        if (!it.hasNext()) {
            return "{}";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        while (true) {
            Map.Entry<String, Object> entry = it.next();
            // Each entry is written as a quoted key, a colon and the formatted value; a map
            // holding a to 1 gives "{\n  \"a\": 1i\n}".
            sb.append('\n').append(NbtUtils.indent('"' + entry.getKey() + "\": " + NbtUtils.formatValue(entry.getValue())));

            if (!it.hasNext()) {
                return sb.append('\n').append('}').toString();
            }

            sb.append(',');
        }
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        if (entrySetCache == null) {
            // Wraps the live entry set once; later calls return the same wrapper.
            entrySetCache = new org.cloudburstmc.nbt.util.UnmodifiableEntrySet<>(entries.entrySet());
        }
        return entrySetCache;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Map)) {
            return false;
        }

        Map m = (Map) o;
        // Unequal sizes fail at once, so the loop below only has to check this map's keys against
        // the other map.
        if (m.size() != size()) {
            return false;
        }

        try {
            for (Entry<String, Object> e : entrySet()) {
                String key = e.getKey();
                Object value = e.getValue();
                if (value == null) {
                    // A null value matches only when the other map holds the key with a null
                    // value; get returning null alone cannot tell that apart from a missing key.
                    if (!(m.get(key) == null && m.containsKey(key))) {
                        return false;
                    }
                } else {
                    // deepEquals compares array values by content rather than by reference.
                    if (!Objects.deepEquals(value, m.get(key))) {
                        return false;
                    }
                }
            }
        } catch (ClassCastException | NullPointerException ignored) {
            // Some maps throw from get or containsKey for null keys or keys of a foreign type;
            // such maps are treated as unequal.
            return false;
        }

        return true;
    }

    @Override
    public Object get(Object key) {
        // Returned arrays are copies, so the stored arrays cannot be altered through get.
        return NbtUtils.copyValue(entries.get(key));
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            // A sum of key hash XOR value hash per entry gives the same result in any entry order.
            h += Objects.hashCode(entry.getKey()) ^ valueHash(entry.getValue());
        }
        return h;
    }

    private static int valueHash(Object value) {
        if (value != null && value.getClass().isArray()) {
            // deepHashCode of a one-element array is 31 plus the element's content hash, so
            // subtracting 31 leaves the array's own content hash.
            return Arrays.deepHashCode(new Object[]{value}) - 31;
        }
        return Objects.hashCode(value);
    }

    @Override
    public Set<String> keySet() {
        if (keySetCache == null) {
            // Wrapped once; the view stays live over entries.
            keySetCache = Collections.unmodifiableSet(entries.keySet());
        }
        return keySetCache;
    }

    @Override
    public String toString() {
        return formatMap(entries);
    }

    @Override
    public Collection<Object> values() {
        if (valuesCache == null) {
            // Wrapped once; the view stays live over entries.
            valuesCache = Collections.unmodifiableCollection(entries.values());
        }
        return valuesCache;
    }
}
