package ee.almemex.measure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.TestAccounts;
import ee.almemex.capture.GpuShadow;
import ee.almemex.inject.Injector;
import ee.almemex.models.IntPair;
import ee.almemex.models.IntTriple;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Species;
import ee.almemex.settings.LogEditFragment;
import ee.almemex.settings.PileWithCullsSettingsFragment;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureOverrides;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.PictureFiles;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ee.almemex.NewProcess.idle;
import static org.robolectric.Shadows.shadowOf;

/** The measuring screen started on a photo as the capture screen starts it, step by step to the saved measurement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasurePictureActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private String photo;
    private MeasurePictureActivity screen;

    @Before
    public void aPhotoOfAPile() throws Exception {
        TestAccounts.signIn(context, "Oak Ltd");
        photo = PictureFiles.getActivePicturePath(context, null);
        TestPictures.write(new File(photo), 6);
    }

    /** A measurement as the settings leave it: one pile, a 1 m reference line. */
    private static Measurement settings(int type) {
        Measurement m = new Measurement();
        m.setType(type);
        m.setRefType(0);
        m.setReferenceSize(1.0);
        m.setTimberTypeId(1);
        m.setPictureName("pile_1");
        m.setExtension("jpg");
        m.setGroupId(0);
        Pile pile = new Pile();
        pile.setLogLength(3.0);
        pile.setLoadWidth(2.0);
        pile.setCoefficient(0.6);
        m.piles = new Pile[]{pile};
        return m;
    }

    /** Settings of the type with the QR codes as reference and the contour drawn automatically. */
    private static Measurement onQrCodesWithAutoContour(int type) {
        Measurement m = settings(type);
        m.setRefType(2);
        m.setQrSizeReal(0.042);
        m.setFormula(0);
        m.setUseAutoContour(true);
        return m;
    }

    /** Opens the screen as the capture screen does after its settings, and waits for the picture. */
    private void open(Measurement m) throws Exception {
        Intent intent = MeasuringScreen.afterCapture(context, m, photo, true);
        screen = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
        awaitPicture();
    }

    private void awaitPicture() throws Exception {
        MeasuringScreen.drawUntil(screen, 100, screen::isLocked);
    }

    private PointF onScreen(double x, double y) {
        return screen.getTransform().mapPointF(new PointF((float) x, (float) y));
    }

    private static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    /** Drags a view by (dx, dy) screen pixels. */
    private void drag(int id, float dx, float dy) {
        View v = screen.findViewById(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 0, 0));
        v.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_MOVE, dx, dy));
        v.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, dx, dy));
        idle(0);
    }

    /** A finger on the picture at a point of the picture, held for ms. */
    private void press(double x, double y, long ms) {
        View image = screen.findViewById(R.id.cstm_image);
        PointF p = onScreen(x, y);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, p.x, p.y));
        idle(ms);
        image.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y));
        idle(100);
    }

    private void next() {
        screen.findViewById(R.id.rl_next_button).performClick();
        idle(0);
    }

    private Measurement saved() {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return (Measurement) shadowOf(screen).getResultIntent().getSerializableExtra("measurement");
    }

    @Test
    public void theReferenceLineSetsTheScaleOfAHandDrawnContour() throws Exception {
        Measurement settings = settings(2);
        settings.setUseAutoContour(false);
        open(settings);
        // The line runs down the middle from y 150 to y 450: drawn 100 px longer, 1 m is 400 px
        drag(R.id.reference_view_2, 0, onScreen(0, 550).y - onScreen(0, 450).y);
        assertEquals(4.0, screen.getZoomLevel(), 0.05);
        next();
        // A crossing outline is refused; cleared and drawn again it is measured
        for (int[] p : new int[][]{{200, 100}, {600, 300}, {600, 100}, {200, 300}}) {
            press(p[0], p[1], 0);
        }
        next();
        next();
        assertFalse(screen.isFinishing());
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        assertEquals(context.getString(R.string.perimeter_lines_should_not_intersect), message.getText().toString());
        screen.findViewById(R.id.button_back).performClick();
        screen.findViewById(R.id.rl_targets_remove_all_button).performClick();
        for (int[] p : new int[][]{{200, 100}, {600, 100}, {600, 300}, {200, 300}}) {
            press(p[0], p[1], 0);
        }
        next();
        next();

        Measurement m = saved();
        assertEquals(550.0, m.getReferenceY2(), 1.0);
        assertEquals(1.0, m.getPileWidth(), 0.02);
        assertEquals(0.5, m.getPileHeight(), 0.02);
        assertEquals(4, Injector.component().pileTargets().findByMeasurement(m).size());
    }

    @Test
    public void aPhotoOnlyRecordIsSavedStraightFromTheSettings() throws Exception {
        Intent intent = MeasuringScreen.afterCapture(context, Measurement.createFromContext(context), photo, false);
        screen = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
        Intent settingsScreen = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SuperSettingsActivity.class.getName(), settingsScreen.getComponent().getClassName());

        Measurement photoOnly = settings(9);
        photoOnly.setRefType(1);
        shadowOf(screen).receiveResult(settingsScreen, Activity.RESULT_OK, new Intent().putExtra("measurement", photoOnly));
        Measurement m = saved();
        assertEquals(Integer.valueOf(9), Injector.component().measurementStore().get(m.getMeasurementId()).getType());
        assertTrue(new File(PictureFiles.getPictureFilePath(context, m)).exists());
    }

    @Test
    public void aTruckLoadIsMarkedAndMeasuredOnTheUntouchedReference() throws Exception {
        open(settings(3));
        // The reference was not moved: a warning first, and on going on the 300 px line is 1 m
        next();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        idle(0);
        press(450, 300, 0);
        next();
        next();

        Measurement m = saved();
        // The marker spans a fifth of the picture's height above and below the tap: 240 px, 0.8 m
        IntTriple load = Injector.component().truckTargets().findByMeasurement(m).get(0);
        assertEquals(450, (int) load.getFirst());
        assertEquals(240, load.getThird() - load.getSecond(), 2);
        assertEquals(0.8, m.piles[0].getHeight(), 0.01);
        assertEquals(0.8 * 3.0 * 2.0 * 0.6, m.getVolume(), 0.02);
    }

    private LogEditFragment logs() {
        return (LogEditFragment) screen.getSupportFragmentManager().findFragmentByTag("diameter");
    }

    /** Lets the detection or a long-press search run until the check holds. */
    private void await(java.util.function.BooleanSupplier done) {
        NewProcess.await(done, () -> idle(1000));
    }

    @Test
    public void theLogsAreDetectedEditedAndStored() throws Exception {
        Measurement settings = settings(1);
        settings.setRefType(2);
        settings.setQrSizeReal(0.042);
        settings.setFormula(0);
        open(settings);
        // Detection runs at once with the QR codes as reference; then the perimeter filter step
        await(() -> screen.findViewById(R.id.rl_next_button).isShown());
        assertEquals(15, logs().detectionCount());
        next();
        // A long press on a log removes it, one where there is none finds the log there
        Point last = TestPictures.logCentres().get(14);
        press(last.x, last.y, 600);
        assertEquals(14, logs().detectionCount());
        press(last.x + 10, last.y - 8, 600);
        await(() -> logs().detectionCount() == 15);
        next();

        Measurement m = saved();
        List<LogDetection> stored = Injector.component().logDetections().getDetections(m);
        assertEquals(15, stored.size());
        LogDetection found = stored.get(14);
        assertEquals(last.x, found.getX(), 4);
        assertEquals(last.y, found.getY(), 4);
        // The codes are 42 px for 4.2 cm: 10 px a cm, so each log is 9 cm across
        assertEquals(4.5, found.getCmRadius(), 0.4);
        assertEquals(15 * Math.PI * 0.045 * 0.045 * 3.0, m.getVolume(), 0.02);
    }

    @Test
    public void theContourIsBuiltAroundTheLogs() throws Exception {
        open(onQrCodesWithAutoContour(4));
        await(() -> screen.findViewById(R.id.rl_next_button).isShown());
        next();
        next();

        Measurement m = saved();
        assertEquals(15, Injector.component().logDetections().getDetections(m).size());
        List<IntPair> contour = Injector.component().pileTargets().findByMeasurement(m);
        // The outline runs around the outer log ends (x 185..715, y 135..445), which fill their share of it
        double area = 0;
        int left = 900, top = 600, right = 0, bottom = 0;
        for (int i = 0; i < contour.size(); i++) {
            IntPair p = contour.get(i), q = contour.get((i + 1) % contour.size());
            area += (p.getFirst() * q.getSecond() - q.getFirst() * p.getSecond()) / 2.0;
            left = Math.min(left, p.getFirst());
            right = Math.max(right, p.getFirst());
            top = Math.min(top, p.getSecond());
            bottom = Math.max(bottom, p.getSecond());
        }
        assertTrue(left <= 188 && right >= 712 && top <= 138 && bottom >= 442);
        assertEquals(15 * Math.PI * 45 * 45 / Math.abs(area), m.piles[0].getCoefficient(), 0.02);
    }

    /** A finger drawn through points of the picture. */
    private void stroke(int... xy) {
        View image = screen.findViewById(R.id.cstm_image);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            PointF p = onScreen(xy[i], xy[i + 1]);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(event(t, t + i, action, p.x, p.y));
        }
        idle(0);
    }

    @Test
    public void aPileWithCullsIsMeasuredFromItsOwnSettings() throws Exception {
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Collections.singletonList(CoreFeature.PILE_WITH_CULLS)));
        Species sawLogs = new Species(77, "Saw logs");
        sawLogs.setMinimum(1);
        sawLogs.setRatio(3.0f);
        Species firewood = new Species(78, "Firewood");
        firewood.setMinimum(1);
        firewood.setRatio(2.0f);
        Injector.component().getAssortmentStore().saveAll(java.util.Arrays.asList(sawLogs, firewood));
        PreferencesProvider.getPreferences(context).edit().putInt("lastSettingsType", 8).putInt("assortment_in_dialog", 78).commit();
        // The photo as the capture screen names it, measured without its settings: they open first
        Measurement taken = Measurement.createFromContext(context);
        taken.setPictureName("pile_8");
        taken.setExtension("jpg");
        Intent intent = MeasuringScreen.afterCapture(context, taken, photo, false);
        screen = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
        Intent settingsIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        SuperSettingsActivity settings = Robolectric.buildActivity(SuperSettingsActivity.class, settingsIntent).setup().get();
        java.util.function.Supplier<View> form = () -> settings.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PileWithCullsSettingsFragment && f.getView() != null).map(Fragment::getView)
                .filter(v -> v.findViewById(R.id.btn_save) != null).findFirst().orElse(null);
        await(() -> form.get() != null);
        ((EditText) form.get().findViewById(R.id.ed_coef)).setText("70");
        ViewUtils.setSpinnerSelection(form.get().findViewById(R.id.spn_assortment), 77);
        idle(0);
        ((CheckBox) form.get().findViewById(R.id.cb_use_height_lines)).setChecked(true);
        ((EditText) form.get().findViewById(R.id.ed_height_line_step)).setText("0.5");
        form.get().findViewById(R.id.btn_save).performClick();
        shadowOf(screen).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        awaitPicture();
        // The untouched 300 px reference line is 1 m; the logs are found and filtered
        next();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        await(() -> screen.findViewById(R.id.rl_next_button).isShown() && logs().detectionCount() == 15);
        next();
        // The top row is encircled as firewood: the culls
        screen.findViewById(R.id.btn_encircle_assortments).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        idle(0);
        stroke(150, 110, 450, 110, 750, 110, 750, 250, 450, 250, 150, 250, 150, 115);
        // The contour round the logs, then the height lines
        next();
        next();
        next();

        Measurement m = saved();
        Measurement stored = Injector.component().measurementStore().get(m.getMeasurementId());
        assertEquals(Integer.valueOf(8), stored.getType());
        assertEquals(5, Injector.component().logDetections().getDetections(m).stream().filter(d -> Integer.valueOf(78).equals(d.getAssortment())).count());
        assertEquals(3, Injector.component().pileHeights().getHeightLines(m).size());
        // The 1.77 m x 1.02 m front at 70 % and 3 m, less the culls' 5 ends of 15 cm radius at 2 m instead of 3
        assertEquals(0.7 * 3.0 * m.getPileWidth() * m.getPileHeight() - 5 * Math.PI * 0.15 * 0.15, stored.getVolume(), 0.02);
    }

    @Test
    public void aPileWithCullsOnQrCodesCountsItsStepsWithoutTheReferenceStep() throws Exception {
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Collections.singletonList(CoreFeature.PILE_WITH_CULLS)));
        open(onQrCodesWithAutoContour(8));
        // Detection runs at once on the QR codes: the perimeter filter is the first of three steps
        await(() -> screen.findViewById(R.id.rl_next_button).isShown());
        android.widget.TextView count = screen.findViewById(R.id.text_step_count);
        assertEquals(context.getString(R.string.step, 1, 3), count.getText().toString());
        next();
        assertEquals(context.getString(R.string.step, 2, 3), count.getText().toString());
    }

    @Test
    public void aMissingPictureEndsWithResult2() throws Exception {
        new File(photo).delete();
        Intent intent = MeasuringScreen.afterCapture(context, settings(1), photo, false);
        // An activity that finishes in onCreate is not started any further
        screen = Robolectric.buildActivity(MeasurePictureActivity.class, intent).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());
    }
}
