package ee.almemex.calc

import ee.almemex.util.roundToPlaces

/**
 * Callers round radii here before squaring, so areas use rounded values.
 */
object SquareCalc {

    /** Rounds a radius to 2 decimal places. */
    @JvmStatic
    fun roundToHundredths(p: Double): Double =
        roundToPlaces(p, 2)

}
