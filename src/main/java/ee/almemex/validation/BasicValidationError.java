/*
 * Three validation error kinds whose names repeat the first three ValidationError constants.
 */
package ee.almemex.validation;

public enum BasicValidationError {
    VALID,
    NOT_EMPTY,
    NOT_ZERO,
}
