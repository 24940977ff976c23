package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.base.StringIds;

public class GostFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// The inherited preciseDiameter returns roundDiameter's int, so the cast drops nothing.
		int diam = (int)preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);
		return GostMath.volume(diam, length);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(StringIds.gostLabel);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(StringIds.gostDescription);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		// roundDiameter receives the radius, not a diameter.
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
