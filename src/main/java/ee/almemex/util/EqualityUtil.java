package ee.almemex.util;

import java.util.Objects;

/**
 * Null-safe equality: two nulls are equal, a null never equals a value.
 */
public class EqualityUtil {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
