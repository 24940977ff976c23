package ee.almemex.calc.measure

import ee.almemex.calc.Arithmetic
import ee.almemex.models.IntTriple
import kotlin.math.abs

/**
 * abs makes the result the same whichever of third and second (the top) is larger.
 */
internal fun distanceFromTop(target: IntTriple, meterToCm: Double): Double =
    Arithmetic.divideToPercent(abs(target.third - target.second).toDouble(), meterToCm)

internal fun multiplyFactors(
    conversion: Double,
    scale: Double,
    manualScale: Double,
    zoom: Double,
): Double {
    // A plain product, so any zero factor gives zero.
    return conversion * manualScale * scale * zoom
}
