/*
 * Follows the same single-log table path as LithuaniaBarkFormula, without the bark step. The
 * inherited preciseDiameter returns roundedDiameter, which floors twice the radius, and volume
 * sends that diameter with the length to LithuaniaSum.sumTableValues.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.curves.LithuaniaSum;
import ee.almemex.util.GeometryUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class LithuaniaFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// Because preciseDiameter is not overridden, the table receives a floored value; e.g.
		// radius 11.9 gives 23.8 and then 23.
		Double diam = Double.valueOf(preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier));
		List<Double> diams = new ArrayList<>();
		diams.add(diam);
		return (new LithuaniaSum()).sumTableValues(diams, length);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.formula_lithuania_bottom);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.formula_lithuania_bottom);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
        // FLOOR never rounds up, so any fraction below the next whole number is dropped.
        return GeometryUtils.roundToIntWithMode(diam, RoundingMode.FLOOR);
	}

	@Override
	public String getKey() {
		return "lithuania";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 9;
	}
}
