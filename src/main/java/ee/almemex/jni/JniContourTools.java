/*
 * Provides static native contour helpers on OpenCV points: an inner coefficient of circles against
 * a path, filling pockets in a contour, and epsilon-based path simplification.
 */
package ee.almemex.jni;

import ee.almemex.models.Circle;

import java.util.List;

import org.opencv.core.Point;

public class JniContourTools {
    static {
        // The runtime and OpenCV libraries load before contourtools so its native symbols can
        // resolve.
        System.loadLibrary("c++_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("bugsnag-ndk");
        System.loadLibrary("contourtools");
    }

    public static native double calcInnerCoef(List<Circle> circles, List<Point> path, boolean closed);

    public static native List<Point> getContourWithFilledPockets(List<Point> points);

    public static native List<Point> safeSimplifyPath(List<Point> path, double epsilon, boolean isClosed);
}
