/*
 * Loads the native OpenCV libraries once, when the class is first used, and offers small helpers
 * around OpenCV. initOpenCv runs the library's debug initialisation and logs the outcome;
 * rotateMat turns a frame by a right-angle multiple in place; toMatOfPoint packs a point list into
 * a MatOfPoint2f.
 */
package ee.almemex.util;

import android.content.Context;

import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

public class OpenCvUtils {

  static {
    new Scalar(0.0, 0.0, 0.0);
    new Scalar(255.0, 0.0, 0.0);
    new Scalar(0.0, 255.0, 0.0);
    new Scalar(255.0, 255.0, 0.0);
    // Native libraries required by OpenCV
    System.loadLibrary("c++_shared");
    System.loadLibrary("opencv_java3");
  }

  /**
   * Failure of initDebug is only logged and not returned. The anonymous callback is built and
   * called at once with status 0, so it logs the success message. Other statuses would go to the
   * BaseLoaderCallback handling.
   */
  public static void initOpenCv (Context context) {
    if (!OpenCVLoader.initDebug())
      AppLog.logDebugWithTag("ERROR", "Unable to load OpenCV");
    else
      AppLog.logDebugWithTag("SUCCESS", "OpenCV loaded");

    new BaseLoaderCallback(context.getApplicationContext()) {
      @Override
      public void onManagerConnected(int status) {
        switch (status) {
          case 0: {
            AppLog.logInfo("OpenCV loaded successfully");
            break;
          }
          default: {
            super.onManagerConnected(status);
          }
        }
      }
    }.onManagerConnected(0);
  }

  /**
   * Rotates the input image in place.
   *
   * @param input Non-rotated (input) frame.
   * @param rotation Rotation of the frame.
   */
  public static void rotateMat (Mat input, int rotation) {
    // Rotation is in degrees. 90 is transpose then flip about the vertical axis (code 1), which
    // turns the image clockwise. 270 is transpose then flip about the horizontal axis (code 0),
    // which turns it counter-clockwise. 180 flips both axes (-1). For 90 and 270 the width and
    // height swap.
    switch (rotation) {
      case 0: {
        // No rotation
        break;
      }
      case 90: {
        Core.transpose(input, input);
        Core.flip(input, input, 1);
        break;
      }
      case 180: {
        Core.flip(input, input, -1);
        break;
      }
      case 270: {
        Core.transpose(input, input);
        Core.flip(input, input, 0);
        break;
      }
      default: {
        throw new IllegalStateException("Illegal rotation: " + rotation);
      }
    }
  }

  public static MatOfPoint2f toMatOfPoint (List<Point> contourPoints) {
    MatOfPoint2f contourPointsMat = new MatOfPoint2f();
    contourPointsMat.fromList(contourPoints);
    return contourPointsMat;
  }

}
