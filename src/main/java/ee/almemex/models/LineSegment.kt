/*
 * Stores a segment as four coordinates and converts to and from OpenCV Point pairs.
 */
package ee.almemex.models

import org.opencv.core.Point

data class LineSegment(
    val startX: Double,
    val startY: Double,
    val endX: Double,
    val endY: Double
) {
    /**
     * Builds a new Point on each access.
     */
    val start: Point get() = Point(startX, startY)
    val end: Point get() = Point(endX, endY)
    constructor(start: Point, end: Point) : this(start.x, start.y, end.x, end.y)
}
