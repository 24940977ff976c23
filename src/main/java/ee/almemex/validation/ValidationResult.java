/*
 * Pairs the parsed number with the first failed rule, or a null error; value is null for empty or
 * unparsable text.
 */
package ee.almemex.validation;

public class ValidationResult {
    public Double value;
    public ValidationError error;

    public ValidationResult(Double value, ValidationError error) {
        this.value = value;
        this.error = error;
    }
}
