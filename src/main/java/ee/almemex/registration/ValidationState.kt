/*
 * Outcome of checking one form field: usable, malformed, or empty.
 */
package ee.almemex.registration

enum class ValidationState {
    VALID,
    INVALID,
    BLANK
}
