/*
 * Computes log volume with the Scribner Decimal C rule. Board feet are rounded to the nearest ten
 * and then returned in cubic metres, and the diameter is reported in whole inches rounded half
 * down.
 */
package ee.almemex.calc.volume;

import android.content.Context;

import ee.almemex.R;
import ee.almemex.util.GeometryUtils;
import ee.almemex.color.Conversions;
import ee.almemex.color.Unit;

import java.math.RoundingMode;

public class ScribnerDecimalCFormula extends VolumeFormula {
    @Override
    public double volume(double diameter, double length, int treeType, int gradeId, Double measurementFrom) {
        diameter = preciseDiameter(diameter, length, treeType, gradeId, measurementFrom);

        double lengthMultiplier = GeometryUtils.roundToPlaces(Conversions.convertValue(length, Unit.LengthUnit.Meter.INSTANCE, Unit.LengthUnit.Foot.INSTANCE), 4);
        // Dividing by 10 here, then rounding to whole units and multiplying by 10, snaps the
        // board-foot figure to the nearest ten. D 12 and L 16 ft give 0.79·144 − 24 − 4 = 85.76,
        // then 8.576, 9 and 90.
        double boardFeetVolume = (0.79 * diameter * diameter - 2 * diameter - 4) * lengthMultiplier / 16 / 10;
        boardFeetVolume = GeometryUtils.roundToPlaces(boardFeetVolume, 0) * 10;
        return Conversions.convertValue(boardFeetVolume, Unit.VolumeUnit.BoardFoot.INSTANCE, Unit.VolumeUnit.CubicMeter.INSTANCE);
    }

    @Override
    public int getId() {
        return 7;
    }

    @Override
    public String getLabel(Context app) {
        return app.getString(R.string.formula_scribner_decimal_c);
    }

    @Override
    public String getDescription(Context app) {
        return app.getString(R.string.formula_scribner_decimal_c_settings);
    }

    @Override
    public int roundedDiameter(double diameter, double height, int treeId, int gradeId, Double measurementFrom) {
        // Half-down rounding sends an exact half inch downward, so 7.5 in becomes 7 where half-up
        // would give 8.
        return GeometryUtils.roundToIntWithMode(Conversions.convertValue(diameter * 2, Unit.LengthUnit.Centimeter.INSTANCE, Unit.LengthUnit.Inch.INSTANCE), RoundingMode.HALF_DOWN);
    }

    @Override
    public String getKey() {
        return "scribner-c";
    }

    @Override
    public int getFlags() {
        return 131072;
    }
}
