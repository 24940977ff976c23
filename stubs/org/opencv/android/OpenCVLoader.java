package org.opencv.android;

import android.util.Log;

/**
 * Stand-in for OpenCV's Android OpenCVLoader: initDebug loads the OpenCV Java native library
 * (here the one from org.openpnp:opencv, which the build copies as libopencv_java3.so).
 */
public class OpenCVLoader {
    private static final String TAG = "OpenCVLoader";

    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java3");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Cannot load the OpenCV library", e);
            return false;
        }
    }
}
