/*
 * Length input limited to 10 m in centimeter mode or 30 feet in feet-and-inches mode, enforced
 * through the validate hook that MeasureInput.getValidValue calls.
 */
package ee.almemex.overlay;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

public class ShortRangeInput extends MeasureInput {
    public ShortRangeInput(Context context,
                           EditText mainInput, TextView mainLabel,
                           EditText secondaryInput, TextView secondaryLabel) {
        super(context, mainInput, mainLabel, secondaryInput, secondaryLabel);
    }

    /**
     * The inherited detectUnit returns only CM or FEET_AND_INCHES, the two cases handled here; an
     * over-limit value shows an error and returns false.
     */
    private boolean checkRange(double result) {
        double maxLengthMetric = 10.0;
        double maxLengthImperial = 30.0;

        double maxLength;
        if (detectUnit() == UnitType.CM) {
            maxLength = maxLengthMetric;
        } else if (detectUnit() == UnitType.FEET_AND_INCHES) {
            // The feet limit is converted to meters to match readValue's result.
            maxLength = Conversions.convertValue(maxLengthImperial, Unit.LengthUnit.Foot.INSTANCE, Unit.LengthUnit.Meter.INSTANCE);
        } else {
            throw new IllegalStateException("Invalid input type: " + detectUnit());
        }

        if (result > maxLength) {
            showError(context.getString(R.string.value_too_big));
            return false;
        }
        return true;
    }

    @Override
    public boolean validate(double result) {
        return checkRange(result);
    }
}
