/*
 * Computes log volume with the Roy rule. Length converted to feet and the diameter from
 * preciseDiameter give a board-foot figure, which is returned in cubic metres. The diameter shown
 * to the user is rounded to whole inches.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

public class RoyFormula extends VolumeFormula {
    @Override
    public double volume(double diameter, double length, int treeType, int gradeId, Double heightOverTotal) {
        double diameterPrecise = preciseDiameter(diameter, length, treeType, gradeId, heightOverTotal);
        double lengthFeet = Conversions.convertValue(length, Unit.LengthUnit.Meter.INSTANCE, Unit.LengthUnit.Foot.INSTANCE);
        double lengthMultiplier = GeometryUtils.roundToPlaces(lengthFeet, 4);
        // Board feet are L·(D−1)²/20, rounded to a whole number before conversion, so the result
        // moves in whole board-foot steps; D 16 and L 16 ft give 16·225/20 = 180.
        double volumeBoardFeet = GeometryUtils.roundToPlaces(lengthMultiplier * Math.pow(diameterPrecise - 1, 2) / 20, 0);
        return Conversions.convertValue(volumeBoardFeet, Unit.VolumeUnit.BoardFoot.INSTANCE, Unit.VolumeUnit.CubicMeter.INSTANCE);
    }

    @Override
    public int getId() {
        return 6;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.formula_roy);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.formula_roy_settings);
    }

    @Override
    public int roundedDiameter(double diameter, double height, int treeId, int gradeId, Double measurementFrom) {
        // The diameter is doubled, read as centimetres, converted to inches and rounded half up:
        // 10 becomes 20 cm, about 7.87 in, so 8.
        return GeometryUtils.roundHalfUp(Conversions.convertValue(diameter * 2, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE));
    }

    @Override
    public String getKey() {
        return "roy";
    }

    @Override
    public int getFlags() {
        return 131072;
    }
}
