/*
 * Computes a cylinder volume the same way CylinderFormula does, but from a floored whole diameter.
 * The inherited preciseDiameter returns roundedDiameter, which floors twice the radius. volume
 * divides that by 100 and multiplies the circular section by the length. isAvailable reports the
 * formula only while FeatureRegistry enables SLOVENIAN_FORMULA.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

import java.math.RoundingMode;

public class SlovenianFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// Example: radius 12.8 gives 25.6, which floors to 25 and becomes 0.25; with length 5 that
		// is 0.125² · π · 5, about 0.245.
		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier) / 100.0;
		return Math.pow(diam / 2.0, 2.0) * Math.PI * length;
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.formula_slovenian);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.formula_slovenian);
	}

	@Override
	public boolean isAvailable(Context context) {
		return FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.SLOVENIAN_FORMULA);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
        return GeometryUtils.roundToIntWithMode(diam, RoundingMode.FLOOR);
	}

	@Override
	public String getKey() {
		return "slovenian_formula";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 20;
	}
}
