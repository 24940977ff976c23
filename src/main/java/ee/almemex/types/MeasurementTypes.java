package ee.almemex.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Measurement type codes: 1 diameter, 2 contour, 3 truck, 4 coefficient, 8 pile with culls,
 * 9 manual.
 */
public class MeasurementTypes {
    /**
     * The types every account can measure, in tab order. A fresh list each call, so callers may
     * add the feature-gated types to it.
     */
    public static List<Integer> getDefaultTypes() {
        return new ArrayList<>(Arrays.asList(1, 2, 3, 4));
    }
}
