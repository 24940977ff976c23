/*
 * Adds a length-proportional amount to the diameter, squares the sum, and multiplies it by π /
 * 40000 and by the length. The added amount is length times 0.5 for timber codes 0 and 1, and
 * length times 0.4 for every other code. The diameter comes from roundedDiameter through the
 * inherited preciseDiameter, and roundedDiameter snaps it to the nearest odd whole number.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.WoodType;
import ee.almemex.util.WoodTypeMapper;

public class SouthAfricanFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// The factor depends only on the raw codes 0 and 1, independently of the hardwood and
		// softwood mapping used by supportsTimberType.
		boolean isLarge = (timberType == 0 || timberType == 1);
		double difference = isLarge ? 0.5 : 0.4;
		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);
		// Example: diameter 23, length 4, code 0 gives 23 + 2 = 25, then 625 · π / 40000 · 4,
		// about 0.196.
		return Math.pow(diam + length * difference, 2.0) * Math.PI / 40000.0 * length;
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.south_african_standard);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.south_african_standard);
	}

	@Override
	public boolean supportsTimberType(int timberType) {
		WoodType type = WoodTypeMapper.woodTypeFromCode(timberType);
		return type == WoodType.HARDWOOD || type == WoodType.SOFTWOOD;
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// Subtracting 1, halving, rounding half up, doubling and adding 1 yields an odd number;
		// e.g. radius 11.2 gives 22.4, then 21.4, 10.7, 11, 22 and finally 23.
		double diam = radius * 2.0 - 1.0;
		return GeometryUtils.roundHalfUp(diam * 0.5) * 2 + 1;
	}

	@Override
	public String getKey() {
		return "south_african_standard";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 21;
	}
}
