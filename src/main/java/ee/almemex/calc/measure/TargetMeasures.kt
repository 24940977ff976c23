package ee.almemex.calc.measure

import ee.almemex.calc.SquareCalc
import ee.almemex.jni.JniContourTools
import ee.almemex.models.Circle
import ee.almemex.models.IntPair
import ee.almemex.models.LogDetection
import ee.almemex.util.logsToCircles
import org.opencv.core.Point

/** Geometry helpers operating directly on Coordinate lists. */
object TargetMeasures {

    /** Inner coefficient (packing density) of a set of circles inside a contour. */
    @JvmStatic
    fun contourCoefficient(points: List<Point>, circles: List<Circle>): Double =
        calcInnerCoef(roundPoints(points), scaleCircles(circles))

    /** Detections reduced to circles → hard-target coverage coefficient. */
    @JvmStatic
    fun targetCoefficient(targets: List<IntPair>, detections: List<LogDetection>): Double =
        contourCoefficient(targets.toPoints(), logsToCircles(detections))

    /**
     * The native call takes circles first, then contour points.
     */
    private fun calcInnerCoef(contourPoints: List<Point>, circles: List<Circle>): Double =
        JniContourTools.calcInnerCoef(circles, contourPoints, true)

    private fun IntPair.toPoint() = Point(first.toDouble(), second.toDouble())
    /**
     * Pixel coordinates become doubles without scaling.
     */
    private fun List<IntPair>.toPoints(): List<Point> = map { pair -> pair.toPoint() }

    /** Copies the circles with their radius rounded to 2 decimal places. */
    fun scaleCircles(detections: List<Circle>): List<Circle> =
        detections.map { Circle(it.x, it.y, SquareCalc.roundToHundredths(it.r)) }

    /**
     * Math.rint rounds halves to even: 2.5 becomes 2.0 and 3.5 becomes 4.0.
     */
    private fun roundPoints(list: List<Point>): List<Point> =
        list.map { c -> Point(Math.rint(c.x), Math.rint(c.y)) }
}
