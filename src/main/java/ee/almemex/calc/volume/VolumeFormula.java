/*
 * Defines the contract each volume formula implements. volume computes a volume from radius,
 * length, diameter flags, timber code and bark multiplier, and roundedDiameter and preciseDiameter
 * supply the diameter it uses. By default preciseDiameter just returns roundedDiameter, so a
 * subclass that needs a finer diameter overrides it, as the cylinder, Maine and Lithuanian bark
 * formulas do.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.util.NamedItem;
import ee.almemex.util.SimpleNamedItem;

public abstract class VolumeFormula {
	public abstract double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier);

	public abstract String getKey();

	public abstract int getFlags();

	public abstract int getId();

	public abstract String getLabel(Context context);

	public abstract String getDescription(Context context);

	public boolean isAvailable(Context context) {
		return true;
	}

	/**
	 * Accepts every timber code unless a subclass overrides it, as the Nilson, South African and
	 * Lithuanian bark formulas do.
	 */
	public boolean supportsTimberType(int timberType) {
		return true;
	}

	public abstract int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier);

	public double preciseDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		return roundedDiameter(radius, length, diamFlags, timberType, barkMultiplier);
	}

	/**
	 * Pairs getId with the localized getDescription text.
	 */
	public NamedItem createOption(Context context) {
		return new SimpleNamedItem(getId(), getDescription(context));
	}

	public boolean isExperimental() {
		return false;
	}
}
