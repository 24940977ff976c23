/*
 * Parses a number typed into an EditText and checks it against the requested rules. validate turns
 * a comma into a dot, reports NOT_EMPTY for empty text and VALID for text that does not parse. It
 * then applies each requested rule in order until one fails. It returns the parsed value with that
 * first error, or with null. validateAndShowError runs validate, shows a localized message on the
 * field and moves focus to it.
 */
package ee.almemex.validation;

import android.content.Context;
import android.widget.EditText;

import ee.almemex.R;

public class InputValidator {
    public static ValidationResult validate(EditText input, ValidationError... validations) {
        String string = input.getText().toString();
        // Lets "3,5" parse as 3.5.
        string = string.replace(",", ".");
        ValidationError error = null;
        if (string.isEmpty()) {
            error = ValidationError.NOT_EMPTY;
        }
        Double value = null;
        if (error == null) {
            try {
                value = Double.valueOf(string);
            } catch (NumberFormatException e) {
                // VALID here means the text is not a number; value stays null.
                error = ValidationError.VALID;
            }
        }
        for (ValidationError validation : validations) {
            // Checking first stops at the first failure, so later rules never unbox a null value.
            if (error != null) {
                break;
            }
            switch (validation) {
                case NOT_ZERO:
                    if (value == 0)
                        error = ValidationError.NOT_ZERO;
                    break;
                case MAX_100:
                    if (value > 100)
                        error = ValidationError.MAX_100;
                    break;
                case MAX_2_AFTER_COMMA:
                    // For example, "12.345" splits into "12" and "345", which has three digits
                    // after the separator, so it fails.
                    String[] split = string.split("\\.");
                    if (split.length >= 2 && split[1].length() > 2) {
                        error = ValidationError.MAX_2_AFTER_COMMA;
                    }
                    break;
            }
        }
        return new ValidationResult(value, error);
    }

    public static ValidationResult validateAndShowError(Context context, EditText input, ValidationError... validations) {
        ValidationResult result = validate(input, validations);
        if (result.error != null) {
            switch (result.error) {
                case VALID:
                    input.setError(context.getString(R.string.invalid_value));
                    break;
                case NOT_EMPTY:
                    input.setError(context.getString(R.string.cannot_be_blank));
                    break;
                case NOT_ZERO:
                    input.setError(context.getString(R.string.cannot_be_zero));
                    break;
                case MAX_100:
                    input.setError(context.getString(R.string.higher_than_max_warning, 100));
                    break;
                case MAX_2_AFTER_COMMA:
                    input.setError(context.getString(R.string.no_more_than_2_places_after_comma));
                    break;
                default:
                    break;
            }
            // Focus moves to the field for any error, even one with no message.
            input.requestFocus();
        }
        return result;
    }
}
