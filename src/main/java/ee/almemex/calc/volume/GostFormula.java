/*
 * Delegates GOST volume to GostMath. volume takes the precise diameter, which by default is
 * roundedDiameter, and passes it with the length to GostMath.volume. roundedDiameter hands the raw
 * radius to GostMath.roundDiameter.
 */
package ee.almemex.calc.volume;

import ee.almemex.R;
import android.content.Context;


public class GostFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// The int cast loses nothing, because the inherited preciseDiameter already returns
		// roundedDiameter's whole number.
		int diam = (int)preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);
		return GostMath.volume(diam, length);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.gostLabel);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.gostDescription);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		return GostMath.roundDiameter(radius);
	}

	@Override
	public String getKey() {
		return "gost";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 4;
	}
}
