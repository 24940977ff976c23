/*
 * Offers a JVM-static simplify that passes the contour, pixel tolerance and closed flag to
 * JniContourTools.safeSimplifyPath and returns its result.
 */
package ee.almemex.viewport.hull

import ee.almemex.jni.JniContourTools
import org.opencv.core.Point

object ContourSimplifier {
    @JvmStatic
    fun simplify(contour: List<Point>, precisionInPixels: Double, isClosed: Boolean): List<Point> {
        return JniContourTools.safeSimplifyPath(contour, precisionInPixels, isClosed)
    }
}
