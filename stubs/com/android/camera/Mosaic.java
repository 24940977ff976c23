package com.android.camera;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native panorama engine "Mosaic" (the engine and its library can't be had here).
 * It builds a plain mosaic from the frames it is given: each frame's shift against the last key
 * frame is found by phase correlation; a frame that moved far enough becomes the next key frame.
 * createMosaic() reads the key frames' pictures ("Pano/&lt;n&gt;.jpg") through
 * ee.almemex.jni.PanoImageProvider, as the native engine does, and pastes them at their shifts.
 * Transformations are 3x3 row-major matrices (elements 0-8) with a status in element 9:
 * 0 = frame taken as a key frame, 1 = frame aligned but not taken, -1 = no transformation.
 */
public class Mosaic {
    /** Mats whose native objects belong to the caller (or to another wrapper): never freed here. */
    private static final List<Mat> handedOut = new ArrayList<>();
    private static final String PROVIDER = "ee.almemex.jni.PanoImageProvider";

    private int width;
    private int height;
    private double minShift;
    private Mat lastKeyFrame;
    private double lastKeyX;
    private double lastKeyY;
    private final List<double[]> keyOffsets = new ArrayList<>();
    private Mat preview;
    private volatile int blendProgress;
    private volatile boolean cancelled;

    /** A wrapper of a native object owned elsewhere: it never frees it. */
    private static final class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }

    /**
     * width x height is the size of the frames that setSourceImage gets; a frame becomes a key frame
     * after moving a third of the frame. Returns the address of the live mosaic preview.
     */
    public long initialize(int width, int height, int bestShot, int maxImageSize) {
        clean();
        this.width = width;
        this.height = height;
        this.minShift = Math.max(1, Math.min(width, height) / 3.0);
        preview = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));
        synchronized (handedOut) {
            handedOut.add(preview);
        }
        return preview.nativeObj;
    }

    public double[] setSourceImage(long addr) {
        return align(addr, true);
    }

    public double[] getFrameTransformation(long addr) {
        return align(addr, false);
    }

    private double[] align(long addr, boolean mayAdd) {
        double[] result = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1, -1};
        Mat frame = toGrayFloat(new BorrowedMat(addr));
        if (frame == null) {
            return result;
        }
        if (lastKeyFrame == null) {
            if (!mayAdd) {
                return result;
            }
            addKeyFrame(frame, 0, 0);
            result[9] = 0;
            return result;
        }
        Point shift = Imgproc.phaseCorrelate(lastKeyFrame, frame);
        // The frame's content moved by shift, so the camera looked that much the other way.
        double x = lastKeyX - shift.x;
        double y = lastKeyY - shift.y;
        result[2] = x;
        result[5] = y;
        double moved = Math.hypot(x - lastKeyX, y - lastKeyY);
        if (mayAdd && moved >= minShift) {
            addKeyFrame(frame, x, y);
            result[9] = 0;
        } else {
            frame.release();
            result[9] = 1;
        }
        return result;
    }

    private Mat toGrayFloat(Mat src) {
        if (src.empty()) {
            return null;
        }
        Mat gray = new Mat();
        if (src.channels() == 1) {
            src.copyTo(gray);
        } else {
            Imgproc.cvtColor(src, gray, src.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGR2GRAY);
        }
        if (gray.cols() != width || gray.rows() != height) {
            Imgproc.resize(gray, gray, new Size(width, height));
        }
        Mat f = new Mat();
        gray.convertTo(f, CvType.CV_32F);
        gray.release();
        return f;
    }

    private void addKeyFrame(Mat frame, double x, double y) {
        if (lastKeyFrame != null) {
            lastKeyFrame.release();
        }
        lastKeyFrame = frame;
        lastKeyX = x;
        lastKeyY = y;
        keyOffsets.add(new double[] {x, y});
    }

    /**
     * Pastes the key frames' pictures at their offsets (scaled from frame size to picture size).
     * Returns the address of the new mosaic Mat, owned by the caller, or 0 when there is nothing
     * to blend or it was cancelled.
     */
    public long createMosaic() {
        cancelled = false;
        blendProgress = 0;
        int count = keyOffsets.size();
        if (count == 0) {
            return 0;
        }
        List<Mat> pictures = new ArrayList<>();
        double scale = 0;
        for (int i = 0; i < count; i++) {
            if (cancelled) {
                release(pictures);
                return 0;
            }
            long picAddr = provideImage(i);
            Mat picture = new Mat();
            new BorrowedMat(picAddr).copyTo(picture);
            releaseImage(i);
            if (picture.empty()) {
                release(pictures);
                return 0;
            }
            if (scale == 0) {
                scale = picture.cols() / (double) width;
            }
            pictures.add(picture);
            blendProgress = 50 * (i + 1) / count;
        }
        double minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (int i = 0; i < count; i++) {
            double[] o = keyOffsets.get(i);
            Mat p = pictures.get(i);
            minX = Math.min(minX, o[0] * scale);
            minY = Math.min(minY, o[1] * scale);
            maxX = Math.max(maxX, o[0] * scale + p.cols());
            maxY = Math.max(maxY, o[1] * scale + p.rows());
        }
        int outW = (int) Math.ceil(maxX - minX);
        int outH = (int) Math.ceil(maxY - minY);
        Mat mosaic = new Mat(outH, outW, pictures.get(0).type(), new Scalar(0, 0, 0));
        for (int i = 0; i < count; i++) {
            if (cancelled) {
                release(pictures);
                mosaic.release();
                return 0;
            }
            double[] o = keyOffsets.get(i);
            Mat p = pictures.get(i);
            int left = (int) Math.round(o[0] * scale - minX);
            int top = (int) Math.round(o[1] * scale - minY);
            int w = Math.min(p.cols(), outW - left);
            int h = Math.min(p.rows(), outH - top);
            p.submat(0, h, 0, w).copyTo(mosaic.submat(new Rect(left, top, w, h)));
            blendProgress = 50 + 50 * (i + 1) / count;
        }
        release(pictures);
        synchronized (handedOut) {
            handedOut.add(mosaic);
        }
        return mosaic.nativeObj;
    }

    private static void release(List<Mat> mats) {
        for (Mat m : mats) {
            m.release();
        }
    }

    // The engine reads the key frames' pictures through ee.almemex.jni.PanoImageProvider, which
    // the native library finds by name (FindClass/GetStaticMethodID); looked up by name here too.
    private static long provideImage(int index) {
        try {
            Method m = Class.forName(PROVIDER).getMethod("getImageAddr", int.class);
            return (Long) m.invoke(null, index);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void releaseImage(int index) {
        try {
            Method m = Class.forName(PROVIDER).getMethod("releaseImage", int.class);
            m.invoke(null, index);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getBlendProgress() {
        return blendProgress;
    }

    public void cancelBlending() {
        cancelled = true;
    }

    public void clean() {
        if (lastKeyFrame != null) {
            lastKeyFrame.release();
            lastKeyFrame = null;
        }
        keyOffsets.clear();
        lastKeyX = 0;
        lastKeyY = 0;
        blendProgress = 0;
    }
}
