/*
 * Computes volume from a whole-centimetre diameter. Logs shorter than 6 use the diameter squared;
 * longer logs first add half of (whole length minus 4) to the diameter. The squared value is
 * multiplied by length over 10000 and rounded to three places.
 */
package ee.almemex.calc.volume;

import ee.almemex.R;
import android.content.Context;

import ee.almemex.util.GeometryUtils;

public class JasFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier);

		double diam2;
		if (length < 6.0) {
			diam2 = Math.pow(diam, 2.0);
		} else {
			// Only this step truncates the length, e.g. 7.8 becomes 7 and adds 1.5 to the
			// diameter, while the full 7.8 still multiplies the result below.
			int len = (int)length;
			diam2 = Math.pow(diam + (len - 4) / 2.0, 2.0);
		}

		double vol = diam2 * length / 10000.0;
		return GeometryUtils.roundToPlaces(vol, 3);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.jasLabel);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.jasDescription);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
		// Below 14 the diameter is floored; from 14 up the radius is floored and then doubled, so
		// only even values result, e.g. radius 8.9 gives 16, not 17.
		return (int)((diam < 14.0) ? Math.floor(diam) : (Math.floor(radius) * 2.0));
	}

	@Override
	public String getKey() {
		return "jas";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 3;
	}
}
