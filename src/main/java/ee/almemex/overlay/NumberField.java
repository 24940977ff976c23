/*
 * Parses one numeric EditText into a base-unit value through the injected MeasurementFormatter,
 * using the Weight field for both parsing and display. parseInput reports empty input as valid
 * with a null value. Unparsable or oversized input is reported invalid after an error is shown on
 * the field.
 */
package ee.almemex.overlay;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.inject.Injector;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;

public class NumberField {
    /**
     * Resolved when each instance is created.
     */
    private MeasurementFormatter settings = Injector.component().measurementFormatter();

    public static class ParseResult {
        public Double value;
        public boolean valid;

        public ParseResult(Double value, boolean valid) {
            this.value = value;
            this.valid = valid;
        }
    }

    private Context context;
    private EditText input;

    public NumberField(Context context,
                        EditText input, TextView label, int fieldType) {
        this.context = context;
        this.input = input;

    }

    /**
     * Get value entered into input for validation.
     * @return Parse result whose value is `null` if number is empty or invalid.
     */
    public ParseResult parseInput() {
        Double value;

        try {
            // Trimming makes whitespace-only text count as empty rather than as a parse error.
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                value = Double.parseDouble(text);
            } else {
                value = null;
            }
        } catch (NumberFormatException e) {
            showError(context.getString(R.string.invalid_value));
            return new ParseResult(null, false);
        }

        if (value == null) {
            return new ParseResult(null, true);
        }

        // The 1e7 cap applies to the number as typed, before conversion: 20000000 is rejected,
        // while negative values are not bounded.
        if (value > 1e7) {
            showError(context.getString(R.string.value_too_big));
            return new ParseResult(null, false);
        }

        double toInt = settings.toBaseUnit(value, Field.Weight.INSTANCE);
        return new ParseResult(toInt, true);
    }

    public void focus() {
        input.requestFocus();
    }

    public void showError(String error) {
        input.setError(error);
    }

    public void setValue(double value) {
        String formatted = settings.formatValue(value, Field.Weight.INSTANCE, "0");
        input.setText(formatted);
    }
}
