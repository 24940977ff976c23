/*
 * Cuts a closed contour of integer points into evenly spaced slices and returns one Bounds for
 * each slice that the contour actually crosses. Spacing comes from
 * Arithmetic.multiplyByPercent(widthPercent, rangeWidth). When an anchor is given, the first
 * position lies on the anchor grid; without one, sampling starts at the contour's leftmost x. For
 * each position, intersectionRange finds the lowest and highest crossing, and buildSample turns
 * that span into a Bounds. Positions with fewer than two crossings are dropped.
 */
package ee.almemex.calc.measure

import android.graphics.PointF
import ee.almemex.calc.Arithmetic
import ee.almemex.models.Bounds
import ee.almemex.models.IntPair
import ee.almemex.viewport.ContourValidator

// Non-negative remainder of (index - offset) divided by spacing.
internal fun wrapOffset(offset: Double, index: Int?, spacing: Double): Double =
    if (index == null) 0.0 else ((index - offset) % spacing + spacing) % spacing

internal fun sampleTargets(
    targets: List<IntPair>,
    widthPercent: Double,
    rangeWidth: Double,
    anchor: Int?,
): List<Bounds> {
    val left = minX(targets).toDouble()
    // The number of positions depends only on this width and the spacing, even when the first
    // position is pushed right of left.
    val range = ContourStats.contourWidth(targets).toDouble()
    val spacingCm = Arithmetic.multiplyByPercent(widthPercent, rangeWidth)
    val first = firstSampleOffset(left, anchor, spacingCm)
    // Positions run from first in spacing steps while the step count times spacing stays below
    // range; range 10 with spacing 3 gives first+0, +3, +6 and +9.
    val offsets = sampleOffsets(first, range, spacingCm)
    val samples = mutableListOf<Bounds>()
    offsets.forEach { offset ->
        val yRange = intersectionRange(targets, offset.toFloat()) ?: return@forEach
        // samples.size is taken before the append, so kept samples get slot indexes 0, 1, 2… with
        // no gaps where positions were skipped.
        samples += buildSample(yRange, offset, rangeWidth, samples.size)
    }
    return samples
}

/**
 * Averages the bottom values; an empty list divides 0.0 by 0 and yields NaN.
 */
internal fun averageDiameter(targets: List<Bounds>): Double = targets.sumOf { it.bottom } / targets.size

/**
 * The sample position goes into top and the crossing span into left and right, so these fields do
 * not hold screen edges.
 */
private fun buildSample(yRange: YRange, offset: Double, rangeWidth: Double, index: Int): Bounds =
    Bounds().also {
        it.top = offset
        it.left = yRange.minY
        it.right = yRange.maxY
        // bottom is the span length handed to Arithmetic.divideToPercent against rangeWidth.
        it.bottom = Arithmetic.divideToPercent(yRange.maxY - yRange.minY, rangeWidth)
        it.onSlotChanged(index)
    }

// First position past left that stays aligned to the anchor grid.
private fun firstSampleOffset(left: Double, anchor: Int?, spacing: Double): Double =
    if (anchor == null) left else {
        // Example: anchor 5, spacing 3 and left 7 give 2, then 5, then 8. Because the loop needs a
        // value strictly above left, a grid point equal to left is passed over.
        var offset = anchor % spacing
        while (offset <= left) offset += spacing
        offset
    }

private fun sampleOffsets(first: Double, range: Double, spacing: Double): List<Double> {
    val offsets = mutableListOf<Double>()
    var offset = 0.0
    while (offset < range) {
        offsets += first + offset
        offset += spacing
    }
    return offsets
}

// Lowest and highest crossing of the closed contour at the given position.
private fun intersectionRange(targets: List<IntPair>, y: Float): YRange? {
    val intersections = mutableListOf<PointF>()
    for (i in targets.indices) {
        // The last vertex pairs with the first, so the closing edge is tested too.
        val next = if (i < targets.size - 1) i + 1 else 0
        val p1 = targets[i]
        val p2 = targets[next]
        ContourValidator.floatIntersectionPoint(y, p1.first.toFloat(), p2.first.toFloat(), p1.second.toFloat(), p2.second.toFloat())?.let { intersections += it }
    }
    // A single touch, or no crossing at all, cannot form a span, so that position is skipped.
    if (intersections.size < 2) return null
    val minPt = intersections.minByOrNull { it.y }!!
    val maxPt = intersections.maxByOrNull { it.y }!!
    return YRange(minPt.y.toDouble(), maxPt.y.toDouble())
}

/**
 * Throws NullPointerException on an empty list, because minByOrNull returns null there.
 */
fun minX(targets: List<IntPair>): Int = targets.minByOrNull { it.first }!!.first

fun offsetBy(value: Double, offset: Int): Double = value + offset
