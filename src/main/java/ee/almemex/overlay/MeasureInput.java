/*
 * Reads a length typed into one or two EditTexts and returns it in meters. The entry mode is fixed
 * at construction by detectUnit and drives the layout, parsing and write-back branches. getValue
 * and getValidValue run readValue, which rejects blank, unparsable and zero input, then the
 * overridable validate range check. Errors go to the main input and are tracked by the inputError
 * flag.
 */
package ee.almemex.overlay;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.inject.Injector;
import ee.almemex.util.EmailValidator;
import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;
import ee.almemex.color.UnitLabels;

public class MeasureInput {
    protected enum UnitType {
        CM,
        FEET_AND_INCHES,
        VARAS
    }

    /**
     * Set once in the constructor; every branch on it below expects one of the three enum values.
     */
    private UnitType unit;
    protected Context context;
    private EditText mainInput, secondaryInput;
    private TextView mainLabel, secondaryLabel;
    /**
     * True from showError until clearError; read through hasError.
     */
    private boolean inputError;

    public MeasureInput(Context context,
                        EditText mainInput, TextView mainLabel,
                        EditText secondaryInput, TextView secondaryLabel) {
        this.context = context;
        this.mainInput = mainInput;
        this.mainLabel = mainLabel;
        this.secondaryInput = secondaryInput;
        this.secondaryLabel = secondaryLabel;

        // detectUnit can be overridden, and the override runs here before the subclass constructor
        // body; unit must be set before updateLayout reads it.
        unit = detectUnit();
        updateLayout();
    }

    /**
     * noErrors suppresses only the blank-input message; invalid and zero input still show errors.
     * Returns null on any rejection.
     */
    private Double readValue(boolean noErrors) {
        boolean useMainOnly = unit == UnitType.CM || unit == UnitType.VARAS;
        boolean mainInputNotEmpty = mainInput.getText().length() != 0;
        boolean secondaryInputNotEmpty = secondaryInput.getText().length() != 0;

        // Feet-and-inches counts as filled if either field has text, so 7 typed only in the inches
        // field is read as 0 ft 7 in.
        boolean inputNotEmpty = useMainOnly ? mainInputNotEmpty : mainInputNotEmpty || secondaryInputNotEmpty;
        if (!inputNotEmpty) {
            if (!noErrors)
                showError(context.getString(R.string.cannot_be_blank));
            return null;
        }

        boolean invalid = false;
        // An empty field stays 0, which feeds the zero check and the inch sum below.
        double mainValue = 0, secondaryValue = 0;
        if (mainInputNotEmpty) {
            try {
                mainValue = Double.parseDouble(mainInput.getText().toString());
            } catch (NumberFormatException e) {
                invalid = true;
            }
        }

        if (!useMainOnly && secondaryInputNotEmpty) {
            try {
                secondaryValue = Double.parseDouble(secondaryInput.getText().toString());
            } catch (NumberFormatException e) {
                invalid = true;
            }
        }

        // Both fields are parsed before reporting, so one message covers either failure.
        if (invalid) {
            showError(context.getString(R.string.invalid_value));
            return null;
        }

        boolean mainZero = mainValue == 0;
        boolean secondaryZero = secondaryValue == 0;

        // In feet-and-inches only both fields zero is rejected, so 0 ft 5 in passes; negative
        // numbers are not rejected here.
        boolean zero = useMainOnly ? mainZero : mainZero && secondaryZero;
        if (zero) {
            showError(context.getString(R.string.cannot_be_zero));
            return null;
        }

        double result;
        if (unit == UnitType.CM) {
            result = Conversions.convertValue(mainValue, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Meter.INSTANCE);
        } else if (unit == UnitType.FEET_AND_INCHES) {
            // Feet are folded into inches first: 5 ft 7 in gives 67 in, then a single conversion
            // to meters.
            double inches = secondaryValue + mainValue * 12;
            result = Conversions.convertValue(inches, Unit.LengthUnit.Inch.INSTANCE, Unit.LengthUnit.Meter.INSTANCE);
        } else if (unit == UnitType.VARAS) {
            result = Conversions.convertValue(mainValue, Unit.LengthUnit.Vara.INSTANCE, Unit.LengthUnit.Meter.INSTANCE);
        } else {
            throw new IllegalStateException("Invalid input type: " + unit);
        }

        clearError();

        return result;
    }

    private void updateLayout() {
        if (unit == UnitType.CM) {
            mainInput.setVisibility(View.VISIBLE);
            mainLabel.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the hidden field's space in the layout.
            secondaryInput.setVisibility(View.INVISIBLE);
            secondaryLabel.setVisibility(View.INVISIBLE);

            mainLabel.setText(UnitLabels.unitLabel(context, Unit.LengthUnit.Centimeter.INSTANCE));
        } else if (unit == UnitType.FEET_AND_INCHES) {
            mainInput.setVisibility(View.VISIBLE);
            mainLabel.setVisibility(View.VISIBLE);

            secondaryInput.setVisibility(View.VISIBLE);
            secondaryLabel.setVisibility(View.VISIBLE);

            mainLabel.setText(UnitLabels.unitLabel(context, Unit.LengthUnit.Foot.INSTANCE));
            secondaryLabel.setText(UnitLabels.unitLabel(context, Unit.LengthUnit.Inch.INSTANCE));
        } else if (unit == UnitType.VARAS) {
            mainInput.setVisibility(View.VISIBLE);
            mainLabel.setVisibility(View.VISIBLE);

            secondaryInput.setVisibility(View.INVISIBLE);
            secondaryLabel.setVisibility(View.INVISIBLE);

            // Only vara mode sets the input type here, allowing decimals; the other modes keep the
            // input type from the layout.
            mainInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mainLabel.setText(UnitLabels.unitLabel(context, Unit.LengthUnit.Vara.INSTANCE));
        } else {
            throw new IllegalStateException("Invalid input type: " + unit);
        }
    }

    public void clearError() {
        mainInput.setError(null);
        inputError = false;
    }

    public Double getValue() {
        return getValidValue(false);
    }

    /**
     * A false validate leaves its own error shown and yields null; the second clearError runs only
     * for a value that passed validation.
     */
    public Double getValidValue(boolean noErrors) {
        Double value = readValue(noErrors);

        if (value != null && !validate(value))
            value = null;

        if (value != null)
            clearError();

        return value;
    }

    protected UnitType detectUnit() {
        int unitSystemType = Injector.component().measurementFormatter().getUnitSystemKind();
        // Metric unit systems are entered in centimeters
        if (unitSystemType == 65536) {
            return UnitType.CM;
        } else {
            // Any other unit system kind falls back to feet and inches.
            return UnitType.FEET_AND_INCHES;
        }
    }

    /**
     * The second element is null for single-field modes; setRawInputs takes the same array, so the
     * pair can save and restore the typed text.
     */
    public String[] getRawInputs() {
        if (unit == UnitType.CM) {
            return new String[]{mainInput.getText().toString(), null};
        } else if (unit == UnitType.FEET_AND_INCHES) {
            return new String[]{mainInput.getText().toString(), secondaryInput.getText().toString()};
        } else if (unit == UnitType.VARAS) {
            return new String[]{mainInput.getText().toString(), null};
        } else {
            throw new IllegalStateException("Invalid input type: " + unit);
        }
    }

    public boolean hasError() {
        return inputError;
    }

    public void focus() {
        mainInput.requestFocus();
    }

    public void showError(String error) {
        mainInput.setError(error);
        inputError = true;
    }

    /**
     * Writes a meter value in the current mode without clearing any error. CM rounds to whole
     * centimeters, so 1.234 m shows 123. Feet-and-inches rounds to whole inches before splitting,
     * and vara uses EmailValidator.formatDecimal.
     */
    public void setValue(double value) {
        if (unit == UnitType.CM) {
            // Internal value is meters so we must multiply by 100
            int centimeters = (int) Math.round(value * 100);
            mainInput.setText(Integer.toString(centimeters));
        } else if (unit == UnitType.FEET_AND_INCHES) {
            double inchesDouble = Conversions.convertValue(value, Unit.LengthUnit.Meter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE);
            int inches = GeometryUtils.roundHalfUp(inchesDouble);
            // inches is already whole here, so 67 splits into 5 ft 7 in and inches stays below 12.
            int feet = inches / 12;
            inches %= 12;

            mainInput.setText(Integer.toString(feet));
            secondaryInput.setText(Integer.toString(inches));
        } else if (unit == UnitType.VARAS) {
            double varas = Conversions.convertValue(value, Unit.LengthUnit.Meter.INSTANCE, Unit.LengthUnit.Vara.INSTANCE);
            mainInput.setText(EmailValidator.formatDecimal(varas, 2));
        } else {
            throw new IllegalStateException("Invalid input type: " + unit);
        }
    }

    /**
     * inputs[1] is read only in feet-and-inches mode, which needs at least two elements.
     */
    public void setRawInputs(String... inputs) {
        if (unit == UnitType.CM) {
            mainInput.setText(inputs[0]);
        } else if (unit == UnitType.FEET_AND_INCHES) {
            mainInput.setText(inputs[0]);
            secondaryInput.setText(inputs[1]);
        } else if (unit == UnitType.VARAS) {
            mainInput.setText(inputs[0]);
        } else {
            throw new IllegalStateException("Invalid input type: " + unit);
        }
    }

    /**
     * ShortRangeInput and LongRangeInput override this to reject meter values above their limits
     * after showing an error.
     */
    protected boolean validate(double result) {
        throw null;
    }
}
