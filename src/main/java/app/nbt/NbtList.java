/*
 * Holds a fixed list of NBT tag values of one tag type in an array copied at construction. get
 * hands out copies of primitive-array elements through NbtUtils.copyValue, so stored arrays cannot
 * be changed from outside. equals and hashCode compare and hash elements by content, and toString
 * builds an indented multi-line form through NbtUtils.
 */
package app.nbt;

import org.cloudburstmc.nbt.NbtType;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class NbtList<E> extends AbstractList<E> {

    static {
        new NbtList<>(NbtType.END, new Void[0]);
    }

    public final E[] values;
    public final NbtType<E> tagType;

    @SafeVarargs
    public NbtList(NbtType<E> tagType, E... values) {
        this.tagType = Objects.requireNonNull(tagType, "tagClass");
        // Copying means later writes to the caller's array do not show up in the list.
        this.values = Arrays.copyOf(values, values.length);
    }

    public NbtList(NbtType<E> tagType, Collection<E> values) {
        this.tagType = Objects.requireNonNull(tagType, "tagClass");
        // The array's runtime type comes from the tag class, so toArray throws ArrayStoreException
        // for any element that is not an instance of that class.
        this.values = values.toArray((E[]) Array.newInstance(tagType.getTagClass(), values
                .size()));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof List)) {
            return false;
        }

        ListIterator<E> e1 = listIterator();
        ListIterator<?> e2 = ((List<?>) o).listIterator();
        while (e1.hasNext() && e2.hasNext()) {
            E o1 = e1.next();
            Object o2 = e2.next();
            if (!Objects.deepEquals(o1, o2)) {
                return false;
            }
        }
        // Lists match only if both run out together; for example [1, 2] against [1, 2, 3] passes
        // two matches but then fails because the second still has an element.
        return !(e1.hasNext() || e2.hasNext());
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= values.length) {
            // For a length of 3 and an index of 5 the message reads "Expected 0-2. Got 5"; an
            // empty list reports "0--1".
            throw new ArrayIndexOutOfBoundsException("Expected 0-" + (values.length - 1) + ". Got " + index);
        }

        return NbtUtils.copyValue(values[index]);
    }

    @Override
    public int hashCode() {
        // Hashes array elements by content, matching the deepEquals test in equals.
        return Arrays.deepHashCode(values);
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        Iterator<E> it = iterator();
        if (!it.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (true) {
            E e = it.next();
            // Each element goes on its own line with a two-space indent; two ints give "[\n  1i,\n
            // 2i\n]".
            sb.append('\n').append(NbtUtils.indent(NbtUtils.formatValue(e)));

            if (!it.hasNext()) {
                return sb.append('\n').append(']').toString();
            }

            sb.append(',');
        }
    }
}
