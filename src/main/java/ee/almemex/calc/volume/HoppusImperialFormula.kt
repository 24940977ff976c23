/*
 * Hoppus volume in imperial units. The doubled d is converted from centimetres to inches and
 * rounded to one place, and l is converted from metres to feet. The product d²·L·0.004238 gives
 * cubic feet, which are rounded to two places and then converted to cubic metres. roundedDiameter
 * uses the same inch conversion but rounds to a whole inch. The taper argument is ignored.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.color.Conversions
import ee.almemex.color.Unit
import ee.almemex.util.roundToPlaces
import kotlin.math.pow
import kotlin.math.roundToInt

class HoppusImperialFormula : VolumeFormula() {

    override fun volume(d: Double, l: Double, type: Int, quality: Int, taperCmPerMeter: Double?): Double {
        val diameterInches = preciseDiameter(d, l, type, quality, taperCmPerMeter)
        val lengthFt = Conversions.convertValue(l, Unit.LengthUnit.Meter, Unit.LengthUnit.Foot)
        // Rounding is applied in cubic feet: 10 in and 10 ft give 4.238, which becomes 4.24 before
        // conversion, so the returned cubic-metre value is not rounded itself.
        val volumeFt = Conversions.convertValue(
            (diameterInches.pow(2) * lengthFt * 0.004238).roundToPlaces(2),
            Unit.VolumeUnit.CubicFoot,
            Unit.VolumeUnit.CubicMeter
        )
        return volumeFt
    }

    override fun getLabel(context: Context) = context.getString(R.string.hoppus_imperial_formula)

    override fun getDescription(context: Context): String = context.getString(R.string.hoppus_imperial_formula)

    override fun getId() = 15

    override fun getFlags() = 131072

    override fun getKey() = "hoppus_imperial"

    override fun roundedDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Int =
        Conversions.convertValue(d * 2, Unit.LengthUnit.Centimeter, Unit.LengthUnit.Inch).roundToInt()

    override fun preciseDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Double =
        Conversions.convertValue(d * 2, Unit.LengthUnit.Centimeter, Unit.LengthUnit.Inch).roundToPlaces(1)
}
