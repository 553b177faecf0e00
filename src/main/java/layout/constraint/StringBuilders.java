/*
 * Appends an int and then a suffix to the caller's builder and returns the builder's whole text,
 * not only the part just appended.
 */
package layout.constraint;

public final class StringBuilders {
    public static String appendPair(StringBuilder builder,
            int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
