package ee.almemex.util;

import android.content.Context;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Holds only static helpers. The static block runs once, when the class is first used, and loads
 * the native libraries before any OpenCV call.
 */
public class OpenCvUtils {

  static {
    new org.opencv.core.e_2(0.0, 0.0, 0.0);
    new org.opencv.core.e_2(255.0, 0.0, 0.0);
    new org.opencv.core.e_2(0.0, 255.0, 0.0);
    new org.opencv.core.e_2(255.0, 255.0, 0.0);
    // Native libraries required by OpenCV
    System.loadLibrary("c++_shared");
    // c++_shared is loaded first so that opencv_java3 can resolve its dependency on the shared C++
    // runtime.
    System.loadLibrary("opencv_java3");
  }

  public static void initOpenCv (Context context) {
    if (!org.opencv.android.c_2.a())
      AppLog.logDebugWithTag("ERROR", "Unable to load OpenCV");
    else
      AppLog.logDebugWithTag("SUCCESS", "OpenCV loaded");

    // The callback is invoked right away with status 0, so only the success branch runs here.
    new org.opencv.android.a(context.getApplicationContext()) {
      @Override
      public void b(int status) {
        switch (status) {
          case 0: {
            AppLog.logInfo("OpenCV loaded successfully");
            break;
          }
          default: {
            super.b(status);
          }
        }
      }
    }.b(0);
  }

  /**
   * Rotates the input image in place.
   *
   * @param input Non-rotated (input) frame.
   * @param rotation Rotation of the frame.
   */
  public static void rotateMat (Mat input, int rotation) {
    switch (rotation) {
      case 0: {
        // No rotation
        break;
      }
      case 90: {
        Core.j(input, input);
        Core.a(input, input, 1);
        break;
      }
      case 180: {
        Core.a(input, input, -1);
        break;
      }
      case 270: {
        Core.j(input, input);
        Core.a(input, input, 0);
        break;
      }
      default: {
        throw new IllegalStateException("Illegal rotation: " + rotation);
      }
    }
  }

  /**
   * Builds a new object on every call; the caller owns it.
   */
  public static org.opencv.core.c_2 toMatOfPoint (List<Point> contourPoints) {
    org.opencv.core.c_2 contourPointsMat = new org.opencv.core.c_2();
    contourPointsMat.x(contourPoints);
    return contourPointsMat;
  }

}
