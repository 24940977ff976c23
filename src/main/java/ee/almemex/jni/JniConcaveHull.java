/*
 * Declares a native concave-hull computation that turns a list of circles and a threshold into an
 * outline of OpenCV points; the static block loads its dependency libraries first.
 */
package ee.almemex.jni;

import ee.almemex.models.Circle;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class JniConcaveHull {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("bugsnag-ndk");
        System.loadLibrary("concavehull");
    }

    public native ArrayList<Point> concaveHull(List<Circle> circles, double threshold);
}
