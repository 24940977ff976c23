/*
 * Drives the measuring screen under Robolectric on synthetic pile photos from TestPictures,
 * checking that QR codes drawn on log ends set the scale, become log labels, and that a code read
 * by the camera scanner labels a tapped log. Each test calls open() first, which writes the photo,
 * starts MeasurePictureActivity from an after-capture intent built with settings(), and draws
 * frames until detection ends in either the next button or a dialog. Tests then step forward with
 * next(), read labels through readLabels(), and inspect the LogEditFragment tagged "diameter" or
 * what is stored once the screen returns its result. The account and feature flags set in the
 * @Before method hold for every test.
 */
package ee.almemex.measure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.TestAccounts;
import ee.almemex.ZxingQrScanActivity;
import ee.almemex.capture.GpuShadow;
import ee.almemex.inject.Injector;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Mark;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.settings.LogEditFragment;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.features.DefaultFeatureSource;

import me.dm7.barcodescanner.core.CameraPreview;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ee.almemex.NewProcess.idle;
import static org.robolectric.Shadows.shadowOf;

/** QR codes on the measuring screen: the reference scale, the labels read off the log ends, and a code scanned by camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodesTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private MeasurePictureActivity screen;

    @Before
    public void anAccountWithQrFeatures() {
        TestAccounts.signIn(context, "Oak Ltd");
        // Enables the two QR feature flags through the shared default feature source, so the
        // measuring screen sees them when open() starts it.
        DefaultFeatureSource.INSTANCE.setEnabledFeatures(Arrays.asList("qr_code", "qr_code_as_ref"));
    }

    /**
     * Blocks until done returns true, handing NewProcess.await idle(1000) as the step to run while
     * the condition is still false.
     */
    private static void await(BooleanSupplier done) {
        NewProcess.await(done, () -> idle(1000));
    }

    /** Opens the screen on a photo whose first qrCount logs carry codes of 4.2 cm as the reference. */
    private void open(int qrCount) throws Exception {
        // The photo goes to the path the screen treats as the active picture, so the intent built
        // below points at the file just written.
        String photo = PictureFiles.getActivePicturePath(context, null);
        // With qrCount 6 the codes log-1 to log-6 sit on the five logs of the top row and the
        // first log of the second row; the other nine of the 15 logs stay bare.
        TestPictures.write(new File(photo), qrCount);
        Intent intent = MeasuringScreen.afterCapture(context, settings(), photo, true);
        screen = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
        // The wait ends on a lock plus either the next button or a dialog, so a warning such as
        // the too-few-codes one also ends it.
        MeasuringScreen.drawUntil(screen, 1000, () -> screen.isLocked() && detectionDone());
    }

    /** Logs measured against QR codes of 4.2 cm, as the settings leave it. */
    private static Measurement settings() {
        Measurement m = new Measurement();
        // setQrSizeReal is in metres: 0.042 is the 4.2 cm code side.
        m.setType(1);
        m.setRefType(2);
        m.setQrSizeReal(0.042);
        m.setFormula(0);
        m.setTimberTypeId(1);
        m.setPictureName("pile_1");
        m.setExtension("jpg");
        m.setGroupId(0);
        Pile pile = new Pile();
        pile.setLogLength(3.0);
        // One pile of 3 m logs, set on the public piles field directly.
        m.piles = new Pile[]{pile};
        return m;
    }

    private boolean detectionDone() {
        return screen.findViewById(R.id.rl_next_button).isShown() || ShadowDialog.getLatestDialog() != null;
    }

    private void next() {
        // idle(0) runs whatever the click queued on the main looper before the caller looks at the
        // screen.
        screen.findViewById(R.id.rl_next_button).performClick();
        idle(0);
    }

    private LogEditFragment logs() {
        return (LogEditFragment) screen.getSupportFragmentManager().findFragmentByTag("diameter");
    }

    /** From the log editing step, reads the codes on the logs and waits until they are shown. */
    private void readLabels() throws InterruptedException {
        next();
        // The detect-QR button must be visible at this step; clicking it starts reading the codes
        // on the logs.
        assertTrue(screen.findViewById(R.id.btn_detect_qr).isShown());
        screen.findViewById(R.id.btn_detect_qr).performClick();
        // Only the first detection is polled; its label turning non-null is taken as the reading
        // being complete.
        await(() -> logs().getDetections().get(0).getLabel() != null);
    }

    @Test
    public void theQrCodesOnTheLogsAreTheReference() throws Exception {
        open(6);
        // Codes 42 px wide for 4.2 cm: 10 px a centimetre
        assertEquals(10.0, screen.getZoomLevel(), 0.5);
        // Two more steps finish measuring, after which the screen's result intent carries the
        // measurement with its id.
        next();
        next();
        Measurement m = (Measurement) shadowOf(screen).getResultIntent().getSerializableExtra("measurement");
        // The stored QR size in pixels must be within 3 px of the 42 px side TestPictures draws.
        assertEquals(TestPictures.QR_SIDE, Injector.component().measurementStore().get(m.getMeasurementId()).getQrSizePx(), 3.0);
    }

    @Test
    public void tooFewQrCodesSendTheUserToTheSettings() throws Exception {
        // Four codes only: detection stops at a warning dialog rather than the next button.
        open(4);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        // The warning text is formatted with 5, one more than the four codes in this photo.
        assertEquals(context.getString(R.string.warning_not_enough_qr_codes_main, 5), message.getText().toString());
        // Confirming the warning opens SuperSettingsActivity for a result with request code 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SuperSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(0, settings.requestCode);
        // A reference line chosen there instead: the screen goes to the reference step
        Measurement manual = settings();
        manual.setRefType(0);
        manual.setReferenceSize(1.0);
        // The measurement comes back under request code 0 with RESULT_OK, as the settings screen
        // would return it.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("measurement", manual));
        idle(0);
        assertTrue(screen.findViewById(R.id.reference_view_2).isShown());
    }

    @Test
    public void theCodesOnTheLogEndsBecomeTheirLabels() throws Exception {
        open(6);
        readLabels();
        List<Mark> marks = logs().getDetections();
        List<Point> centres = TestPictures.logCentres();
        // Each mark is matched to the first log centre within 5 px of it: a mark on centre 2 at
        // (450, 180) must read log-3, while one on centre 7 at (450, 290) must have no label,
        // since only indices below 6 carry codes. A mark farther than 5 px from every centre runs
        // i past the list and fails with IndexOutOfBoundsException.
        for (Mark mark : marks) {
            int i = 0;
            while (Math.hypot(mark.getPosition().x - centres.get(i).x, mark.getPosition().y - centres.get(i).y) > 5) {
                i++;
            }
            assertEquals(i < 6 ? "log-" + (i + 1) : null, mark.getLabel());
        }
        // After two more steps the stored detections are counted: exactly the six coded logs keep
        // a QR code.
        next();
        next();
        List<LogDetection> stored = Injector.component().logDetections().getDetections(
                (Measurement) shadowOf(screen).getResultIntent().getSerializableExtra("measurement"));
        int labelled = 0;
        for (LogDetection log : stored) {
            labelled += log.getQrCode() != null ? 1 : 0;
        }
        assertEquals(6, labelled);
    }

    @Test
    public void aScannedCodeLabelsTheSelectedLog() throws Exception {
        open(6);
        readLabels();
        // A tap on an unlabelled log, then its scan button
        Point log = TestPictures.logCentres().get(10);
        // The photo point is mapped through the screen's transform into view coordinates, which
        // the touch events need.
        PointF p = screen.getTransform().mapPointF(new PointF((float) log.x, (float) log.y));
        View image = screen.findViewById(R.id.cstm_image);
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; idle(500) then lets the mark
        // editor come up.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(500);
        assertTrue(screen.findViewById(R.id.zmarkeditor_notecontainer).isShown());
        // Finishing the note editor starts ZxingQrScanActivity for a result with request code 1.
        screen.findViewById(R.id.ZMarkEditorFinish).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ZxingQrScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.requestCode);

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Mounted sideways as in phones: the scanner turns each portrait frame a quarter
        info.orientation = 90;
        // The camera info is registered with ShadowCamera before the scanner activity is built, so
        // camera 0 exists when it opens.
        ShadowCamera.addCameraInfo(0, info);
        ZxingQrScanActivity scanner = Robolectric.buildActivity(ZxingQrScanActivity.class, scan.intent).setup().get();
        View scannerView = ((ViewGroup) scanner.findViewById(R.id.scanner_container)).getChildAt(0);
        // The scanner view fills its private mPreview field later, so the test waits for it before
        // reading it.
        await(() -> ReflectionHelpers.getField(scannerView, "mPreview") != null);
        // The preview surface comes up as on a device (Robolectric's holder has no Surface), then the camera shows the code
        CameraPreview preview = ReflectionHelpers.getField(scannerView, "mPreview");
        preview.surfaceCreated(preview.getHolder());
        preview.showCameraPreview();
        // The Camera is reached through the scanner view's camera wrapper fields; its preview size
        // gives the frame dimensions.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scannerView, "mCameraWrapper"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Delivering the NV21 frame through the preview callback makes the scanner decode log-11
        // into code_input.
        shadowOf(camera).invokePreviewCallback(frame("log-11", size.width, size.height));
        idle(0);
        EditText code = scanner.findViewById(R.id.code_input);
        assertEquals("log-11", code.getText().toString());
        scanner.findViewById(R.id.submit_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent is handed to the measuring screen under request code 1, as
        // the system would deliver it.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        screen.findViewById(R.id.default_note_save).performClick();
        // After the note is saved, the mark within 5 px of centre 10 is looked up; it must carry
        // log-11 and no height.
        Mark labelled = null;
        for (Mark mark : logs().getDetections()) {
            if (Math.hypot(mark.getPosition().x - log.x, mark.getPosition().y - log.y) < 5) {
                labelled = mark;
            }
        }
        assertEquals("log-11", labelled.getLabel());
        assertNull(labelled.getHeight());
    }

    /** A camera preview frame (NV21) of a QR code on white paper, held in the middle of the viewfinder. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution:
        // width * height * 3 / 2 bytes, e.g. a 640 x 480 preview gives 307200 + 153600 = 460800.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        // Luma 255 is white and chroma 128 is neutral, so the frame starts as plain white paper.
        Arrays.fill(data, width * height, data.length, (byte) 128);
        // The code is two fifths of the shorter side, 192 px for a 480-pixel-high frame;
        // QRCodeWriter scales its modules up to that size, quiet zone included.
        int side = Math.min(width, height) * 2 / 5;
        BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The matrix is centred, and only luma bytes are set to 0 for dark modules; the chroma
        // stays neutral.
        int left = (width - bits.getWidth()) / 2;
        int top = (height - bits.getHeight()) / 2;
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) {
                if (bits.get(x, y)) {
                    data[(top + y) * width + left + x] = 0;
                }
            }
        }
        return data;
    }
}
