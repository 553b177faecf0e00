package app.ui;

/**
 * Holds a single attribute id as a raw number in a one-element array.
 */
public final class StyleAttrs {
    // Attribute resource ids.
    public static final int[] attrs = {2130903840};
}
