/*
 * Computes the outline around a set of circular log detections. Each circle contributes the four
 * corners of its inscribed square, and OpenCV's convexHull returns the hull as indices into those
 * points, which are mapped back to float points.
 */
package ee.almemex.viewport.hull;

import android.graphics.PointF;

import ee.almemex.models.LogDetection;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class ConvexHull {
	// Four corners of the square inscribed in each detection's circle.
	private static List<Point> detectionCorners(List<LogDetection> detections) {
		// Each corner lies radius/sqrt(2) from the center on both axes. Radius 14.14 at (100, 100)
		// gives corners of about (90, 90), (110, 90), (90, 110) and (110, 110).
		double k = Math.sqrt(2.0);
		List<Point> corners = new ArrayList<>();
		for (int i = 0; i < detections.size(); ++i) {
			for (int corner = 0; corner < 4; ++corner) {
				int signX = corner % 2 != 0 ? 1 : -1;
				int signY = (corner < 2) ? -1 : 1;

				corners.add(new Point(detections.get(i).getX() + signX * (double) detections.get(i).getPxRadius() / k,
						detections.get(i).getY() + signY * (double) detections.get(i).getPxRadius() / k));
			}
		}

		return corners;
	}

	public static List<PointF> convexHull(List<LogDetection> detections) {
		MatOfPoint points = new MatOfPoint();
		points.fromList(detectionCorners(detections));
		MatOfInt hull = new MatOfInt();
		// The true flag requests clockwise order. The hull holds row indices into points, which
		// the loop below reads back.
		Imgproc.convexHull(points, hull, true);

		List<PointF> result = new ArrayList<>();
		for (int j = 0; j < hull.size().height; j++) {
			int index = (int) hull.get(j, 0)[0];
			result.add(new PointF((float) points.get(index, 0)[0],
					(float) points.get(index, 0)[1]));
		}

		return result;
	}
}
