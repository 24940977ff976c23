/*
 * Reads board feet from VolumeLookup using the diameter in inches and the length in feet, then
 * converts the result to cubic metres. preciseDiameter rounds the diameter in inches with a 0.1
 * argument and returns 0 when the result is under 6. Otherwise it returns roundedDiameter's
 * whole-inch value with ties down, so the lookup receives either 0 or a whole number.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.curves.VolumeLookup;
import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

import java.math.RoundingMode;

public class MaineFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// The length is converted with the 0.01 rounding argument, while the diameter passed next
		// is a whole number of inches or 0.
		double lengthInFeet = Conversions.convertValueRounded(length, Unit.LengthUnit.Meter.INSTANCE, Unit.LengthUnit.Foot.INSTANCE, 0.01);
		double diamInInches = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);
		double board = VolumeLookup.lookup(diamInInches, lengthInFeet);
		return Conversions.convertValue(board, Unit.VolumeUnit.BoardFoot.INSTANCE, Unit.VolumeUnit.CubicMeter.INSTANCE);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.formula_maine);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.formula_maine);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diamInInches = radius * 2.0;
		diamInInches = Conversions.convertValue(diamInInches, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE);
        return GeometryUtils.roundToIntWithMode(diamInInches, RoundingMode.HALF_DOWN);
	}

	@Override
	public double preciseDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diamInInches = radius * 2.0;
		diamInInches = Conversions.convertValueRounded(diamInInches, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE, 0.1);
		// Example: a 14 cm diameter is about 5.5 inches and returns 0; a 16 cm diameter is about
		// 6.3 inches, passes, and yields 6.
		if (diamInInches < 6.0) {
			return 0.0;
		}
		// The gate uses the 0.1-rounded inches, but the returned value is recomputed from the raw
		// radius by roundedDiameter.
		return roundedDiameter(radius, length, diamFlags, timberType, barkMultiplier);
	}

	@Override
	public String getKey() {
		return "maine";
	}

	@Override
	public int getFlags() {
		return 131072;
	}

	@Override
	public int getId() {
		return 11;
	}
}
