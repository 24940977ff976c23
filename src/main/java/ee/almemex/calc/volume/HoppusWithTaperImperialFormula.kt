/*
 * Imperial Hoppus volume in which the diameter is first enlarged by half of the taper accumulated
 * over the length. After that, the steps match the plain imperial formula: convert centimetres to
 * inches rounded to one place, convert l to feet, apply 0.004238 to get cubic feet rounded to two
 * places, then convert to cubic metres. Both diameter methods force taperCmPerMeter with !!, so a
 * null taper throws NullPointerException from volume as well. The formula is marked experimental
 * and shares the HOPPUS_WITH_TAPER feature gate with the metric variant.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.color.Conversions
import ee.almemex.color.Unit
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.util.roundToPlaces
import kotlin.math.pow
import kotlin.math.roundToInt

class HoppusWithTaperImperialFormula : VolumeFormula() {

    /**
     * Example: d 10, l 4 and taper 1 cm/m give 20 + 4/2 = 22 cm.
     */
    private fun getTaperedDiameter(d: Double, l: Double, taperCmPerMeter: Double) = d * 2 + (taperCmPerMeter * l) / 2

    override fun volume(d: Double, l: Double, type: Int, quality: Int, taperCmPerMeter: Double?): Double {
        val diameterInches = preciseDiameter(d, l, type, quality, taperCmPerMeter)
        val lengthFt = Conversions.convertValue(l, Unit.LengthUnit.Meter, Unit.LengthUnit.Foot)
        // Holds the value after conversion to cubic metres; only the cubic-foot figure was
        // rounded.
        val volumeFt = Conversions.convertValue(
            (diameterInches.pow(2) * lengthFt * 0.004238).roundToPlaces(2),
            Unit.VolumeUnit.CubicFoot,
            Unit.VolumeUnit.CubicMeter
        )
        return volumeFt
    }

    override fun getLabel(context: Context): String =
        context.getString(R.string.hoppus_with_taper_imperial_formula)

    override fun getDescription(context: Context): String =
        context.getString(R.string.hoppus_with_taper_imperial_formula)

    override fun getId(): Int = 26

    override fun getFlags(): Int = 131072

    override fun getKey(): String = "hoppus_with_taper_imperial"

    override fun isExperimental() = true

    override fun isAvailable(context: Context): Boolean =
        FeatureRegistry.isFeatureEnabled(CoreFeature.HOPPUS_WITH_TAPER)

    /**
     * Same tapered diameter as preciseDiameter, rounded to a whole inch instead of one place.
     */
    override fun roundedDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Int =
        Conversions.convertValue(
            getTaperedDiameter(d, l, taperCmPerMeter!!),
            Unit.LengthUnit.Centimeter,
            Unit.LengthUnit.Inch
        ).roundToInt()

    override fun preciseDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Double =
        Conversions.convertValue(
            getTaperedDiameter(d, l, taperCmPerMeter!!),
            Unit.LengthUnit.Centimeter,
            Unit.LengthUnit.Inch
        ).roundToPlaces(1)
}
