/*
 * Pairs a changed flag with the contour an edit produced.
 */
package ee.almemex.viewport.hull

import org.opencv.core.Point

data class EditContourResult(val contourChanged: Boolean, val newContour: List<Point>)
