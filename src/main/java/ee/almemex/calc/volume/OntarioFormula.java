/*
 * Computes volume as diameter squared times 0.7854 times length, with the diameter divided by 100.
 * The diameter comes from the inherited preciseDiameter, which returns roundedDiameter.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;

public class OntarioFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier) / 100.0;
		return Math.pow(diam, 2.0) * 0.7854 * length;
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.formula_ontario);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.formula_ontario);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// The radius is rounded before doubling, so only even diameters occur; e.g. radius 10.5
		// gives 22, while 10.4 gives 20.
		return GeometryUtils.roundHalfUp(radius) * 2;
	}

	@Override
	public String getKey() {
		return "ontario-scaler";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 8;
	}
}
