package ee.almemex.loading;

import java.io.Serializable;

/**
 * Global settings for load planning.
 */
public class LoadConfig implements Serializable {
	/** Weight of a pile's x coordinate when ordering load candidates. */
	public static double lateralFactor = 0.0;
	/** Weight of a pile's y coordinate when ordering load candidates. */
	public static double heightFactor = 0.0;

	/** Target value; greedy filling stops once the loaded volume reaches it. */
	public static double diameter = 12.0;
	/** Set to 0.3 divided by the configured length. */
	public static double lengthFactor = 0.03;
	/** Target plus 0.5. */
	public static double radiusLimit = 12.5;

	/** Direction angle in radians used by the neighbour test. */
	public static double angleRad = 0.5235987755982988;

	private static boolean configured = false;

	/** Resets all parameters to their defaults. */
	private static void resetDefaults() {
		double defaultDiameter = 12.0;

		lateralFactor = 0.0;
		heightFactor = 0.0;
		diameter = defaultDiameter;
		lengthFactor = 0.03;
		radiusLimit = defaultDiameter + 0.5;
		angleRad = 0.5235987755982988;
	}

	/** Returns true if the loading system has been configured. */
	public static boolean isConfigured() {
		return configured;
	}

	/** Resets the defaults and applies the given configuration. */
	public static void configure(Integer timber, double length, double target, Double option, double angleDegrees) {
		// Reset first so settings from an earlier call don't carry over, e.g. type 0 then type 2
		// would otherwise keep lateralFactor 2.
		resetDefaults();

		// Degrees to radians: 90 becomes about 1.5708.
		angleRad = angleDegrees * 0.017453292519943295;

		applyTimberType(timber);

		// option is only unboxed, so null throws NullPointerException.
		option.doubleValue();

		diameter = target;
		// Length 10 gives 0.03; length 0 gives Infinity.
		lengthFactor = 0.3 / length;
		radiusLimit = target + 0.5;

		configured = true;
	}

	/** Marks the loading system as configured (or unconfigured). */
	public static void setConfigured(boolean configured) {
		LoadConfig.configured = configured;
	}

	/**
	 * Type 0 sets lateralFactor 2, type 1 sets -2, type 2 sets heightFactor 15; other types leave
	 * both 0. A null type throws.
	 */
	static void applyTimberType(Integer type) {
		if (type.equals(Integer.valueOf(0)) || type.equals(Integer.valueOf(1)))
			lateralFactor = 2.0;

		if (type.equals(Integer.valueOf(1)))
			lateralFactor = -lateralFactor;

		if (type.equals(Integer.valueOf(2)))
			heightFactor = 15.0;
	}
}
