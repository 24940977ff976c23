package ee.almemex.calc

import kotlin.math.pow

/** Small scaling helpers used by the measurement pipeline. */
object Arithmetic {

    @JvmStatic
    fun multiply(a: Double, b: Double): Double = a * b

    /**
     * Example: multiplyByPercent(0.5, 2.0) is 50 * 2 = 100.
     */
    @JvmStatic
    fun multiplyByPercent(a: Double, priceRatio: Double): Double = (a * 100.0) * priceRatio

    @JvmStatic
    fun divide(numerator: Double, denominator: Double): Double = numerator / denominator

    /**
     * Example: divideToPercent(300.0, 2.0) is 150 / 100 = 1.5.
     */
    @JvmStatic
    fun divideToPercent(numerator: Double, denominator: Double): Double = (numerator / denominator) / 100.0

    /**
     * Example: divideByPercent(200.0, 2.0) is 200 / 200 = 1.0.
     */
    @JvmStatic
    fun divideByPercent(ratio: Double, percent: Double): Double = ratio / (percent * 100.0)

    /**
     * Pixel area divided by the squared scale ratio and by 10 000.
     * @param value pixel area
     * @param ratio scale ratio
     */
    @JvmStatic
    fun divideBySquareScaled(value: Double, ratio: Double): Double =
        value / ratio.pow(2.0) / 10000.0
}
