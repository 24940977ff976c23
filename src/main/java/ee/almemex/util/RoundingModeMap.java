/*
 * Maps RoundingMode ordinals to int case numbers 1 to 3 for a switch.
 */
package ee.almemex.util;

import java.math.RoundingMode;

public final class RoundingModeMap {
    /**
     * Every mode gets a slot; unlisted ones, such as CEILING, stay 0.
     */
    public static final int[] $SwitchMap$java$math$RoundingMode = new int[RoundingMode.values().length];

    static {
        $SwitchMap$java$math$RoundingMode[RoundingMode.HALF_UP.ordinal()] = 1;
        $SwitchMap$java$math$RoundingMode[RoundingMode.HALF_DOWN.ordinal()] = 2;
        $SwitchMap$java$math$RoundingMode[RoundingMode.FLOOR.ordinal()] = 3;
    }
}
