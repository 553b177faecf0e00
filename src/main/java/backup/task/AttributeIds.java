/*
 * Holds a fixed array of six styleable attribute ids in one shared static field.
 */
package backup.task;

/**
 * Styleable attribute ids.
 */
public final class AttributeIds {
    public static final int[] attributeIds = new int[]{
            16843037,
            2130903140,
            2130903141,
            2130903314,
            2130903715,
            2130903734};
}
