/*
 * Error codes for input checks; in InputValidator, VALID marks text that is not a number.
 */
package ee.almemex.validation;

public enum ValidationError {
    VALID,
    NOT_EMPTY,
    NOT_ZERO,
    MAX_2_AFTER_COMMA,
    MAX_100,
    TOO_LONG,
}
