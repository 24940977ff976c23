/*
 * Looks up a single log's volume through LithuaniaSum, using a diameter that is first passed
 * through BarkModel.withBark with the timber type. preciseDiameter keeps that adjusted value
 * unrounded for the table, while roundedDiameter floors the same value to a whole number.
 * supportsTimberType limits use to timber codes 1, 2, 3, 4, 6, 9 and 10.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.curves.BarkModel;
import ee.almemex.curves.LithuaniaSum;
import ee.almemex.util.GeometryUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class LithuaniaBarkFormula extends VolumeFormula {
	@Override
	public double volume(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		Double diam = Double.valueOf(preciseDiameter(radius, length, diamFlags, timberType, barkMultiplier));
		// sumTableValues takes a list, so the one diameter is wrapped in a one-element list and
		// the sum is just that log's table value.
		List<Double> diams = new ArrayList<>();
		diams.add(diam);
		return (new LithuaniaSum()).sumTableValues(diams, length);
	}

	@Override
	public String getLabel(Context c) {
		return c.getString(R.string.formula_lithuania_bottom_bark);
	}

	@Override
	public String getDescription(Context c) {
		return c.getString(R.string.formula_lithuania_bottom_bark);
	}

	@Override
	public int roundedDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
		// This is the same withBark step that preciseDiameter applies, so the two diameters differ
		// only by flooring; change them together.
		diam = BarkModel.withBark(diam, timberType);
        return GeometryUtils.roundToIntWithMode(diam, RoundingMode.FLOOR);
	}

	/**
	 * Overrides the default so volume receives the bark-adjusted diameter before flooring, instead
	 * of roundedDiameter's whole number.
	 */
	@Override
	public double preciseDiameter(double radius, double length, int diamFlags, int timberType, Double barkMultiplier) {
		double diam = radius * 2.0;
		diam = BarkModel.withBark(diam, timberType);
		return diam;
	}

	@Override
	public String getKey() {
		return "lithuania_bark";
	}

	@Override
	public int getFlags() {
		return 65536;
	}

	@Override
	public int getId() {
		return 12;
	}

	@Override
	public boolean supportsTimberType(int timberType) {
		return (timberType == 1 || timberType == 2 || timberType == 3 || timberType == 4 || timberType == 6 || timberType == 9 || timberType == 10);
	}
}
