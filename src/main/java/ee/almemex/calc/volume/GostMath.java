package ee.almemex.calc.volume;

import ee.almemex.curves.DiameterCurve;

/**
 * GOST round timber: the top diameter is graded as GOST 2292-88 says, and the volume is the GOST
 * 2708-75 (table 1) value for that diameter and the log length. The GOST 2708-75 columns this app
 * holds are the DiameterCurve tables (lengths 2.0 to 8.0 m); other lengths have no volumes here.
 */
class GostMath {

	/**
	 * GOST 2292-88 gradation of the diameter (twice the radius): 1 cm up to 13 cm, where a
	 * fraction of 0.5 cm or more rounds up; 2 cm from 14 cm, where a remainder of 1 cm or more goes
	 * up to the next even centimetre and less is dropped. Radius 7.45 (14.9 cm) gives 14, 7.5 gives 16.
	 */
	static int roundDiameter(double radius) {
		double diam = radius * 2.0;
		if (diam < 13.5) {
			return (int) Math.floor(diam + 0.5);
		}
		return 2 * (int) Math.floor((diam + 1.0) / 2.0);
	}

	/** GOST 2708-75 volume in m³ of a log of this graded top diameter (cm) and length (m). */
	static double volume(int diamCm, double length) {
		DiameterCurve curve = DiameterCurve.CurveRegistry.findCurve(diamCm, length);
		if (curve == null) {
			throw new IllegalArgumentException("No GOST 2708-75 volume for " + diamCm + " cm at " + length + " m");
		}
		return curve.valueAt(diamCm);
	}
}
