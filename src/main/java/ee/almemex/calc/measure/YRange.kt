/*
 * Lowest and highest crossing coordinates of one contour slice.
 */
package ee.almemex.calc.measure

internal class YRange(val minY: Double, val maxY: Double)
