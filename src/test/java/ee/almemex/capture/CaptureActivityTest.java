/*
 * Drives the capture screen under Robolectric and checks what it sends on. The @Before setup gives
 * each test a signed-in account, plenty of registered storage and a back camera whose shutter
 * returns a fixed 640 x 480 JPEG. Each test then calls open(), presses capture and accepts the
 * location dialog with confirmLocation(). It then takes the measuring screen's intent from the
 * activity's started-for-result queue with measuringScreen() and reads the Measurement extra with
 * measuredOn(). The tests share the controller and activity fields set by open(), plus static
 * shadow state (PictureCamera.picture, the registered camera info and the StatFs figures), which a
 * test can change before or after open() to steer the screen.
 */
package ee.almemex.capture;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.CaptureActivity;
import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.TestAccounts;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.Measurement;
import ee.almemex.ui.camera.CameraSurfaceView;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.StorageKt;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureOverrides;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The capture screen as the main menu starts it (request 3), up to the measuring screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PictureCamera.class, GpuShadow.class})
public class CaptureActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    // The Robolectric application; the same object is used for preferences, storage paths and the
    // activity intent, so values written here are what the activity reads.
    private final Context context = RuntimeEnvironment.getApplication();
    // Kept beside the activity so a test can drive the lifecycle later, as the panorama test does
    // with pause() and resume().
    private ActivityController<CaptureActivity> controller;
    private CaptureActivity activity;

    @Before
    public void registeredWithACamera() {
        // Runs before each test, so open() always finds an account, free space and a camera unless
        // a test undoes one of them first.
        TestAccounts.signIn(context, "Oak Ltd");
        // Registers 100000 total, free and available blocks for the app storage path;
        // lowStorageTakesNoPicture re-registers the same path with 1 free block to trip the space
        // check.
        ShadowStatFs.registerStats(new File(StorageKt.getStoragePath(context)), 100_000, 100_000, 100_000);
        PictureCamera.install();
    }

    // Hands the screen a fresh Measurement built from the context as its "measurement" extra;
    // setup() takes the activity through create, start and resume, so its views can be clicked as
    // soon as this returns.
    private void open() {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra("measurement", Measurement.createFromContext(context));
        controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        activity = controller.get();
    }

    // Reaches the android.hardware.Camera through the view of the fragment tagged "camera", cast
    // to CameraSurfaceView; it only works after open() and while that fragment has its view.
    private Camera camera() {
        return ((CameraSurfaceView) activity.getSupportFragmentManager().findFragmentByTag("camera").getView()).getCamera();
    }

    private void idle() {
        // Runs all work queued on the main looper, so dialogs shown and activities started from
        // posted tasks become visible to the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The location dialog that follows the picture: OK as it stands. */
    private void confirmLocation() {
        // Drains the looper first so the dialog raised after the capture is the latest one; the
        // assertion on the location radio group makes sure it is the location dialog and not some
        // other popup.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.rg_location_source));
        dialog.findViewById(R.id.popup_positive).performClick();
        // Idles again so the work started by the OK click, the start of the measuring screen, has
        // run before the caller looks for it.
        idle();
    }

    /** The measuring screen started for a result, or null (the permission request is passed over). */
    private org.robolectric.shadows.ShadowActivity.IntentForResult measuringScreen() {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        // Each call to getNextStartedActivityForResult removes one entry, so this loop drops every
        // entry before the measuring screen (for example a permission request with no component)
        // and a later call only sees newer starts; it returns null once the queue is empty.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(MeasurePictureActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    private Measurement measuredOn(Intent measure) {
        // The cast expects the extra to be a Measurement; any other Serializable fails here with
        // ClassCastException.
        return (Measurement) measure.getSerializableExtra("measurement");
    }

    @Test
    public void aPhotoOpensTheMeasuringScreenAndTheSavedMeasurementGoesBack() {
        open();
        activity.findViewById(R.id.buttonCapture).performClick();
        confirmLocation();

        org.robolectric.shadows.ShadowActivity.IntentForResult measure = measuringScreen();
        assertEquals(MeasurePictureActivity.class.getName(), measure.intent.getComponent().getClassName());
        String photo = measure.intent.getStringExtra("old_image");
        assertEquals(PictureFiles.getActivePicturePath(context, null), photo);
        // 640 is the width of the JPEG that PictureCamera.install() puts behind the shutter, so
        // the saved file holds the camera bytes at full size.
        assertEquals(640, BitmapFactory.decodeFile(photo).getWidth());
        assertEquals(MeasureMode.MEASURE_AFTER_CAPTURE, measure.intent.getSerializableExtra("measure_intention"));
        Measurement measurement = measuredOn(measure.intent);
        assertEquals(Integer.valueOf(1), measurement.getCaptureType());
        assertEquals("jpg", measurement.getExtension());
        // The test expects the image hash to be the file length in bytes, boxed as an Integer.
        assertEquals(Integer.valueOf((int) new File(photo).length()), measurement.getImageHash());

        // Id 7 marks the returned measurement, so the last assertion proves the capture screen
        // passes on the measuring screen's own object and not its original one.
        measurement.setMeasurementId(7);
        shadowOf(activity).receiveResult(measure.intent, Activity.RESULT_OK, new Intent().putExtra("measurement", measurement));
        assertTrue(activity.isFinishing());
        // The capture screen finishes with result code 2, not RESULT_OK (-1), when the measuring
        // screen reports success.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(Integer.valueOf(7), measuredOn(shadowOf(activity).getResultIntent()).getMeasurementId());
    }

    @Test
    public void aPhotoOnlyRecordChosenFirstIsSavedByTheMeasuringScreen() throws Exception {
        // Replaces the feature flags for this test with the two listed features in the second list
        // and an empty first list.
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Arrays.asList(ToolFeature.SETTINGS_FROM_MEASUREMENT, CoreFeature.MANUAL_MEASUREMENT)));
        // Last settings type 9 is stored before open(); the measurement sent to the measuring
        // screen is expected to carry this type.
        PreferencesProvider.getPreferences(context).edit().putInt("lastSettingsType", 9).commit();
        open();
        activity.findViewById(R.id.settingsButton).performClick();
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SuperSettingsActivity settings = Robolectric.buildActivity(SuperSettingsActivity.class, settingsIntent).setup().get();
        // The volume field is not present right after setup, so this polls for it, idling the
        // looper between checks; setText before then would hit a null view.
        NewProcess.await(() -> settings.findViewById(R.id.ed_volume) != null, this::idle);
        ((EditText) settings.findViewById(R.id.ed_volume)).setText("12.5");
        settings.findViewById(R.id.btn_save).performClick();
        // Hands the settings screen's result to the capture screen as its activity result, as the
        // system would after the settings screen closes.
        shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        activity.findViewById(R.id.buttonCapture).performClick();
        confirmLocation();
        // The measuring screen saves a photo-only record from its own settings only
        Intent measure = measuringScreen().intent;
        assertEquals(Integer.valueOf(9), measuredOn(measure).getType());
        assertFalse(measure.getBooleanExtra("settings_completed", true));
        MeasurePictureActivity measuring = Robolectric.buildActivity(MeasurePictureActivity.class, measure).setup().get();
        // On setup the measuring screen starts the settings screen for a result; it is answered
        // with the same result intent the first settings screen produced, carrying volume 12.5.
        Intent confirm = shadowOf(measuring).getNextStartedActivityForResult().intent;
        assertEquals(SuperSettingsActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(measuring).receiveResult(confirm, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // Passes the measuring screen's code and intent back to the capture screen; result code 2
        // and volume 12.5 show the value typed in settings travels through both screens.
        shadowOf(activity).receiveResult(measure, shadowOf(measuring).getResultCode(), shadowOf(measuring).getResultIntent());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(12.5, measuredOn(shadowOf(activity).getResultIntent()).getVolume(), 1e-9);
    }

    @Test
    public void theTiltAngleCarriesTheCalibrationOffset() {
        // A 2.5 degree calibration offset in the default preferences, added to the sensor angle.
        PreferencesProvider.getDefaultPreferences(context).edit().putFloat("ange_offset", 2.5f).commit();
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must be added before open() so the activity finds it when it registers
        // for sensor events.
        shadowOf(sensors).addSensor(accelerometer);
        open();
        // Held at 87.5 degrees by the sensor, which the calibration makes 90
        double pitch = Math.toRadians(87.5);
        // With pitch 87.5 degrees, y = sin · 9.81 ≈ 9.80 and z = cos · 9.81 ≈ 0.43; 87.5 plus the
        // 2.5 offset gives the expected device angle of 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, (float) (Math.sin(pitch) * 9.81), (float) (Math.cos(pitch) * 9.81)}).build());
        activity.findViewById(R.id.buttonCapture).performClick();
        confirmLocation();
        assertEquals(Integer.valueOf(90), measuredOn(measuringScreen().intent).getDeviceAngle());
    }

    /** Panorama mode, two frames of a wide textured scene 300 px apart, then the stitching button. */
    private void stitchTwoFrames() {
        open();
        // Switches to panorama mode before capture, so the capture button starts collecting
        // preview frames instead of taking one picture.
        activity.findViewById(R.id.captureModePano).performClick();
        activity.findViewById(R.id.buttonCapture).performClick();
        // A luma-only scene 1200 px wide and 480 high; any x from 0 to 560 leaves room for a 640
        // px cut.
        byte[] scene = new byte[1200 * 480];
        // Seed 5 makes the noise texture the same on every run, so the stitch result is
        // repeatable.
        java.util.Random random = new java.util.Random(5);
        random.nextBytes(scene);
        // The shadow lets the test push preview frames directly; the two frames overlap by 340 px.
        ShadowCamera shadowCamera = Shadow.extract(camera());
        shadowCamera.invokePreviewCallback(frame(scene, 0));
        shadowCamera.invokePreviewCallback(frame(scene, 300));
        activity.findViewById(R.id.layoutStartStitchingButton).performClick();
    }

    @Test
    public void twoFramesMakeAPanorama() throws Exception {
        stitchTwoFrames();
        // The stitch result is not there at once, so this waits for a dialog, idling with 100
        // between polls.
        NewProcess.await(() -> ShadowDialog.getLatestDialog() != null, () -> NewProcess.idle(100));
        confirmLocation();
        Intent measure = measuringScreen().intent;
        assertEquals(Integer.valueOf(2), measuredOn(measure).getCaptureType());
        int width = BitmapFactory.decodeFile(measure.getStringExtra("old_image")).getWidth();
        // Two 640 px frames 300 px apart cover 640 + 300 = 940 px; 2 px of slack allows for
        // alignment error.
        assertTrue("panorama width " + width, Math.abs(width - 940) <= 2);
    }

    @Test
    public void aPanoramaLeftAndReturnedToWhileStitchingStillReachesTheMeasuringScreen() {
        stitchTwoFrames();
        // Pausing and resuming while the stitch is pending must still end in the location dialog
        // and a panorama measurement.
        controller.pause().resume();
        NewProcess.await(() -> ShadowDialog.getLatestDialog() != null, () -> NewProcess.idle(100));
        confirmLocation();
        assertEquals(Integer.valueOf(2), measuredOn(measuringScreen().intent).getCaptureType());
    }

    /** An NV21 frame of 640 x 480 cut from the scene at x. */
    private static byte[] frame(byte[] scene, int x) {
        // NV21 is a full-size Y plane followed by interleaved V/U samples at quarter resolution:
        // 640 · 480 · 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int row = 0; row < 480; row++) {
            // Row by row, because each scene row is 1200 bytes and each frame row is 640; the
            // source offset row · 1200 + x picks the window.
            System.arraycopy(scene, row * 1200 + x, nv21, row * 640, 640);
        }
        // 128 is neutral chroma, so the frame is a grey image carrying only the scene's
        // brightness.
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void aGpsFixBecomesTheMeasurementsLocation() {
        // The permission is granted before open() so the screen can listen for location on start.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(58.38);
        fix.setLongitude(26.72);
        fix.setTime(System.currentTimeMillis());
        // The fix is stamped with the current wall time and elapsed-realtime clock and a 5 m
        // accuracy before it is delivered.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        fix.setAccuracy(5f);
        shadowOf(locations).simulateLocation(fix);
        // Delivers the queued location callback before the capture, so the fix is known when the
        // measurement is built.
        idle();

        activity.findViewById(R.id.buttonCapture).performClick();
        confirmLocation();
        Measurement measurement = measuredOn(measuringScreen().intent);
        assertEquals(58.38, measurement.getLatitude(), 1e-9);
        assertEquals(26.72, measurement.getLongitude(), 1e-9);
    }

    @Test
    public void aManualLocationIsTakenAndRemembered() {
        open();
        activity.findViewById(R.id.buttonCapture).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_location_source)).check(R.id.rb_manual);
        ((EditText) dialog.findViewById(R.id.et_latitude)).setText("-");
        ((EditText) dialog.findViewById(R.id.et_longitude)).setText("24.5");
        dialog.findViewById(R.id.popup_positive).performClick();
        idle();
        // A lone minus is no number: the dialog stays and nothing starts
        assertNotNull(((EditText) dialog.findViewById(R.id.et_latitude)).getError());
        // The same dialog object is reused for the later attempts, and the longitude 24.5 stays in
        // place across them.
        assertTrue(dialog.isShowing());
        assertNull(measuringScreen());

        ((EditText) dialog.findViewById(R.id.et_latitude)).setText("91");
        dialog.findViewById(R.id.popup_positive).performClick();
        // Latitude is limited to ±90 degrees, so 91 is rejected with a field error.
        idle();
        // 91 is out of range: the dialog stays and nothing starts
        assertNotNull(((EditText) dialog.findViewById(R.id.et_latitude)).getError());
        assertNull(measuringScreen());

        ((EditText) dialog.findViewById(R.id.et_latitude)).setText("59.4");
        dialog.findViewById(R.id.popup_positive).performClick();
        idle();
        Measurement measurement = measuredOn(measuringScreen().intent);
        assertEquals(59.4, measurement.getLatitude(), 1e-9);
        assertEquals(24.5, measurement.getLongitude(), 1e-9);
        // The accepted latitude is stored as a float, hence the 1e-4 tolerance.
        assertEquals(59.4f, PreferencesProvider.getPreferences(context).getFloat("last_used_latitude", 0f), 1e-4);
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndCloses() {
        // Removes the camera registered in @Before, so open() finds none.
        ShadowCamera.clearCameraInfo();
        open();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Dismissing the no-camera dialog is what finishes the activity, so the idle lets that run
        // first.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowStorageTakesNoPicture() {
        open();
        // Registered after open() with 100 blocks and 1 free: the space check at capture time
        // fails, so no picture file and no measuring intent appear.
        ShadowStatFs.registerStats(new File(StorageKt.getStoragePath(context)), 100, 1, 1);
        activity.findViewById(R.id.buttonCapture).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(PictureFiles.getActivePicturePath(context, null)).exists());
        assertNull(measuringScreen());
    }
}
