/*
 * Runs the native log detector on synthetic pile pictures, in the two ways the measuring screen
 * uses it. A whole-image pass finds every log end and, when QR is enabled, measures the codes'
 * side length. A single search around a pressed point returns the one log there. Each test loads
 * OpenCV and starts Bugsnag first, builds its picture through TestPictures, and calls stopAndReset
 * at the end.
 */
package ee.almemex.measure;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.NewProcess;
import ee.almemex.jni.LogDetector;
import ee.almemex.models.Circle;
import ee.almemex.models.DetectionParams;
import ee.almemex.models.ValueCount;

import ee.almemex.util.OpenCvUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The log detector as the measuring screen drives it: a whole-picture pass that finds the log ends
 * and, for a QR reference, the size of the codes on them; and one log found at a long press.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class LogDetectionTest {
    @Rule
    public final NewProcess process = new NewProcess();


    @Before
    public void loadOpenCv() {
        OpenCvUtils.initOpenCv(RuntimeEnvironment.getApplication());
        // Bugsnag is started with the key "test" before any detector is used.
        com.bugsnag.android.Bugsnag.start(RuntimeEnvironment.getApplication(), new com.bugsnag.android.Configuration("test"));
    }

    private Mat picture(int qrCount) throws Exception {
        // The file name includes the code count, so pictures with different numbers of codes do
        // not share a file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pile" + qrCount + ".jpg");
        TestPictures.write(file, qrCount);
        return Imgcodecs.imread(file.getAbsolutePath(), Imgcodecs.IMREAD_COLOR);
    }

    private LogDetector detect(Mat image, boolean qr) throws InterruptedException {
        LogDetector detector = LogDetector.getInstance(System.nanoTime());
        // A buffer sized for the image has to be set up successfully before the image is handed
        // over.
        assertTrue(detector.setImageBuffer(new Size(image.cols(), image.rows())));
        detector.setImage(image);
        detector.setQrEnabled(qr);
        detector.startDetection();
        // Detection runs asynchronously, so the test waits until isFinished returns true.
        NewProcess.await(detector::isFinished, () -> { });
        return detector;
    }

    @Test
    public void findsEveryLogEndAndTheQrScale() throws Exception {
        LogDetector detector = detect(picture(6), true);

        List<Circle> circles = detector.getCircles();
        List<Point> centres = TestPictures.logCentres();
        // Matching counts plus the loop below mean each expected centre has a detected circle and
        // no extra circles remain.
        assertEquals(centres.size(), circles.size());
        for (Point centre : centres) {
            boolean found = false;
            for (Circle c : circles) {
                // A circle counts as found when its centre lies within 4 px of the expected centre
                // and its radius is within 4 px of TestPictures.RADIUS.
                if (Math.hypot(c.x - centre.x, c.y - centre.y) < 4 && Math.abs(c.r - TestPictures.RADIUS) < 4) {
                    found = true;
                }
            }
            assertTrue("no log at " + centre, found);
        }

        ValueCount qr = detector.getQrResult();
        // All 6 codes drawn in the picture are counted, and their mean side lies within 3 px of
        // QR_SIDE.
        assertEquals(6, qr.count);
        assertEquals(TestPictures.QR_SIDE, qr.value, 3.0);
        detector.stopAndReset();
    }

    @Test
    public void findsOneLogAtAPressedPoint() throws Exception {
        Mat image = picture(0);
        LogDetector detector = LogDetector.getInstance(System.nanoTime());
        // Only the buffer is set here, because detectLogAt takes the image as an argument instead
        // of reading a stored one.
        detector.setImageBuffer(new Size(image.cols(), image.rows()));
        Point centre = TestPictures.logCentres().get(7);

        // The press falls 10 px right of and 8 px above the centre of log index 7, so the search
        // has to find the centre rather than return the pressed point.
        Circle circle = detector.detectLogAt(image, (int) centre.x + 10, (int) centre.y - 8,
                new DetectionParams(80, 100, 90));

        assertNotNull(circle);
        assertEquals(centre.x, circle.x, 4);
        assertEquals(centre.y, circle.y, 4);
        assertEquals(TestPictures.RADIUS, circle.r, 4);
        detector.stopAndReset();
    }
}
