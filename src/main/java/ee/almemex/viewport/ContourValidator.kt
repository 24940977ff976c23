/*
 * Tests whether 2D segments meet and computes where lines cross, all on doubles. The LineSegment,
 * LineView and OpenCV Point adapters all call segmentsIntersect. segmentsIntersect decides a
 * crossing without dividing. segmentIntersectionPoint finds where the infinite lines meet and
 * ignores segment ends, so a segment test must come first when a bounded crossing is wanted.
 * hasSelfIntersection walks a polyline, pairing each segment with the later segments it does not
 * touch at a vertex.
 */
package ee.almemex.viewport

import android.graphics.PointF
import ee.almemex.models.LineSegment
import ee.almemex.ui.view.LineView
import org.opencv.core.Point
import kotlin.math.abs

object ContourValidator {
    /**
     * Tolerance under which a denominator or a collinearity value is treated as zero.
     */
    private const val FLOAT_EPSILON = 0.00000001

    /**
     * Z component of the cross product of (x1, y1, 0) and (x2, y2, 0); its sign tells which side
     * one vector lies from the other, e.g. cross(1, 0, 0, 1) = 1.
     */
    fun cross(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        // |i  j  k |
        // |X1 Y1 0 |
        // |X2 Y2 0 |
        return x1 * y2 - y1 * x2
    }

    /**
     * Inclusive test: shared endpoints and touching segments count as intersecting.
     */
    fun segmentsIntersect(
        line1x1: Double,
        line1y1: Double,
        line1x2: Double,
        line1y2: Double,
        line2x1: Double,
        line2y1: Double,
        line2x2: Double,
        line2y2: Double
    ): Boolean {
        // A zero-length segment never intersects, even when it lies on the other segment.
        if ((line1x1 == line1x2 && line1y1 == line1y2) || (line2x1 == line2x2 && line2y1 == line2y2)) {
            return false
        }

        // These are the direction of segment 1 (A to B), the reversed direction of segment 2 (D to
        // C) and the offset A minus C, for the parametric form.
        val x1 = line1x2 - line1x1
        val y1 = line1y2 - line1y1
        val x2 = line2x1 - line2x2
        val y2 = line2y1 - line2y2
        val x3 = line1x1 - line2x1
        val y3 = line1y1 - line2y1

        // pre/den and ua/den are the parameters along each segment and must lie in [0, 1]; the
        // checks use sign and size against den, so nothing is divided. For (0,0)-(2,2) against
        // (0,2)-(2,0): pre = -4, den = -8, ua = -4, both ratios are 0.5, so the result is true.
        val pre = (y2*x3 - x2*y3)
        val den = cross(x2, y2, x1, y1)

        // When den is exactly zero, neither branch runs and the parallel handling below decides.
        if (den > 0) {
            if (pre < 0 || pre > den) return false
        } else if (den < 0) {
            if (pre > 0 || pre < den) return false
        }

        val ua = cross(x1, y1, x3, y3)

        if (den > 0) {
            if (ua < 0 || ua > den) return false
        } else if (den < 0) {
            if (ua > 0 || ua < den) return false
        }

        // Reached for parallel or nearly parallel segments; c is twice the signed area of A, B, C,
        // so near zero means collinear, and the x and y ranges must then overlap on both axes.
        if (abs(den) < FLOAT_EPSILON) {
            // Mostly when lines are parallel, if point C on A-B, if D somewhere on A-B too, hence the lines make point contact
            // BUT are they both parts on collinear segments? YES otherwise NO
            val c = line1x1*(line1y2 - line2y1) + line1x2*(line2y1 - line1y1) + line2x1*(line1y1 - line1y2)
            if (abs(c) < FLOAT_EPSILON &&
                    (  (line1x1 >= line2x1 && line1x1 <= line2x2)     || (line1x1 <= line2x1 && line1x1 >= line2x2)
                    || (line1x2 >= line2x1 && line1x2 <= line2x2)   || (line1x2 <= line2x1 && line1x2 >= line2x2)
                    || (line2x1 >= line1x1 && line2x1 <= line1x2)   || (line2x1 <= line1x1 && line2x1 >= line1x2))
                    &&
                        (  (line1y1 >= line2y1 && line1y1 <= line2y2)     || (line1y1 <= line2y1 && line1y1 >= line2y2)
                    || (line1y2 >= line2y1 && line1y2 <= line2y2)   || (line1y2 <= line2y1 && line1y2 >= line2y2)
                    || (line2y1 >= line1y1 && line2y1 <= line1y2)   || (line2y1 <= line1y1 && line2y1 >= line1y2))) {
                // Degenerate case
                return true
            } else return false
        }
        // Non-parallel segments whose two parameters passed the range checks cross.
        return true
    }

    fun linesIntersect(line1: LineSegment, line2: LineSegment): Boolean = segmentsIntersect(
            line1.startX, line1.startY,
            line1.endX, line1.endY,
            line2.startX, line2.startY,
            line2.endX, line2.endY
    )

    fun viewLinesIntersect(line1: LineView, line2: LineView): Boolean = segmentsIntersect(
            line1.startX.toDouble(), line1.startY.toDouble(),
            line1.stopX.toDouble(), line1.stopY.toDouble(),
            line2.startX.toDouble(), line2.startY.toDouble(),
            line2.stopX.toDouble(), line2.stopY.toDouble()
    )

    fun pointSegmentsIntersect(p1: Point, p2: Point, p3: Point, p4: Point) = segmentsIntersect(
            p1.x, p1.y,
            p2.x, p2.y,
            p3.x, p3.y,
            p4.x, p4.y
    )

    /**
     * Half-open test: a must lie between a1 and a2, including a1 but excluding a2, in either
     * order; equal a1 and a2 always give false.
     */
    fun straddles(a: Float, a1: Float, a2: Float): Boolean {
        return (a1 <= a && a2 > a) || (a1 >= a && a2 < a)
    }

    fun lineIntersection(line1: LineSegment, line2: LineSegment): Point? = segmentIntersectionPoint(
            line1.start, line1.end,
            line2.start, line2.end)

    /**
     * Meeting point of the infinite lines through point1-point2 and point3-point4, found with
     * determinants, so it can lie outside both segments. For (0,0)-(2,2) and (0,2)-(2,0): det1 =
     * 0, det2 = -4, denominator = -8, giving (1, 1).
     */
    fun segmentIntersectionPoint(point1: Point, point2: Point, point3: Point, point4: Point): Point? {
        val x1 = point1.x
        val y1 = point1.y
        val x2 = point2.x
        val y2 = point2.y
        val x3 = point3.x
        val y3 = point3.y
        val x4 = point4.x
        val y4 = point4.y

        val det1 = cross(x1, y1, x2, y2)
        val det2 = cross(x3, y3, x4, y4)

        val x1mx2 = x1 - x2
        val y1my2 = y1 - y2
        val x3mx4 = x3 - x4
        val y3my4 = y3 - y4

        val denominator = cross(x1mx2, y1my2, x3mx4, y3my4)

        // If we're not dealing with line, but with segments, then when dealing with parallels, we always miss
        if (abs(denominator) < FLOAT_EPSILON) {
            return null
        }

        val px = cross(det1, x1mx2, det2, x3mx4) / denominator
        val py = cross(det1, y1my2, det2, y3my4) / denominator

        return Point(px, py)
    }

    /**
     * Interpolates along the segment from (point1x, point1y) to (point2x, point2y) at first
     * coordinate y and returns (y, interpolated value); y = 1 on (0,0)-(2,4) gives (1, 2). The
     * straddles check rejects equal point1x and point2x, so the division never sees zero.
     */
    fun floatIntersectionPoint(y: Float, point1x: Float, point2x: Float, point1y: Float, point2y: Float): PointF? {
        if (straddles(y, point1x, point2x)) {
            val x = ((point2y - point1y)/(point2x - point1x))*(y - point1x) + point1y
            return PointF(y, x)
        }

        return null
    }

    /**
     * Adjacent segments always touch at their shared vertex, which the inclusive test would
     * report, so only segments without a shared vertex are paired. When isClosed, the wrap-around
     * segment is included and skipped only against segment 0. With four closed points this checks
     * 0 against 2 and 1 against 3; with an open path only 0 against 2.
     */
    @JvmStatic
    fun hasSelfIntersection(path: List<Point>, isClosed: Boolean): Boolean {
        // Our path is A-B-C-D-a
        for (segment1Index in 0 until path.size - 2) {
            val segment1Start = path[segment1Index]
            val segment1End = path[segment1Index + 1]

            // Index of the last segment start; size - 1 includes the wrap-around segment through
            // the modulo below.
            val lastIndex = if (isClosed) path.size - 1 else path.size - 2
            val segment2StartIndex = segment1Index + 2
            if (segment2StartIndex <= lastIndex) {
                for (segment2Index in segment2StartIndex..lastIndex) {
                    // a-b and A-B can't intersect
                    if (segment1Index == 0 && segment2Index == (path.size - 1)) continue

                    val segment2Start = path[segment2Index]
                    val segment2End = path[(segment2Index + 1) % path.size]

                    if (pointSegmentsIntersect(segment1Start, segment1End, segment2Start, segment2End)) {
                        return true
                    }
                }
            }
        }

        return false
    }
}
