/*
 * Loads numbered JPEG frames from a base directory into one static OpenCV Mat and hands out its
 * native address. Only one image is held at a time: getImageAddr refuses while a Mat is loaded,
 * and releaseImage frees it.
 */
package ee.almemex.jni;

import ee.almemex.util.AppLog;
import ee.almemex.util.StoragePaths;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Provides jpeg by int index
 */
public class PanoImageProvider {
    // not synchronized, use from a single thread only
    private static Mat mat;
    /**
     * Set by PanoramaStitcher.initialize to the panorama directory.
     */
    private static String basePath;

    public static void setBasePath(String basePath) {
        PanoImageProvider.basePath = basePath;
    }

    public static long getImageAddr(int index) {
        if (mat != null) {
            throw new IllegalStateException("Previous mat still loaded");
        }
        String filepath = StoragePaths.buildNumberedJpgPath(basePath, index);
        // imread yields an empty Mat when the file cannot be read; the log line reports this, and
        // the address is returned anyway.
        mat = Imgcodecs.imread(filepath, Imgcodecs.IMREAD_COLOR);
        AppLog.logDebug("jni: provide: " + index + ";  file loaded: " + !mat.empty());
        return mat.getNativeObjAddr();
    }

    public static void releaseImage(int index) {
        mat.release();
        mat = null;
    }
}
