/*
 * Computes volume from the diameter and the length in decimetres, using one of four coefficient
 * rows chosen by timber code. Codes 1 and 2 have their own rows, other hardwood codes use the
 * third row and other softwood codes the fourth. supportsTimberType accepts only codes that
 * WoodTypeMapper maps to hardwood or softwood. volume throws IllegalArgumentException for any code
 * that is not 1 or 2 and maps to neither group.
 */
package ee.almemex.calc.volume;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.util.GeometryUtils;
import ee.almemex.util.WoodType;
import ee.almemex.util.WoodTypeMapper;

public class NilsonFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double[][] coef = {
			{ 0.0799, 0.000146, 0.0411 },
			{ 0.07995, 0.00016105, 0.04948 },
			{ 0.0783, 0.000236, 0.045 },
			{ 0.08, 0.000154, 0.0453 }
		};

		WoodType type = WoodTypeMapper.woodTypeFromCode(timberType);

		// Codes 1 and 2 are tested before the wood-type groups, so they keep their own rows even
		// if they also map to hardwood or softwood.
		int idx = 0;
		if (timberType == 1) {
			idx = 0;
		} else if (timberType == 2) {
			idx = 1;
		} else if (type == WoodType.HARDWOOD) {
			idx = 2;
		} else if (type == WoodType.SOFTWOOD) {
			idx = 3;
		} else {
			throw new IllegalArgumentException("Illegal timber type: " + timberType);
		}

		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);
		// The result is (D² · L · (a + b · L) + c · L²) / 10000, with L in decimetres. Example:
		// row 0, D 20 and L 40 give 16000 · 0.08574 + 0.0411 · 1600 = 1371.84 + 65.76 = 1437.6, so
		// about 0.1438.
		double lengthInDecimeter = length * 10.0;
		int i = idx;
		return (
			Math.pow(diam, 2.0) * lengthInDecimeter * (coef[i][0] + coef[i][1] * lengthInDecimeter) + coef[i][2] * Math.pow(lengthInDecimeter, 2.0)
		) / 10000.0;
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.nilsonLabel);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.nilsonDescription);
	}

	@Override
	public boolean supportsTimberType(int timberType) {
		WoodType type = WoodTypeMapper.woodTypeFromCode(timberType);
		return type == WoodType.HARDWOOD || type == WoodType.SOFTWOOD;
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
		// Twice the radius rounded half up; the inherited preciseDiameter passes this whole number
		// unchanged to volume.
		return GeometryUtils.roundHalfUp(diam);
	}

	@Override
	public String getKey() {
		return "nilson";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 1;
	}
}
