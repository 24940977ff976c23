/*
 * Computes board-foot volume by the Doyle rule and returns it in cubic metres. The inherited
 * preciseDiameter returns roundedDiameter, so the diameter reaching volume is a whole number of
 * inches rounded with ties down. The length is converted from metres to feet, the board-foot
 * result is rounded, and it is then converted back to cubic metres.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

import java.math.RoundingMode;

public class DoyleFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);
		double lengthInFeet = Conversions.convertValue(length, Unit.LengthUnit.Meter.INSTANCE, Unit.LengthUnit.Foot.INSTANCE);

		// (D − 4)² · L / 16 is rounded to whole board feet; e.g. 12 inches and 16 feet give 64.
		// Because the difference is squared, a diameter under 4 inches still yields a positive
		// value.
		double resBoardFeet = Math.round(Math.pow(diam - 4.0, 2.0) * lengthInFeet / 16.0);
		return Conversions.convertValue(resBoardFeet, Unit.VolumeUnit.BoardFoot.INSTANCE, Unit.VolumeUnit.CubicMeter.INSTANCE);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.formula_doyle);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.formula_doyle_settings);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// HALF_DOWN sends an exact tie down, so 10.5 inches becomes 10, while 10.51 becomes 11.
		double diamInInches = Conversions.convertValue(radius * 2.0, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE);
        return GeometryUtils.roundToIntWithMode(diamInInches, RoundingMode.HALF_DOWN);
	}

	@Override
	public String getKey() {
		return "doyle";
	}

	@Override
	public int getFlags() {
		return 131072;
	}

	@Override
	public int getId() {
		return 2;
	}
}
