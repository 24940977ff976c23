/*
 * Drives a Mosaic panorama builder through StitchState. initialize sets up the mosaic and the
 * frame directory, updateSourceImage feeds frames and can move the state to CAPTURING, and
 * getFrameTransformation reports transforms only while capturing. startStitching builds the mosaic
 * on a background thread, ending in FINISHED with mosaicMat or in FAILED. stateLock guards state
 * changes seen across threads, and stitchLock is held for the whole stitch, so reset waits for it
 * after asking blending to cancel.
 */
package ee.almemex.jni;

import android.content.Context;

import com.android.camera.Mosaic;

import ee.almemex.util.AppLog;
import ee.almemex.util.StoragePaths;

import org.opencv.core.Mat;

/**
 * A wrapper around Mosaic class that runs stitching on a background thread.
 */
public class PanoramaStitcher {
    private static PanoramaStitcher instance;

    private Mosaic mosaic;
    /**
     * Value returned by Mosaic.initialize, exposed unchanged through getMosaicAddr.
     */
    private long mosaicAddr;
    /**
     * Wraps the native address returned by createMosaic; reset releases it.
     */
    private Mat mosaicMat;
    private StitchState state = StitchState.NOT_STARTED;

    private final Object stateLock = new Object();
    private final Object stitchLock = new Object();

    private PanoramaStitcher() {
        mosaic = new Mosaic();
    }

    public static PanoramaStitcher getInstance() {
        if (instance == null) {
            instance = new PanoramaStitcher();
        }
        return instance;
    }

    public double[] updateSourceImage(long addr) {
        // A frame arriving in any other state resets the stitcher to NOT_STARTED, so that frame
        // cannot move the state to CAPTURING.
        if (state != StitchState.INITIALIZED && state != StitchState.CAPTURING) {
            reset();
        }
        double[] data = mosaic.setSourceImage(addr);
        // Only a zero in element 9 of the result while INITIALIZED moves the state to CAPTURING.
        if (data[9] == 0.0 && state == StitchState.INITIALIZED) {
            state = StitchState.CAPTURING;
        }
        return data;
    }

    public void cancelBlending() {
        mosaic.cancelBlending();
    }

    public void reset() {
        // Cancelling blending first lets the stitching thread finish createMosaic and release
        // stitchLock sooner.
        if (state == StitchState.STITCHING) {
            cancelBlending();
        }

        // Takes stitchLock then stateLock, the same order the stitching thread uses, so the two
        // cannot deadlock.
        synchronized (stitchLock) {
            synchronized (stateLock) {
                mosaic.clean();
                if (mosaicMat != null) {
                    mosaicMat.release();
                    mosaicMat = null;
                }
                state = StitchState.NOT_STARTED;
            }
        }
        System.gc();
    }

    /**
     * @return -1 if no active stitching, 0-100 percents otherwise
     */
    public int getBlendProgress() {
        // The first read is unlocked; STITCHING is rechecked under stateLock because the stitching
        // thread may have finished meanwhile.
        switch (state) {
            case FINISHED:
                return 100;
            case STITCHING:
                // the state may have changed on the stitching thread
                synchronized (stateLock) {
                    if (state == StitchState.STITCHING) {
                        return mosaic.getBlendProgress();
                    } else if (state == StitchState.FINISHED) {
                        return 100;
                    } else {
                        return -1;
                    }
                }
            case NOT_STARTED:
            case INITIALIZED:
            case CAPTURING:
            case FAILED:
                return -1;
        }
        // Reached only if a StitchState constant is not handled above.
        throw new IllegalStateException("Invalid state: " + state.toString());
    }

    public long getMosaicAddr() {
        return mosaicAddr;
    }

    public double[] getFrameTransformation(long addr) {
        synchronized (stateLock) {
            if (state != StitchState.CAPTURING) {
                // Outside CAPTURING, returns nine zeros followed by -1 without calling Mosaic.
                return new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0, -1};
            }
            return mosaic.getFrameTransformation(addr);
        }
    }

    public StitchState getState() {
        return state;
    }

    public Mat getMosaicMat() {
        return mosaicMat;
    }

    public void initialize(Context context, int width, int height, int bestShot, int maxImageSize) {
        AppLog.logDebug("JniPanoWrapper initialize");
        // Any earlier session, including a finished mosaic, is cleared before the new one is set
        // up.
        if (state != StitchState.NOT_STARTED) {
            reset();
        }

        mosaicAddr = mosaic.initialize(width, height, bestShot, maxImageSize);

        System.gc();

        // Frames read through PanoImageProvider come from this panorama directory.
        PanoImageProvider.setBasePath(StoragePaths.getPanoDir(context));

        state = PanoramaStitcher.StitchState.INITIALIZED;
    }

    public boolean isDone() {
        return state == StitchState.FINISHED || state == StitchState.FAILED;
    }

    public void startStitching() {
        new Thread("TmbtrPanoStitching") {
            @Override
            public void run() {
                synchronized (stitchLock) {
                    synchronized (stateLock) {
                        // If reset ran before this thread got the locks, the state is no longer
                        // CAPTURING and nothing is stitched.
                        if (state != StitchState.CAPTURING) {
                            return;
                        }
                        state = StitchState.STITCHING;
                    }
                    // Runs outside stateLock so getBlendProgress and getFrameTransformation are
                    // not blocked for the whole stitch.
                    long addr = mosaic.createMosaic();
                    synchronized (stateLock) {
                        // A zero address means Mosaic produced no result.
                        if (addr == 0) {
                            state = StitchState.FAILED;
                            mosaicMat = null;
                        } else {
                            state = StitchState.FINISHED;
                            mosaicMat = new Mat(addr);
                        }
                    }
                }
            }
        }.start();
    }

    public enum StitchState {
        NOT_STARTED,
        INITIALIZED,
        CAPTURING,
        STITCHING,
        FAILED,
        FINISHED;
    }
}
