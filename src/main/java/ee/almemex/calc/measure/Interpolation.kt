/*
 * Scales targetX by scaleX, subtracts xAtY1, multiplies by bottom, then adds x1.
 */
package ee.almemex.calc.measure

fun interpolate(
    targetX: Double,
    xAtY1: Double,
    x1: Double,
    scaleX: Double,
    bottom: Double
) = (targetX * scaleX - xAtY1) * bottom + x1
