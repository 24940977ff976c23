/*
 * Computes a log's volume as a plain cylinder. preciseDiameter is overridden to return twice the
 * radius rounded to one decimal, and volume uses that value rather than roundedDiameter. volume
 * divides the diameter by 100 and multiplies the circular cross-section by the length.
 */
package ee.almemex.calc.volume;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

public class CylinderFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// Example: radius 12.34 gives 24.68, which rounds to 24.7 and then becomes 0.247; with
		// length 4 the volume is (0.247/2)² · π · 4, about 0.1917.
		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier) / 100.0;
		return Math.pow(diam / 2.0, 2.0) * Math.PI * length;
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.cylinderLabel);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.cylinderDescription);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
		// The doubled radius is converted from centimetres to inches before rounding half up only
		// when diamFlags equals 131072, the value DoyleFormula and MaineFormula return from
		// getFlags.
		if (diamFlags == 131072) {
			diam = Conversions.convertValue(diam, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE);
		}
		return GeometryUtils.roundHalfUp(diam);
	}

	@Override
	public double preciseDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		return GeometryUtils.roundToPlaces(radius * 2.0, 1);
	}

	@Override
	public String getKey() {
		return "cylinder";
	}

	@Override
	public int getFlags() {
		return 196608;
	}

	@Override
	public int getId() {
		return 0;
	}
}
