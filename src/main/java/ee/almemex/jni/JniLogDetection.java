/*
 * Declares the native log-detection engine, driven through instance methods. It covers image
 * buffers chosen by index, detection into an output circle list returning an int code, progress
 * polling with suspension, incircle refinement, single-point detection, cancellation and cleanup.
 * The static block loads the C++ runtime, OpenCV and TensorFlow Lite before logdetection itself.
 */
package ee.almemex.jni;

import ee.almemex.models.Circle;

import java.util.ArrayList;
import java.util.List;

public class JniLogDetection {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("bugsnag-ndk");
        System.loadLibrary("tensorflowlite");
        System.loadLibrary("logdetection");
    }

    /**
     * Fills outCircles in place; LogDetector treats a return of 0 as success and -2 as out of
     * memory.
     */
    public native int detectLogs(int bufferIndex, long srcMatAddress, ArrayList<Circle> outCircles);

    public native void setInitialSuspended(boolean suspended);

    public native int getDetectProgress(boolean isNarrow);

    public native int getProgressAndSetSuspended(boolean isNarrow, boolean suspended);

    public native boolean setImageBuffer(int bufferIndex, int width, int height);

    public native ArrayList<Circle> postRefineIncircle(long srcMatAddress, List<Circle> circles);

    public native Circle detectLogAt(long inputMatAddr, int x, int y, double minDiameter, double maxDiameter, double startDepth);

    public native void cancelDetect();

    public native void clean();
}
