/*
 * A HashMap meant to be used with String keys. get, containsKey, remove and getOrDefault return
 * null, false or the given default for a non-String key, without consulting the map. The other
 * default methods delegate to the Map$_CC helpers on this map. Each overload that takes a
 * java.util.function type converts its argument with VivifiedWrapper.convert into the matching j$
 * type first, so both overloads behave the same. put is inherited, so a non-String key can still
 * be stored, but get, containsKey and remove will not find it.
 */
package com.talmedex.backup.base.remotefilesystem;

import j$.util.Map;
import j$.util.Map$_CC;
import j$.util.function.BiConsumer;
import j$.util.function.BiConsumer$VivifiedWrapper;
import j$.util.function.BiFunction;
import j$.util.function.BiFunction$VivifiedWrapper;
import j$.util.function.Function;
import j$.util.function.Function$VivifiedWrapper;

import java.util.HashMap;

public final class EventInfo extends HashMap implements Map {

    @Override
    public final Object remove(Object o) {
        if (!(o instanceof String)) {
            return null;
        }
        return super.remove((String) o);
    }

    /**
     * Returns false for a non-String key or a null expected value, and the helper is not called.
     * Otherwise the entry is removed through the default remove logic for a key and an expected
     * value.
     */
    @Override
    public final boolean remove(Object o, Object o1) {
        if (!(o instanceof String)) {
            return false;
        }
        if (o1 == null) {
            return false;
        }
        return Map$_CC.$default$remove(this, (String) o, o1);
    }

    @Override
    public final Object compute(Object o, BiFunction function) {
        return Map$_CC.$default$compute(this, o, function);
    }

    @Override
    public final Object compute(Object o, java.util.function.BiFunction function) {
        // The java.util.function argument is wrapped so it reaches the same j$ helper as the
        // overload above.
        return Map$_CC.$default$compute(this, o, BiFunction$VivifiedWrapper.convert(function));
    }

    @Override
    public final Object computeIfAbsent(Object o, Function function) {
        return Map$_CC.$default$computeIfAbsent(this, o, function);
    }

    @Override
    public final Object computeIfAbsent(Object o, java.util.function.Function function) {
        return Map$_CC.$default$computeIfAbsent(this, o, Function$VivifiedWrapper.convert(function));
    }

    @Override
    public final Object computeIfPresent(Object o, BiFunction function) {
        return Map$_CC.$default$computeIfPresent(this, o, function);
    }

    @Override
    public final Object computeIfPresent(Object o, java.util.function.BiFunction function) {
        return Map$_CC.$default$computeIfPresent(this, o, BiFunction$VivifiedWrapper.convert(function));
    }

    @Override
    public final boolean containsKey(Object o) {
        if (!(o instanceof String)) {
            return false;
        }
        return super.containsKey((String) o);
    }

    @Override
    public final void forEach(BiConsumer consumer) {
        Map$_CC.$default$forEach(this, consumer);
    }

    @Override
    public final void forEach(java.util.function.BiConsumer consumer) {
        Map$_CC.$default$forEach(this, BiConsumer$VivifiedWrapper.convert(consumer));
    }

    @Override
    public final Object get(Object o) {
        if (!(o instanceof String)) {
            return null;
        }
        return super.get((String) o);
    }

    @Override
    public final Object getOrDefault(Object o, Object o1) {
        // A non-String key yields o1 directly. Example: getOrDefault(5, "x") returns "x" even if 5
        // was stored through put.
        if (!(o instanceof String)) {
            return o1;
        }
        return Map$_CC.$default$getOrDefault(this, (String) o, o1);
    }

    @Override
    public final Object merge(Object o, Object o1, BiFunction function) {
        return Map$_CC.$default$merge(this, o, o1, function);
    }

    @Override
    public final Object merge(Object o, Object o1, java.util.function.BiFunction function) {
        return Map$_CC.$default$merge(this, o, o1, BiFunction$VivifiedWrapper.convert(function));
    }

    @Override
    public final Object putIfAbsent(Object o, Object o1) {
        // These delegates place no String check on the key, so they can read or write entries
        // under any key type.
        return Map$_CC.$default$putIfAbsent(this, o, o1);
    }

    @Override
    public final Object replace(Object o, Object o1) {
        return Map$_CC.$default$replace(this, o, o1);
    }

    @Override
    public final boolean replace(Object o, Object o1, Object o2) {
        return Map$_CC.$default$replace(this, o, o1, o2);
    }

    @Override
    public final void replaceAll(BiFunction function) {
        Map$_CC.$default$replaceAll(this, function);
    }

    @Override
    public final void replaceAll(java.util.function.BiFunction function) {
        Map$_CC.$default$replaceAll(this, BiFunction$VivifiedWrapper.convert(function));
    }

}
