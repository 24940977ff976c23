/*
 * Runs native QR detection on the marks that have no label yet and writes each decoded code and
 * size back into its mark. Unlabelled marks become candidate circles, and a parallel list records
 * each candidate's position in marks. The native result is read by candidate position, where null
 * means nothing was found. running is true only while detect executes.
 */
package ee.almemex.jni;

import ee.almemex.models.Circle;
import ee.almemex.models.Mark;
import ee.almemex.models.QrDetection;
import ee.almemex.util.DetectionConverter;
import ee.almemex.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

/**
 * This class compute progress of mark detection task
 * and will detect QR codes size and content by the given marks
 */
public class QrDetectionRunner {
    private JniQrDetector jniDetector;
    private boolean running = false;

    public QrDetectionRunner() {
        jniDetector = new JniQrDetector();
    }

    public void detect(Mat image, List<Mark> marks) {
        running = true;
        List<Circle> candidates = new ArrayList<>(marks.size());
        // For example, if only mark 0 is labelled among three, the candidates come from marks 1
        // and 2, and this list holds [1, 2].
        List<Integer> markIndices = new ArrayList<>(marks.size());
        for (int i = 0; i < marks.size(); i++) {
            Mark m = marks.get(i);
            if (m.getLabel() == null) {
                candidates.add(DetectionConverter.detectionToCircle(m));
                markIndices.add(i);
            }
        }

        List<QrDetection> result = jniDetector.detect(image.getNativeObjAddr(), candidates);

        int count = 0;
        for (int i = 0; i < candidates.size(); i++) {
            // The result is read at each candidate index, so it must have at least one entry per
            // candidate.
            QrDetection qr = result.get(i);
            if (qr != null) {
                int markIndex = markIndices.get(i);
                Mark m = marks.get(markIndex);
                m.setLabel(qr.getCode());
                m.setHeight(qr.getSize());
                count++;
            }
        }
        running = false;
        AppLog.logDebug("qr count: " + count);
    }

    /**
     * LogDetector multiplies this by 0.1 and adds it to 90 for its overall progress.
     */
    public double getProgress() {
        return jniDetector.getProgress();
    }

    public boolean isRunning() {
        return running;
    }
}
