/*
 * Holds five fixed int arrays, each under its own name; code that reads them by index depends on
 * the order of entries, so reordering or removing an entry shifts every later index. The array
 * references are final, but their elements can still be assigned by any code.
 */
package app.ui.styleable;

public final class StyleableIds {
        public static final int[] dialogAttrs = new int[]{
                0x010101a5,
                0x0101031f,
                0x01010647,
                0x7f03002f,
                0x7f0301ed
        };
        public static final int[] switchAttrs = new int[]{
                0x7f030191,
                0x7f030192,
                0x7f030193,
                0x7f030194,
                0x7f030195,
                0x7f030196,
                0x7f030197
        };
        public static final int[] preferenceAttrs = new int[]{
                0x01010532,
                0x01010533,
                0x0101053f,
                0x0101056f,
                0x01010570,
                0x7f03018f,
                0x7f030198,
                0x7f030199,
                0x7f03019a,
                0x7f0303d6
        };
        public static final int[] textAppearanceAttrs = new int[]{
                0x0101019d,
                0x0101019e,
                0x010101a1,
                0x010101a2,
                0x010101a3,
                0x010101a4,
                0x01010201,
                0x0101020b,
                0x01010510,
                0x01010511,
                0x01010512,
                0x01010513
        };
        /**
         * Its first entry is the same value as the first entry of dialogAttrs.
         */
        public static final int[] colorAttrs = new int[]{
                0x010101a5,
                0x01010514
        };
}
