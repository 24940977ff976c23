/*
 * Plane geometry and rounding helpers for OpenCV Point, Android PointF and plain doubles. The
 * top-level functions hold the logic, the extension forms forward to them, and the GeometryUtils
 * object repeats them as static methods for Java.
 */
package ee.almemex.util

import android.graphics.PointF
import org.opencv.core.Point
import java.math.RoundingMode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

fun bearing(src: PointF, dest: PointF): Float {
    // The atan of dx over dy lies between -90 and 90 degrees, so results fall in 0..90 or
    // 270..360, and opposite directions give the same value: dest (1,1) and (-1,-1) from the
    // origin both give 45. A zero dy gives 90 or 270, and equal points give NaN.
    val angle = Math.toDegrees(Math.atan(((dest.x - src.x) / (dest.y - src.y)).toDouble())).toFloat()
    return (angle + 360) % 360
}

fun pointDistance(lhs: Point, rhs: Point): Double = distanceOfPoints(lhs, rhs)
fun pointFDistance(lhs: PointF, rhs: PointF): Float = distanceOfPointFs(lhs, rhs)

// Sign of the cross product: which side of the line start -> end the point lies on
fun orientation(start: Point, end: Point, point: Point): Int =
        Math.signum((end.x - start.x) * (point.y - start.y) - (end.y - start.y) * (point.x - start.x)).toInt()

/**
 * For example, index -1 with size 5 gives 4, and index 6 gives 1; a size of 0 throws
 * ArithmeticException.
 */
fun wrapIndex(index: Int, size: Int): Int =
        (index % size + size) % size // for list access with cycle unit < 0 / > size

fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
    val xDiff = x1 - x2
    val yDiff = y1 - y2
    return sqrt(xDiff.pow(2.0) + yDiff.pow(2.0))
}

fun distanceOfPoints(lhs: Point, rhs: Point): Double {
    val xDiff = lhs.x - rhs.x
    val yDiff = lhs.y - rhs.y
    return sqrt(xDiff.pow(2.0) + yDiff.pow(2.0))
}

fun distanceOfPointFs(lhs: PointF, rhs: PointF): Float {
    val xDiff = lhs.x - rhs.x
    val yDiff = lhs.y - rhs.y
    return sqrt(xDiff.toDouble().pow(2.0).toFloat() + yDiff.toDouble().pow(2.0).toFloat()).toFloat()
}

fun roundToPlaces(value: Double, places: Int): Double {
    // The scale is converted to Int, so places above 9 no longer give an exact power of ten. With
    // places 2, 1.234 becomes floor(123.9) / 100 = 1.23. Ties go toward positive infinity.
    val scale = 10.0.pow(places.toDouble()).toInt()
    return floor(value.times(scale).plus(0.5)).div(scale)
}

fun roundWithMode(value: Double, roundingMode: RoundingMode): Double =
        if (value.isFinite()) {
            when (roundingMode) {
                RoundingMode.HALF_UP -> floor(value.plus(0.5))
                RoundingMode.HALF_DOWN -> ceil(value.minus(0.5))
                RoundingMode.FLOOR -> floor(value)
                else -> throw IllegalArgumentException("Rounding mode not implemented: $roundingMode")
            }
        } else {
            0.0
        }

/**
 * roundToInt also sends ties upward and throws IllegalArgumentException on NaN, whereas
 * roundToIntWithMode turns NaN into 0.
 */
fun roundHalfUp(value: Double): Int = value.roundToInt()
fun roundToIntWithMode(value: Double, roundingMode: RoundingMode): Int = roundWithMode(value, roundingMode).toInt()

/**
 * Math.rint breaks ties toward even, so with step 0.5, 1.25 snaps to 1.0 and 1.75 snaps to 2.0.
 */
fun snapToStep(value: Double, step: Double): Double = step * Math.rint(value / step)

/** Extension form, as in `volume.roundToPlaces(3)`. */
@JvmName("roundToPlacesOf")
fun Double.roundToPlaces(places: Int): Double = roundToPlaces(this, places)

/** Extension form, as in `value.snapToStep(0.1)`. */
@JvmName("snapToStepOf")
fun Double.snapToStep(step: Double): Double = snapToStep(this, step)

/**
 * The functions above for callers that name the class (Java, and Kotlin as GeometryUtils.x).
 */
object GeometryUtils {
    @JvmStatic fun bearing(src: PointF, dest: PointF): Float = ee.almemex.util.bearing(src, dest)
    @JvmStatic fun pointDistance(lhs: Point, rhs: Point): Double = ee.almemex.util.pointDistance(lhs, rhs)
    @JvmStatic fun pointFDistance(lhs: PointF, rhs: PointF): Float = ee.almemex.util.pointFDistance(lhs, rhs)
    @JvmStatic fun orientation(start: Point, end: Point, point: Point): Int = ee.almemex.util.orientation(start, end, point)
    @JvmStatic fun wrapIndex(index: Int, size: Int): Int = ee.almemex.util.wrapIndex(index, size)
    @JvmStatic fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double = ee.almemex.util.distance(x1, y1, x2, y2)
    @JvmStatic fun distanceOfPoints(lhs: Point, rhs: Point): Double = ee.almemex.util.distanceOfPoints(lhs, rhs)
    @JvmStatic fun distanceOfPointFs(lhs: PointF, rhs: PointF): Float = ee.almemex.util.distanceOfPointFs(lhs, rhs)
    @JvmStatic fun roundToPlaces(value: Double, places: Int): Double = ee.almemex.util.roundToPlaces(value, places)
    @JvmStatic fun roundWithMode(value: Double, roundingMode: RoundingMode): Double = ee.almemex.util.roundWithMode(value, roundingMode)
    @JvmStatic fun roundHalfUp(value: Double): Int = ee.almemex.util.roundHalfUp(value)
    @JvmStatic fun roundToIntWithMode(value: Double, roundingMode: RoundingMode): Int = ee.almemex.util.roundToIntWithMode(value, roundingMode)
    @JvmStatic fun snapToStep(value: Double, step: Double): Double = ee.almemex.util.snapToStep(value, step)
}
