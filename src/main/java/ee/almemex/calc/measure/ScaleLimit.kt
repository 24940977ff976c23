/*
 * Computes the rounded length divided by yLength, times 1000, and returns null when the result
 * reaches MAX_SCALE.
 */
package ee.almemex.calc.measure

import ee.almemex.util.roundToPlaces

private const val MAX_SCALE = 10000000

internal fun scaleIfValid(length: Double, yLength: Double): Double? {
    val scale = length.roundToPlaces(2) / yLength * 1000
    return if (scale < MAX_SCALE) scale else null
}
