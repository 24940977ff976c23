/*
 * Length input with an upper bound. It reuses MeasureInput's parsing and conversion to meters and
 * adds a vara entry mode, chosen from the formatter's unit system. Values above a per-mode maximum
 * are rejected through the validate hook that getValidValue calls.
 */
package ee.almemex.overlay;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.inject.Injector;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

public class LongRangeInput extends MeasureInput {
    public LongRangeInput(Context context,
                          EditText mainInput, TextView mainLabel,
                          EditText secondaryInput, TextView secondaryLabel) {
        super(context, mainInput, mainLabel, secondaryInput, secondaryLabel);
    }

    /**
     * Returns false after showing an error when the meter value exceeds the limit. The limit is
     * picked by calling detectUnit() again, not by reading the unit stored at construction.
     */
    private boolean checkRange(double result) {
        double maxLengthMetric = 100.0;
        double maxLengthImperial = 300.0;

        double maxLength;
        if (detectUnit() == UnitType.CM) {
            maxLength = maxLengthMetric;
        } else if (detectUnit() == UnitType.FEET_AND_INCHES) {
            // The 300 ft limit is converted to meters because result comes from readValue in
            // meters; centimeter and vara modes share the 100 m limit.
            maxLength = Conversions.convertValue(maxLengthImperial, Unit.LengthUnit.Foot.INSTANCE, Unit.LengthUnit.Meter.INSTANCE);
        } else if (detectUnit() == UnitType.VARAS) {
            maxLength = maxLengthMetric;
        } else {
            throw new IllegalStateException("Invalid input type: " + detectUnit());
        }

        if (result > maxLength) {
            showError(context.getString(R.string.value_too_big));
            return false;
        }
        return true;
    }

    /**
     * Also runs from the MeasureInput constructor, before this subclass's constructor body.
     */
    @Override
    protected UnitType detectUnit() {
        // This unit system is entered in varas
        if (Injector.component().measurementFormatter().getUnitSystem() == 67584) {
            return UnitType.VARAS;
        } else {
            return super.detectUnit();
        }
    }

    @Override
    public boolean validate(double result) {
        return checkRange(result);
    }
}
