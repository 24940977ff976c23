/*
 * Computes polygon area and winding with the shoelace formula, and classifies points against a
 * polygon with OpenCV's pointPolygonTest.
 */
package ee.almemex.viewport

import ee.almemex.models.Mark
import ee.almemex.util.OpenCvUtils
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import kotlin.math.abs

object LogPartitioner {
    fun area(contour: List<Point>): Double = abs(signedArea(contour))

    /**
     * Shoelace sum over every edge, including the closing one; the unit square
     * (0,0),(1,0),(1,1),(0,1) gives 1, and an empty list gives 0.
     */
    private fun signedArea(contour: List<Point>): Double =
            contour.mapIndexed { index, point ->
                val next = contour[(index + 1) % contour.size]
                point.x * next.y - next.x * point.y
            }.sum() / 2.0

    @JvmStatic
    fun split(detections: List<Mark>, perimeter: List<Point>): LogPartition {
        val contour = MatOfPoint2f().apply { fromList(perimeter) }

        // Without distance, pointPolygonTest returns zero on the edge, so marks on the perimeter
        // count as inside.
        val (inside, outside) = detections.partition { mark ->
            Imgproc.pointPolygonTest(contour, Point(mark.x.toDouble(), mark.y.toDouble()), false) >= 0
        }

        return LogPartition(inside, outside)
    }

    /**
     * A positive signed area is clockwise on screen, where y grows downward.
     */
    fun isClockwise(contour: List<Point>): Boolean {
        return signedArea(contour) > 0
    }

    fun contains(p: Point, contour: List<Point>): Boolean {
        return Imgproc.pointPolygonTest(OpenCvUtils.toMatOfPoint(contour), p, false) >= 0
    }

}
