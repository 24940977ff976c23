package ee.almemex.calc

import ee.almemex.util.GeometryUtils

/**
 * Callers round radii here before squaring, so areas use rounded values.
 */
object SquareCalc {

    /** Rounds a radius to 2 decimal places. */
    fun square(p: Double): Double =
        GeometryUtils.roundToPlaces(p, 2)

}
