/*
 * Declares one static int array holding thirteen fixed identifier values.
 */
package attrs;

public final class AttrIds {
    public static final int[] attrIds = { 16843071, 16843072, 2130903173, 2130903174, 2130903175, 2130903177, 2130903178, 2130903179, 2130903292, 2130903293, 2130903295, 2130903296, 2130903298 };
}
