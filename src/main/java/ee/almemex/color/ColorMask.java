package ee.almemex.color;

public class ColorMask {
    /**
     * Bits 16 to 23, e.g. 0x12345678 gives 0x340000.
     */
    private static final int RED_MASK = 0xff0000;

    // Keeps only the red bits of the color, left in place
    public static int redChannel(int color) {
        return color & RED_MASK;
    }
}
