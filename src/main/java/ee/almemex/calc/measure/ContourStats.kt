package ee.almemex.calc.measure

import ee.almemex.calc.Arithmetic
import ee.almemex.jni.JniContourTools
import ee.almemex.models.IntPair
import ee.almemex.util.pileTargetsToPoints
import ee.almemex.util.splitRange
import ee.almemex.viewport.LogPartitioner
import org.opencv.core.Point
import org.opencv.core.Size
import kotlin.math.abs
import kotlin.math.min

/** Geometry helpers operating directly on Coordinate lists. */
object ContourStats {

    fun ratio(realWorld: Double, mask: Double): Double = realWorld / mask

    /** Pixel area of a pile contour including fully enclosed interior pockets. */
    fun contourArea(targets: List<IntPair>): Double {
        // Pockets are filled before the area, unlike pileVolume, which uses the raw target
        // polygon.
        val contour = JniContourTools.getContourWithFilledPockets(pileTargetsToPoints(targets))
        return LogPartitioner.area(contour)
    }

    /** Pile volume from the scaled contour area, the log length and the coefficient. */
    fun pileVolume(pileTargets: List<IntPair>, pileRatio: Double, length: Double, coefficient: Double): Double =
        Arithmetic.divideBySquareScaled(
            value = LogPartitioner.area(pileTargetsToPoints(pileTargets)),
            ratio = pileRatio,
        ) * coefficient * length

    /**
     * Smaller of the weighted mean heights of the two contour parts split at the
     * leftmost and rightmost points.
     */
    fun minWidth(targets: List<IntPair>): Double {
        val contour = JniContourTools.getContourWithFilledPockets(pileTargetsToPoints(targets))
        // An empty contour throws at the !!; on ties the first point with the extreme x is taken.
        val (start, end) = contour.findExtremePoints()
        val (c1, c2) = splitRange(
            list = contour,
            startIndex = contour.indexOf(start),
            endIndex = contour.indexOf(end),
            true,
        )
        // A part with fewer than two points gives 0 / 0, so NaN, and min then returns NaN.
        return min(c1.weightedMeanHeight(), c2.weightedMeanHeight())
    }

    private fun List<Point>.findExtremePoints(): Pair<Point, Point> =
        Pair(minByOrNull { it.x }!!, maxByOrNull { it.x }!!)

    @JvmName("findExtremeTargets")
    private fun List<IntPair>.findExtremePoints(): Pair<IntPair, IntPair> =
        Pair(minByOrNull { it.first }!!, maxByOrNull { it.first }!!)

    fun contourSize(pileTargets: List<IntPair>): Size {
        val area = contourArea(pileTargets)
        val width = contourWidth(pileTargets).toDouble()
        // Example: area 5000 and width 100 give height 50; width 0 gives Infinity or NaN.
        return Size(width, area / width)
    }

    fun contourWidth(targets: List<IntPair>): Int {
        val (p1, p2) = targets.findExtremePoints()
        // Extreme x values only; a single target gives 0.
        return p2.first - p1.first
    }

    /** Area-above-zero weighted mean height of a polyline. */
    private fun List<Point>.weightedMeanHeight(): Double {
        val last = this.size - 1
        var s = 0.0
        var ln = 0.0
        for (i in 0 until last) {
            val p = this[i]
            val p2 = this[i + 1]
            val h = (p.y + p2.y) / 2.0
            val w = p2.x - p.x
            s += h * w
            ln += w
        }
        // Example: (0,10),(10,20) gives 15*10 / 10 = 15; abs removes the sign of a right-to-left
        // run.
        return abs(s / ln)
    }
}
