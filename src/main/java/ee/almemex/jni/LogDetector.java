/*
 * Runs log detection on one image on a background thread and keeps the results for polling. One
 * instance per handle is held statically. Callers set the image, call startDetection, poll
 * getProgress and isFinished, then read the circles, narrow circles and QR height result.
 * runDetection runs under lock and steps through the DetectionState stages: native detection only
 * when no circles are cached, then narrow refinement and QR detection when enabled and not yet
 * computed. As a result, enabling those flags after a finish reruns just the missing stages.
 * cancel moves the state to CANCELLING, which keeps a run from storing results.
 */
package ee.almemex.jni;

import ee.almemex.models.Circle;
import ee.almemex.models.DetectionParams;
import ee.almemex.models.Mark;
import ee.almemex.models.ValueCount;
import ee.almemex.util.AnalyticsEvents;
import ee.almemex.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * This class detects logs on an image.
 */
public class LogDetector {
    /**
     * Shared instance; getInstance replaces it when another handle is requested, and reset clears
     * it.
     */
    private static LogDetector instance;
    /**
     * Only ever compared for equality in getInstance to decide whether the cached instance belongs
     * to the caller.
     */
    private long handle;
    private Mat image;
    /**
     * Cached full-detection result; null tells runDetection to run native detection again.
     */
    private ArrayList<Circle> circles;
    /**
     * Result of narrow refinement, null until that stage has succeeded.
     */
    private ArrayList<Circle> narrowCircles;
    private JniLogDetection nativeDetector;
    private QrDetectionRunner qrDetector = new QrDetectionRunner();
    private DetectionState state = DetectionState.NOT_STARTED;
    /**
     * Last value returned by the native setImageBuffer call.
     */
    private boolean imageBufferSet;
    /**
     * Held for the whole of runDetection and by stopAndReset around reset, so the image and native
     * state are not cleared mid-run.
     */
    private final Object lock = new Object();
    private boolean qrEnabled = false; // enable QR detection
    private boolean narrowEnabled = false;
    /**
     * Mean QR height with its count; null means the QR stage has not stored a result, which
     * isFinished treats as still waiting when QR is enabled.
     */
    private ValueCount qrResult = null;

    private LogDetector(long handle) {
        imageBufferSet = false;
        this.handle = handle;
        nativeDetector = new JniLogDetection();
    }

    /**
     * Callers hold lock; clearing instance makes the next getInstance build a fresh detector, and
     * clean releases the native buffers.
     */
    private void reset() {
        image = null;
        circles = null;
        instance = null;
        nativeDetector.clean();
        System.gc();
    }

    private void runDetection() {
        synchronized (lock) {
            if (image == null) {
                return;
            }
            state = DetectionState.DETECTING_LOGS;

            // Reusing cached circles skips native detection, for example after
            // setNarrowEnabled(true) on a finished run; detectError then stays 0.
            ArrayList<Circle> circles = this.circles;
            int detectError = 0;
            if (circles == null) {
                circles = new ArrayList<>();
                Mat image = this.image;
                AnalyticsEvents.INSTANCE.trackDetectionStarted();
                detectError = nativeDetector.detectLogs(0, image.getNativeObjAddr(), circles);
                AnalyticsEvents.INSTANCE.trackDetectionFinished();
            }

            boolean success = detectError == 0;
            // cancel can set CANCELLING from another thread while detectLogs runs; later stages
            // are then skipped.
            boolean active = state != DetectionState.CANCELLING && state != DetectionState.NOT_STARTED;
            ArrayList<Circle> bestCircles = narrowCircles;
            if (active && success && narrowEnabled && bestCircles == null) {
                state = DetectionState.DETECTING_NARROW_LOGS;
                bestCircles = refineNarrowCircles(circles);
            }

            ValueCount qrScore = qrResult;
            if (active && success && qrEnabled && qrScore == null) {
                state = DetectionState.DETECTING_QRS;
                qrScore = detectQrs(circles);
            }

            // State is checked again because a cancel may have arrived during refinement or QR
            // detection; in that case nothing is stored and state stays CANCELLING.
            boolean notAborted = state != DetectionState.CANCELLING && state != DetectionState.NOT_STARTED;
            if (notAborted) {
                success = detectError == 0;
                boolean outOfMemory = detectError == -2;
                if (success) {
                    // Results are stored together and only on success, so a failed run leaves
                    // earlier cached values untouched.
                    this.circles = circles;
                    narrowCircles = bestCircles;
                    qrResult = qrScore;
                    state = DetectionState.FINISHED;
                } else if (outOfMemory) {
                    state = DetectionState.FAILED_NO_MEMORY;
                } else {
                    state = DetectionState.FAILED_GENERIC;
                }
            }
        }
    }

    private ArrayList<Circle> refineNarrowCircles(List<Circle> initialCircles) {
        AnalyticsEvents.INSTANCE.trackNarrowDetectionStarted();

        Mat image = this.image;
        ArrayList<Circle> result = nativeDetector.postRefineIncircle(image.getNativeObjAddr(), initialCircles);

        AnalyticsEvents.INSTANCE.trackNarrowDetectionFinished();
        return result;
    }

    /**
     * Copies each circle's x, y and r into a new Mark, lets the QR runner label the marks it
     * decodes, and averages their heights. For example, two labelled marks with heights 10 and 14
     * give ValueCount(12.0, 2); no labelled marks give (null, 0).
     */
    private ValueCount detectQrs(List<Circle> circles) {
        if (circles == null) {
            return new ValueCount(null, 0);
        }

        Mat image = this.image;

        List<Mark> detections = new ArrayList<>();
        for (Circle c : circles) {
            Mark m = new Mark();
            m.setX(c.x);
            m.setY(c.y);
            m.setDiameter(c.r);
            detections.add(m);
        }

        AnalyticsEvents.INSTANCE.trackQrDetectionStarted();
        qrDetector.detect(image, detections);
        AnalyticsEvents.INSTANCE.trackQrDetectionFinished();

        double sumHeight = 0;
        int count = 0;
        for (Mark m : detections) {
            if (m.getLabel() != null) {
                sumHeight += m.getHeight();
                count++;
            }
        }

        // Checked first so a CANCELLING set during QR detection is not overwritten.
        if (state == DetectionState.DETECTING_QRS) {
            state = DetectionState.FINISHED;
        }
        if (count > 0) {
            double expectedHeight = sumHeight / count;
            return new ValueCount(expectedHeight, count);
        } else {
            return new ValueCount(null, 0);
        }
    }

    /**
     * With the same handle, returns the existing instance with its cached results; a different
     * handle stops and resets the old one before creating a new one.
     */
    public static LogDetector getInstance(long handle) {
        if (instance != null && instance.handle != handle) {
            instance.stopAndReset();
            instance = null;
        }
        if (instance == null) {
            instance = new LogDetector(handle);
        }
        return instance;
    }

    /**
     * Does not take lock, so it can signal the native code while runDetection is holding it.
     */
    public void cancel() {
        nativeDetector.cancelDetect();
        state = DetectionState.CANCELLING;
    }

    /**
     * Cancels before taking lock, so reset waits only until the running detection notices the
     * cancel and returns.
     */
    public void stopAndReset() {
        cancel();
        synchronized (lock) {
            reset();
        }
    }

    /**
     * Runs single-point detection on the given image, independent of the stored one, and is
     * refused only during the main detection stage; the zoom value is passed as the start depth.
     */
    public Circle detectLogAt(Mat image, int x, int y, DetectionParams params) {
        if (state == DetectionState.DETECTING_LOGS) {
            throw new IllegalStateException("Already detecting");
        }
        long addr = image.getNativeObjAddr();
        return nativeDetector.detectLogAt(addr, x, y, params.getMinDiameter(), params.getMaxDiameter(), params.getZoomValue());
    }

    public ArrayList<Circle> getCircles() {
        return circles;
    }

    /**
     * When narrow mode is on, this is null until refinement has run.
     */
    public ArrayList<Circle> getResultCircles() {
        return narrowEnabled ? narrowCircles : circles;
    }

    public Mat getImage() {
        return image;
    }

    /**
     * Always uses the native call that also sets suspension, with narrowOnly passed as the suspend
     * flag.
     */
    public int getProgress(boolean narrowOnly) {
        return computeProgress(true, narrowOnly);
    }

    public ValueCount getQrResult() {
        return qrResult;
    }

    /**
     * True both while a stage runs and once a terminal state is reached, failures included.
     */
    public boolean isBusy() {
        boolean isRunning = isDetecting();
        return isRunning || isFinished();
    }

    public boolean isDetecting() {
        boolean isRunning = state == DetectionState.DETECTING_LOGS
                || state == DetectionState.DETECTING_NARROW_LOGS
                || state == DetectionState.DETECTING_QRS
                || state == DetectionState.CANCELLING;
        return isRunning;
    }

    /**
     * With QR enabled it also requires a stored QR result; otherwise any of the three terminal
     * states counts.
     */
    public boolean isFinished() {
        boolean isQrEnabledAndWait = qrEnabled && qrResult == null;
        return (!isQrEnabledAndWait) && (
                state == DetectionState.FINISHED
                        || state == DetectionState.FAILED_GENERIC
                        || state == DetectionState.FAILED_NO_MEMORY);
    }

    public boolean isImageBufferSet() {
        return imageBufferSet;
    }

    public boolean hasImage() {
        return image != null;
    }

    public void setImage(Mat image) {
        this.image = image;
    }

    public boolean setImageBuffer(Size size) {
        // Always configures native buffer 0, the same index runDetection passes to detectLogs; the
        // width and height are truncated to int.
        imageBufferSet = nativeDetector.setImageBuffer(0, (int) size.width, (int) size.height);
        return imageBufferSet;
    }

    public void setQrEnabled(boolean value) {
        qrEnabled = value;

        boolean isFinished = (state == DetectionState.FINISHED && circles != null);
        boolean isAlreadyDetected = qrResult != null;

        // Restarting reuses the cached circles in runDetection, so only the QR stage runs.
        if (value && isFinished && !isAlreadyDetected) {
            startDetection();
        }
    }

    public void setInitialSuspended(boolean initialSuspended) {
        nativeDetector.setInitialSuspended(initialSuspended);
    }

    /**
     * enable additionnal narrow detection for checking logs
     */
    public void setNarrowEnabled(boolean value) {
        narrowEnabled = value;

        // Unlike setQrEnabled, only cached circles are required here, not the FINISHED state.
        boolean isFinished = (circles != null);
        boolean isAlreadyDetected = narrowCircles != null;

        if (value && isFinished && !isAlreadyDetected) {
            startDetection();
        }
    }

    public void startDetection() {
        // State is set before the thread starts so isDetecting and getProgress report activity
        // immediately; each call starts a new thread, and lock runs them one after another.
        state = DetectionState.DETECTING_LOGS;
        new Thread("TmbtrLogDetection") {
            @Override
            public void run() {
                runDetection();
            }
        }.start();
    }

    /**
     * Maps the state to 0 to 100. While detecting, native progress is scaled to 90% when a QR
     * result is still pending, leaving 90 to 100 for the QR stage. For example, native progress 50
     * gives roundHalfUp(45.0) = 45, and runner progress 40 during QR gives roundHalfUp(94.0) = 94.
     * checkFinished selects the native call that also sets suspension.
     */
    private int computeProgress(boolean checkFinished, boolean suspend) {
        int result;
        switch (state) {
            case NOT_STARTED:
            case CANCELLING:
                return 0;
            case FINISHED:
            case FAILED_GENERIC:
            case FAILED_NO_MEMORY:
                return 100;
            case DETECTING_LOGS:
            case DETECTING_NARROW_LOGS:
                boolean waitingQr = qrEnabled && qrResult == null;
                double scale = waitingQr ? 0.90 : 1.0;
                if (checkFinished) {
                    result = nativeDetector.getProgressAndSetSuspended(narrowEnabled, suspend);
                } else {
                    result = nativeDetector.getDetectProgress(narrowEnabled);
                }
                result = GeometryUtils.roundHalfUp(result * scale);
                return result;
            case DETECTING_QRS:
                return GeometryUtils.roundHalfUp(90 + qrDetector.getProgress() * 0.1);

            default:
                throw new IllegalStateException("Invalid state: " + state.toString());
        }
    }

    /**
     * CANCELLING, set by cancel, stays in place after runDetection returns until a new start or
     * reset.
     */
    private enum DetectionState {
        NOT_STARTED,
        DETECTING_LOGS,
        DETECTING_NARROW_LOGS,
        DETECTING_QRS,
        CANCELLING,
        FAILED_NO_MEMORY,
        FAILED_GENERIC,
        FINISHED
    }
}
