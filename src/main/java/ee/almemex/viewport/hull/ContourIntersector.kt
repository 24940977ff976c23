/*
 * Cuts a closed contour with an open edit polyline. editContourFlagged finds the crossings in
 * order along the edit path and splits the contour at the first two into two polygons, each closed
 * by the edit path between those crossings. It keeps the larger polygon and recurses on the rest
 * of the path from the second crossing. An inside/outside flag tracks the crossings and flips with
 * each kept crossing. Points within 1e-8 on both axes count as the same point.
 */
package ee.almemex.viewport.hull

import ee.almemex.util.GeometryUtils
import ee.almemex.viewport.ContourValidator
import ee.almemex.viewport.LogPartitioner
import org.opencv.core.Point
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ContourIntersector {
    /**
     * Appends path2 to path1, dropping path2's first point when it repeats path1's last and its
     * last point when it repeats path1's first, so the ring has no doubled vertex: [A, B] with [B,
     * X, A] gives [A, B, X].
     */
    private fun joinPaths(path1: List<Point>, path2: List<Point>): List<Point> {
        if (path1.isEmpty()) {
            return path2
        }
        if (path2.isEmpty()) {
            return path1
        }
        val path2StartForJoin: Int = if (samePoint(path2.first(), path1.last())) 1 else 0
        val path1EndForJoin: Int = if (samePoint(path2.last(), path1.first())) path2.size - 1 else path2.size
        return path1 + path2.subList(path2StartForJoin, path1EndForJoin)
    }

    /**
     * Puts pointA before and pointB after the path unless the path already starts or ends there;
     * an empty path yields just the two points.
     */
    private fun wrapPath(pointA: Point, path: List<Point>, pointB: Point): List<Point> {
        if (path.isEmpty()) {
            return listOf(pointA, pointB)
        }

        val result = ArrayList<Point>()

        if (!samePoint(pointA, path.first())) {
            result.add(pointA)
        }
        result.addAll(path)
        if (!samePoint(pointB, path.last())) {
            result.add(pointB)
        }

        return result
    }

    /**
     * editPath needs at least one point; a start on the contour edge counts as inside.
     */
    fun editContour(contour: List<Point>, editPath: List<Point>): EditContourResult = editContourFlagged(contour, editPath, LogPartitioner.contains(editPath[0], contour))

    fun editContourFlagged(contour: List<Point>, editPath: List<Point>, startInside: Boolean): EditContourResult {
        // A self-crossing edit path is rejected and the contour is returned unchanged.
        if (ContourValidator.hasSelfIntersection(editPath, isClosed = false)) {
            return EditContourResult(false, contour)
        }

        val intersections = findIntersections(contour, editPath, startInside)

        if (intersections.size < 2) {
            // nothing happens
            return EditContourResult(false, contour)
        }

        // Only the first two crossings are used here; later ones go to the recursive call.
        val (contourStart, contourEnd) = intersections

        val (firstContourPart, secondContourPart) = splitContour(contour, editPath, contourStart, contourEnd)

        // On a tie the first part is kept.
        val effectiveContour = if (LogPartitioner.area(firstContourPart) >= LogPartitioner.area(secondContourPart)) {
            firstContourPart
        } else {
            secondContourPart
        }

        // continue with the rest of the edit path, starting at the second intersection
        val remainingEditPath = listOf(contourEnd.point) + editPath.subList(contourEnd.editPathIndex + 1, editPath.size)

        // The rest of the path starts at the second crossing, with the flag negated. A recursive
        // rejection returns effectiveContour itself, so this split survives and the result is
        // reported as changed either way.
        val editedContour = editContourFlagged(
                contour = effectiveContour,
                editPath = remainingEditPath,
                startInside = !startInside
                ).newContour

        return EditContourResult(true, editedContour)
    }

    fun samePoint(a: Point, b: Point): Boolean {
        return abs(b.x - a.x) <= 0.00000001 && abs(b.y - a.y) <= 0.00000001
    }

    /**
     * inside is startInside flipped once per crossing kept so far, so with startInside true and
     * one kept crossing, the next segment starts outside. intersectedRecentlyForStart is false
     * only when the last kept crossing sits exactly at this segment's start.
     */
    private fun findIntersections(contour: List<Point>, editPath: List<Point>, startInside: Boolean): List<Intersection> {
        val contourClockwise = LogPartitioner.isClockwise(contour)
        val intersections = ArrayList<Intersection>()

        for (editPathIndex in 0 until editPath.size - 1) {
            val start = editPath[editPathIndex]
            val stop = editPath[editPathIndex + 1]

            intersections.addAll(collectIntersections(
                    contour = contour,
                    editStart = start,
                    editStop = stop,
                    editPathIndex = editPathIndex,
                    wasEmpty = intersections.isEmpty(),
                    intersectedRecentlyForStart = intersections.isEmpty() || !samePoint(intersections.last().point, start),
                    inside = startInside xor (intersections.size % 2 == 1),
                    clockwise = contourClockwise

            ))
        }

        return intersections
    }

    private fun collectIntersections(
            contour: List<Point>,
            editStart: Point,
            editStop: Point,
            editPathIndex: Int,
            wasEmpty: Boolean,
            intersectedRecentlyForStart: Boolean,
            inside: Boolean,
            clockwise: Boolean
    ): List<Intersection> {

        val intersections = ArrayList<Intersection>()

        // For forward contour gather points, should be ordered
        for (contourIndex in 0..contour.lastIndex) {
            val start = contour[contourIndex]
            // The modulo makes the last edge close the contour back to vertex 0.
            val end = contour[(contourIndex + 1) % contour.size]

            segmentIntersection(
                    segment1Start = editStart,
                    segment1End = editStop,
                    segment2Start = start,
                    segment2End = end
            )?.let { intersection ->
                val intersectionMatchedStart = samePoint(intersection, editStart)
                val intersectionMatchedEnd   = samePoint(intersection, start)

                // A hit on an edge's start vertex is left to the previous edge, which reports the
                // same vertex as its end. A hit at the edit segment's start that the previous edit
                // segment already recorded is dropped too.
                if ((!intersectedRecentlyForStart && intersectionMatchedStart) || intersectionMatchedEnd) {
                    // Duplicate of an intersection that is already counted
                } else {
                    intersections.add(Intersection(contourIndex, editPathIndex, intersection))
                }
            }
        }

        if (intersections.size > 1) {
            // Orders the hits along the edit segment so the inside/outside flips follow the path.
            intersections.sortBy { GeometryUtils.pointDistance(it.point, editStart) }
        }

        var expectedInside = inside
        var anyKept = false

        return intersections.filterNot { intersection ->
            val p2 = intersection.point
            val p1 = contour[intersection.contourIndex]
            var p3: Point = contour[(intersection.contourIndex + 1) % contour.size]
            // The intersection lies on the next contour vertex, so look one vertex further
            if (samePoint(p2, p3)) {
                p3 = contour[(intersection.contourIndex + 2) % contour.size]
            }

            // A hit counts as a crossing when the side test gives -1 while inside is expected, or
            // 1 while outside is expected; the collinear result 0 never matches.
            val contourCrossesEdit = intersectionSide(p2, p1, p3, editStop, clockwise) == if (expectedInside) -1 else 1
            val notDuplicate = !wasEmpty || anyKept
            val notSamePoint = !samePoint(p2, editStop)

            // A non-crossing touch is still kept when it is not the first candidate of the whole
            // path and the edit segment ends exactly on it.
            val noop = !contourCrossesEdit && (!notDuplicate || notSamePoint)
            if (!noop) {
                expectedInside = !expectedInside // change the mode
                anyKept = true
            }

            noop
        }
    }

    private fun segmentIntersection(segment1Start: Point, segment1End: Point, segment2Start: Point, segment2End: Point): Point? {
        if (!ContourValidator.pointSegmentsIntersect(segment1Start, segment1End, segment2Start, segment2End)) {
            return null
        }

        // Parallel segments that passed the inclusive test have no line meeting point; they yield
        // a point only when segment1Start exactly equals an endpoint of segment2.
        return ContourValidator.segmentIntersectionPoint(segment1Start, segment1End, segment2Start, segment2End).let { point ->
                    if (point != null) point
                    else if (segment1Start == segment2Start || segment1Start == segment2End) segment1Start
                    else null
                }


    }

    /**
     * Splits the contour vertices around the two crossed edges and closes each part with the edit
     * path between the crossings. With six vertices and crossings on edges 1 and 3, the parts are
     * [4, 5, 0, 1] and [2, 3]; the first is joined with the start-to-end path and the second with
     * it reversed. Crossings on the same edge leave the second part empty, so it becomes the edit
     * loop alone.
     */
    private fun splitContour(
            contour: List<Point>,
            editPath: List<Point>,
            contourStart: Intersection,
            contourEnd: Intersection
    ): Pair<List<Point>, List<Point>> {
        val firstContourIndex  = min(contourStart.contourIndex, contourEnd.contourIndex)
        val secondContourIndex = max(contourStart.contourIndex, contourEnd.contourIndex) + 1

        val firstContourPart  = contour.subList(secondContourIndex, contour.size) + contour.subList(0, firstContourIndex + 1)
        val secondContourPart = contour.subList(firstContourIndex + 1, secondContourIndex)
        // Edit path vertices after the first crossing's segment start, up to and including the
        // second crossing's segment start.
        val editPathPart      = editPath.subList(contourStart.editPathIndex + 1, contourEnd.editPathIndex + 1)

        val joinPath = wrapPath(contourStart.point, editPathPart, contourEnd.point)

        val reverseJoinForFirst: Boolean

        // On a shared edge, beta < zeta means the start crossing lies nearer the first part's
        // first vertex, so the path is reversed to reach it last.
        if (contourStart.contourIndex == contourEnd.contourIndex) {
            val beta = GeometryUtils.distanceOfPoints(firstContourPart.first(), contourStart.point) + GeometryUtils.distanceOfPoints(firstContourPart.last(), contourEnd.point)
            val zeta = GeometryUtils.distanceOfPoints(firstContourPart.first(), contourEnd.point)   + GeometryUtils.distanceOfPoints(firstContourPart.last(), contourStart.point)
            reverseJoinForFirst = beta < zeta
        } else {
            reverseJoinForFirst = contourStart.contourIndex > contourEnd.contourIndex
        }

        return if (reverseJoinForFirst) {
            joinPaths(firstContourPart, joinPath.reversed()) to joinPaths(secondContourPart, joinPath)
        } else {
            joinPaths(firstContourPart, joinPath) to joinPaths(secondContourPart, joinPath.reversed())
        }
    }

    /**
     * Classifies the edit stop p1o against the contour corner p2, p1, p3 around crossing p1. It
     * returns 0 when p1o is collinear with either piece. It returns 1 when left is false and p1o
     * is on the winding side of at least one piece, or when left is true and p1o is on that side
     * of both. Otherwise it returns -1.
     */
    private fun intersectionSide(p1: Point, p2: Point, p3: Point, p1o: Point, clockwise: Boolean): Int {
        val contourDirection = if (clockwise) 1 else -1

        val contourToNew1 = GeometryUtils.orientation(p2, p1, p1o)
        val contourToNew2 = GeometryUtils.orientation(p1, p3, p1o)

        val to1 = contourToNew1 == contourDirection
        val to2 = contourToNew2 == contourDirection
        val left = (GeometryUtils.orientation(p2, p1, p3) < 0) xor clockwise

        return if (contourToNew1 == 0 || contourToNew2 == 0) {
            0
        } else if ((!left && (to1 || to2)) || (left && to1 && to2) ) {
            1
        } else {
            -1
        }
    }
}

/**
 * contourIndex is the start vertex of the crossed edge, and editPathIndex is the start of the
 * crossing edit segment.
 */
private data class Intersection(
        val contourIndex: Int,
        val editPathIndex: Int,
        val point: Point)
