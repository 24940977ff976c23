/*
 * Metric Hoppus volume using the tapered diameter d·2 + taper·l/2 in centimetres, rounded to one
 * place. That diameter is squared, multiplied by l and 0.0000616850, and rounded to three places.
 * A null taper throws NullPointerException through the !! in both diameter methods. The formula is
 * marked experimental and is gated by HOPPUS_WITH_TAPER.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry
import ee.almemex.util.roundToPlaces
import kotlin.math.pow
import kotlin.math.roundToInt

class HoppusWithTaperMetricFormula : VolumeFormula() {

    private fun getTaperedDiameter(d: Double, l: Double, taperCmPerMeter: Double) = d * 2 + (taperCmPerMeter * l) / 2

    override fun volume(d: Double, l: Double, type: Int, quality: Int, taperCmPerMeter: Double?): Double {
        val diameterCm = preciseDiameter(d, l, type, quality, taperCmPerMeter)
        // Example: d 10, l 4 and taper 1 give 22 cm, and 484·4·0.000061685 = 0.11942216, which
        // rounds to 0.119.
        val volume = diameterCm.pow(2) * l * 0.0000616850
        return volume.roundToPlaces(3)
    }

    override fun getLabel(context: Context): String =
        context.getString(R.string.hoppus_with_taper_metric_formula)

    override fun getDescription(context: Context): String =
        context.getString(R.string.hoppus_with_taper_metric_formula)

    override fun getId(): Int = 25

    override fun getFlags(): Int = 65536

    override fun getKey(): String = "hoppus_with_taper_metric"

    override fun isExperimental() = true

    override fun isAvailable(context: Context): Boolean =
        FeatureRegistry.isFeatureEnabled(CoreFeature.HOPPUS_WITH_TAPER)

    /**
     * Whole-centimetre form of the tapered diameter; 22.4 becomes 22.
     */
    override fun roundedDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Int =
        getTaperedDiameter(d, l, taperCmPerMeter!!).roundToInt()

    override fun preciseDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Double =
        getTaperedDiameter(d, l, taperCmPerMeter!!).roundToPlaces(1)
}
