/*
 * Helpers shared by NbtList and NbtMap. formatValue renders a value as text with a type suffix,
 * copyValue clones primitive arrays so stored arrays are not handed out, and indent pushes every
 * line of a multi-line string right by two spaces so nested lists and maps print as an indented
 * tree.
 */
package app.nbt;

import text.Strings;

import java.util.Arrays;
import java.util.StringJoiner;

public class NbtUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String formatValue(Object ar) {
        // Boxed numbers get a one-letter type suffix; a Short of 5 gives "5s" and a Float of 1.5
        // gives "1.5f".
        if (ar instanceof Byte) {
            return ((Byte) ar).byteValue() + "b";
        } else if (ar instanceof Short) {
            return ((Short) ar).shortValue() + "s";
        } else if (ar instanceof Integer) {
            return ((Integer) ar).intValue() + "i";
        } else if (ar instanceof Long) {
            return ((Long) ar).longValue() + "l";
        } else if (ar instanceof Float) {
            return ((Float) ar).floatValue() + "f";
        } else if (ar instanceof Double) {
            return ((Double) ar).doubleValue() + "d";
        } else if (ar instanceof byte[]) {
            StringBuilder sb = new StringBuilder("0x");
            // Sized at two hex characters per byte.
            StringBuilder sb1 = new StringBuilder(((byte[]) ar).length << 1);
            for (int value : ((byte[]) ar)) {
                // Each byte prints high nibble first; masking with 0xF strips the sign extension,
                // so bytes -1 and 10 give "0xFF0A".
                sb1.append(HEX_DIGITS[(value >> 4) & 0xF]);
                sb1.append(HEX_DIGITS[value & 0xF]);
            }
            return sb.append(sb1.toString()).toString();
        } else if (ar instanceof String) {
            return '"' + ar.toString() + '"';
        } else if (ar instanceof int[]) {
            // An int array of 1 and 2 gives "[ 1i, 2i ]"; an empty one gives "[  ]".
            StringJoiner joiner = new StringJoiner(", ");
            for (int value : ((int[]) ar)) {
                joiner.add(value + "i");
            }
            return "[ " + joiner + " ]";
        } else if (ar instanceof long[]) {
            StringJoiner joiner = new StringJoiner(", ");
            for (long value : ((long[]) ar)) {
                joiner.add(value + "l");
            }
            return "[ " + joiner + " ]";
        } else {
            // Other values, such as nested maps and lists, use their own toString; a null value
            // throws NullPointerException here.
            return ar.toString();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T copyValue(T value) {
        // Only byte, int and long arrays are copied; anything else, including strings and maps,
        // comes back as the same reference.
        if (value instanceof byte[]) {
            value = (T) Arrays.copyOf((byte[]) value, ((byte[]) value).length);
        } else if (value instanceof int[]) {
            value = (T) Arrays.copyOf((int[]) value, ((int[]) value).length);
        } else if (value instanceof long[]) {
            value = (T) Arrays.copyOf((long[]) value, ((long[]) value).length);
        }

        return value;
    }

    public static String indent(String str) {
        StringBuilder sb = new StringBuilder(Strings.concat("  ", str));
        // The loop scans from index 2 onward, and after each newline it inserts two spaces. It
        // then moves s past them so they are not scanned again, and it rereads the length on each
        // pass so the added characters stay in range.
        for (int s = 2; s < sb.length(); s++) {
            if (sb.charAt(s) == '\n') {
                sb.insert(s + 1, "  ");
                s += 2;
            }
        }
        return sb.toString();
    }
}
