/*
 * Hoppus volume in metric units. The doubled d, rounded to one decimal place in centimetres, is
 * squared and multiplied by l and 0.0000616850, and the result is rounded to three places.
 * Example: d 15 gives 30 cm, and with l 4 the product is 0.222066, which becomes 0.222. The taper
 * argument is ignored.
 */
package ee.almemex.calc.volume

import android.content.Context
import ee.almemex.R
import ee.almemex.util.roundToPlaces
import kotlin.math.pow
import kotlin.math.roundToInt

class HoppusMetricFormula : VolumeFormula() {

    override fun volume(d: Double, l: Double, type: Int, quality: Int, taperCmPerMeter: Double?): Double {
        val diameterCm = preciseDiameter(d, l, type, quality, taperCmPerMeter)
        val volume = diameterCm.pow(2) * l * 0.0000616850
        return volume.roundToPlaces(3)
    }

    override fun getLabel(context: Context) = context.getString(R.string.hoppus_metric_formula)

    override fun getDescription(context: Context): String = context.getString(R.string.hoppus_metric_formula)

    override fun getId() = 14

    override fun getFlags() = 65536

    override fun getKey() = "hoppus_metric"

    /**
     * Whole-centimetre form of the same doubled diameter that preciseDiameter rounds to one place.
     */
    override fun roundedDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Int =
        (d * 2).roundToInt()

    override fun preciseDiameter(d: Double, l: Double, t: Int, q: Int, taperCmPerMeter: Double?): Double =
        (d * 2).roundToPlaces(1)
}
