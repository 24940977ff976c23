/*
 * Converts detections between the LogDetection, Mark and Circle models and turns pile targets into
 * OpenCV points. Fields map one to one: pxRadius to diameter, cmRadius to width, assortment to
 * group, cullType to code, qrCode to label and qrSize to height. Mark holds float coordinates
 * while LogDetection and Circle hold integers, so conversions into Mark widen the values and
 * conversions out of it round them. The list helpers keep input order and return a new list, which
 * is empty for empty input. The DetectionConverter object repeats every function for Java callers.
 */
package ee.almemex.util

import ee.almemex.models.Circle
import ee.almemex.models.IntPair
import ee.almemex.models.LogDetection
import ee.almemex.models.Mark
import org.opencv.core.Point

fun logToCircle(detection: LogDetection): Circle = Circle(detection.x, detection.y, detection.pxRadius)

/**
 * Math.round on a Float rounds halves toward positive infinity, so an x of 12.5 becomes 13 and
 * -12.5 becomes -12. The circle's third value takes the Mark's diameter, just as logToCircle takes
 * pxRadius.
 */
fun detectionToCircle(detection: Mark): Circle = Circle(Math.round(detection.x), Math.round(detection.y), detection.diameter)

fun detectionsToCircles(detections: List<Mark>): List<Circle> {
    val results = ArrayList<Circle>()

    for (detection in detections) {
        results.add(detectionToCircle(detection))
    }

    return results
}

fun logsToCircles(detections: List<LogDetection>): List<Circle> {
    val results = ArrayList<Circle>()

    for (detection in detections) {
        results.add(logToCircle(detection))
    }

    return results
}

/**
 * Only position and diameter are set; width, group, code, label and height keep whatever values
 * Mark's constructor gives them.
 */
fun circleToDetection(circle: Circle): Mark {
    val newDetection = Mark()
    newDetection.x = circle.x.toFloat()
    newDetection.y = circle.y.toFloat()
    newDetection.diameter = circle.r
    return newDetection
}

fun logToDetection(log: LogDetection): Mark {
    val newDetection = Mark()
    newDetection.x = log.x.toFloat()
    newDetection.y = log.y.toFloat()
    newDetection.diameter = log.pxRadius
    newDetection.width = log.cmRadius
    newDetection.group = log.assortment
    newDetection.code = log.cullType
    newDetection.label = log.qrCode
    newDetection.height = log.qrSize
    return newDetection
}

fun logsToDetections(logs: List<LogDetection>): List<Mark> {
    val results = ArrayList<Mark>()

    for (detection in logs) {
        results.add(logToDetection(detection))
    }

    return results
}

/**
 * Reverses logToDetection except for the coordinates. A Mark at x 3.4 comes back at 3, while a
 * LogDetection sent through a Mark and back keeps its integer position.
 */
fun detectionToLog(detection: Mark): LogDetection {
    val newDetection = LogDetection()

    newDetection.x = Math.round(detection.x)
    newDetection.y = Math.round(detection.y)
    newDetection.pxRadius = detection.diameter
    newDetection.cmRadius = detection.width
    newDetection.assortment = detection.group
    newDetection.cullType = detection.code
    newDetection.qrCode = detection.label
    newDetection.qrSize = detection.height

    return newDetection
}

fun detectionsToLogs(detections: List<Mark>): List<LogDetection> {
    val results = ArrayList<LogDetection>()

    for (detection in detections) {
        results.add(detectionToLog(detection))
    }

    return results
}

/**
 * first becomes x and second becomes y, and the result list is presized to the input size.
 */
fun pileTargetsToPoints(pileTargets: List<IntPair>): List<Point> =
        pileTargets.mapTo(ArrayList(pileTargets.size)) { Point(it.first.toDouble(), it.second.toDouble()) }

/** The functions above for callers that name the class. */
object DetectionConverter {
    @JvmStatic fun logToCircle(detection: LogDetection): Circle = ee.almemex.util.logToCircle(detection)
    @JvmStatic fun detectionToCircle(detection: Mark): Circle = ee.almemex.util.detectionToCircle(detection)
    @JvmStatic fun detectionsToCircles(detections: List<Mark>): List<Circle> = ee.almemex.util.detectionsToCircles(detections)
    @JvmStatic fun logsToCircles(detections: List<LogDetection>): List<Circle> = ee.almemex.util.logsToCircles(detections)
    @JvmStatic fun circleToDetection(circle: Circle): Mark = ee.almemex.util.circleToDetection(circle)
    @JvmStatic fun logToDetection(log: LogDetection): Mark = ee.almemex.util.logToDetection(log)
    @JvmStatic fun logsToDetections(logs: List<LogDetection>): List<Mark> = ee.almemex.util.logsToDetections(logs)
    @JvmStatic fun detectionToLog(detection: Mark): LogDetection = ee.almemex.util.detectionToLog(detection)
    @JvmStatic fun detectionsToLogs(detections: List<Mark>): List<LogDetection> = ee.almemex.util.detectionsToLogs(detections)
    @JvmStatic fun pileTargetsToPoints(pileTargets: List<IntPair>): List<Point> = ee.almemex.util.pileTargetsToPoints(pileTargets)
}
