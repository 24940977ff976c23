/*
 * Robolectric tests that drive the measuring screen through its steps as a user would, from the
 * capture screen's intent to the saved result. Before each test an account is signed in and the
 * pile photo is written to the active picture path. Each test builds settings, opens the screen
 * with `open`, which stores it in `screen` and waits for the picture, and then drives it with
 * touch, click and dialog helpers. Every helper reads `screen`, so `open` must run first. After
 * the last next-button click, `saved` reads the finished activity's result, and the stores reached
 * through `Injector` are checked against it.
 */
package ee.almemex.measure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.TestAccounts;
import ee.almemex.capture.GpuShadow;
import ee.almemex.inject.Injector;
import ee.almemex.models.Bounds;
import ee.almemex.models.IntPair;
import ee.almemex.models.LogDetection;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Section;
import ee.almemex.models.Species;
import ee.almemex.ui.view.EdgeMarkerView;
import ee.almemex.ui.view.SemanticImageView;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.features.DefaultFeatureSource;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ee.almemex.NewProcess.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The measuring screen's tools, used as a user reaches them on the 900 x 600 test photo (15 logs of
 * 9 cm, QR codes of 4.2 cm): contour stroke and undo, perimeter filter, ditch, height lines,
 * culls and assortments, loading algorithm, help, loupe, zoom and pan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasuringToolsTest {
    @Rule
    public final NewProcess process = new NewProcess();

    /**
     * The Robolectric application, used for sign-in, file paths, string resources and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Path of the active picture, set before each test and passed to the screen as its old image.
     */
    private String photo;
    /**
     * Set only by open; every helper that finds views or maps points depends on it.
     */
    private MeasurePictureActivity screen;

    @Before
    public void aPhotoOfAPile() throws Exception {
        // Sign-in comes before the path lookup, which takes the context and a null second
        // argument.
        TestAccounts.signIn(context, "Oak Ltd");
        photo = PictureFiles.getActivePicturePath(context, null);
        TestPictures.write(new File(photo), 6);
    }

    /** Settings of a type: one pile of 3 m logs; QR codes as reference for the log types. */
    private static Measurement settings(int type) {
        // Every test starts from these values and changes single fields afterwards.
        Measurement m = new Measurement();
        m.setType(type);
        // Type 2 uses reference type 0 and every other type uses 2 (QR codes). This choice decides
        // whether open waits for detection: for example, settings(1) waits and settings(2) does
        // not.
        m.setRefType(type == 2 ? 0 : 2);
        m.setReferenceSize(1.0);
        m.setQrSizeReal(0.042);
        m.setFormula(0);
        m.setTimberTypeId(1);
        // Only type 4 turns the automatic contour on here; the encircling test turns it on by hand
        // for type 8.
        m.setUseAutoContour(type == 4);
        m.setPictureName("pile_1");
        m.setExtension("jpg");
        m.setGroupId(0);
        Pile pile = new Pile();
        pile.setLogLength(3.0);
        pile.setCoefficient(0.6);
        // A single pile, so every log shares its 3 m length and its assortment id when one is set.
        m.piles = new Pile[]{pile};
        return m;
    }

    /** Opens the screen as the capture screen does and waits for the picture (and detection). */
    private void open(Measurement m) throws Exception {
        // The true flag adds the settings_completed extra, so the screen starts past its settings.
        Intent intent = MeasuringScreen.afterCapture(context, m, photo, true);
        // setup() runs the activity through create, start and resume before the picture is
        // awaited.
        screen = Robolectric.buildActivity(MeasurePictureActivity.class, intent).setup().get();
        awaitPicture();
        // With QR codes the next button appears only after detection ends, so open also waits for
        // it.
        if (m.getRefType() == 2) {
            await(() -> shown(R.id.rl_next_button));
        }
    }

    private void awaitPicture() throws InterruptedException {
        // Draws and idles 200 ms per round until the activity reports itself locked.
        MeasuringScreen.drawUntil(screen, 200, screen::isLocked);
    }

    private void await(BooleanSupplier done) {
        // Checks the condition repeatedly and idles the main looper 200 ms between checks.
        NewProcess.await(done, () -> idle(200));
    }

    private boolean shown(int id) {
        return screen.findViewById(id).isShown();
    }

    private PointF onScreen(double x, double y) {
        // Picture coordinates go through the screen's current transform, so the same picture point
        // maps to a new screen point after a pinch or pan.
        return screen.getTransform().mapPointF(new PointF((float) x, (float) y));
    }

    /** A finger put down, moved through the given screen points and lifted. */
    private static void stroke(View v, float... xy) {
        // All events share this down time, and each event time is offset from it.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair is UP and the pairs between are MOVE. For six
            // values this gives DOWN, MOVE, UP. A single pair yields only DOWN, so callers pass at
            // least two points.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Consecutive pairs are 20 ms apart, since i grows by 2 and each step adds 10 ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
        // Runs the work the gesture posted before the caller checks its effect.
        idle(0);
    }

    /** A stroke over the picture through points of the picture. */
    private void strokeOnPicture(double... xy) {
        // Maps each picture pair to screen pixels, keeping the x, y interleaving that stroke
        // expects.
        float[] s = new float[xy.length];
        for (int i = 0; i < xy.length; i += 2) {
            PointF p = onScreen(xy[i], xy[i + 1]);
            s[i] = p.x;
            s[i + 1] = p.y;
        }
        stroke(screen.findViewById(R.id.cstm_image), s);
    }

    /** A tap on each point of the picture, each confirmed as a single tap. */
    private void tap(int[]... points) {
        for (int[] p : points) {
            // The same point twice makes a DOWN and an UP with no movement between them.
            strokeOnPicture(p[0], p[1], p[0], p[1]);
            // The 400 ms pause keeps consecutive taps separate.
            idle(400);
        }
    }

    /** Drags the point handle shown nearest to a point of the picture by (dx, dy) picture pixels. */
    private void dragHandle(double x, double y, double dx, double dy) {
        PointF at = onScreen(x, y);
        SemanticImageView nearest = null;
        // Searches every SemanticImageView under the camera view, and compares distances in screen
        // pixels because at is already mapped.
        for (SemanticImageView v : views(screen.findViewById(R.id.rl_camera_view), SemanticImageView.class)) {
            PointF p = v.getLocationSemantic();
            // Hidden handles are skipped; if none is shown, nearest stays null and the stroke
            // below cannot be dispatched.
            if (v.isShown() && (nearest == null || Math.hypot(p.x - at.x, p.y - at.y)
                    < Math.hypot(nearest.getLocationSemantic().x - at.x, nearest.getLocationSemantic().y - at.y))) {
                nearest = v;
            }
        }
        // Picture offsets are multiplied by the scale to get screen pixels. For example, at scale
        // 0.5 a 46 px drag becomes 23 screen px.
        float scale = screen.getTransform().getScale();
        // The coordinates are in the handle's own frame, starting at its origin. The end point is
        // repeated so that both the MOVE and the UP land on the offset.
        stroke(nearest, 0, 0, (float) (dx * scale), (float) (dy * scale), (float) (dx * scale), (float) (dy * scale));
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        // A depth-first walk that lists the root before its children, in child order. Tests rely
        // on this order when they use get(0) and get(1).
        List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private void click(int id) {
        // The idle runs whatever the click posted.
        screen.findViewById(id).performClick();
        idle(0);
    }

    /** The latest dialog's input filled and its positive button pressed. */
    private android.app.Dialog answer(int input, String text) {
        // The dialog is returned so that callers can check whether it is still showing or shows an
        // error.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(input)).setText(text);
        dialog.findViewById(R.id.popup_positive).performClick();
        idle(0);
        return dialog;
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog without filling anything in.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        idle(0);
    }

    private static void select(Spinner spinner, long id) {
        // Matches item ids, not positions. If no id matches, the selection stays as it was; if
        // several match, the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemIdAtPosition(i) == id) {
                spinner.setSelection(i);
            }
        }
        idle(0);
    }

    private Measurement saved() {
        // Valid only after the final step, once the screen has finished with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The measurement comes back as the serializable measurement extra of the result intent.
        return (Measurement) shadowOf(screen).getResultIntent().getSerializableExtra("measurement");
    }

    @Test
    public void aFingerStrokeCutsTheAutomaticContourAndUndoTakesItBack() throws Exception {
        // Type 4 turns on the automatic contour with QR codes, so open has already waited for
        // detection.
        open(settings(4));
        click(R.id.rl_next_button);
        assertTrue(shown(R.id.btn_undo_draw));
        // The contour runs around the log ends, x 185..717; a stroke from above to below cuts at x 640
        strokeOnPicture(640, 60, 640, 300, 640, 560);
        // A stroke that leaves the picture is dropped, so undo takes back the cut above
        strokeOnPicture(450, 60, 450, 300, 450, 640, 450, 640);
        click(R.id.btn_undo_draw);
        strokeOnPicture(280, 60, 280, 300, 280, 560);
        click(R.id.rl_next_button);

        // Starts from the picture width and zero, and looks only at the x values of the stored
        // targets.
        int left = 900, right = 0;
        for (IntPair p : Injector.component().pileTargets().findByMeasurement(saved())) {
            left = Math.min(left, p.getFirst());
            right = Math.max(right, p.getFirst());
        }
        // 280 is the left edge left by the second cut. 717 is the right edge of the automatic
        // contour, because the cut at 640 was undone.
        assertEquals(280, left, 1);
        assertEquals(717, right, 1);
    }

    @Test
    public void thePerimeterKeepsOnlyTheLogsInsideIt() throws Exception {
        // Type 1 uses QR codes and no automatic contour.
        open(settings(1));
        // The perimeter is the hull of the log ends; its top left corner pulled in leaves out the first log
        dragHandle(198, 148, 46, 22);
        click(R.id.rl_next_button);
        // One of the 15 detections is outside the shrunken perimeter.
        assertEquals(14, ((ee.almemex.settings.LogEditFragment) screen.getSupportFragmentManager().findFragmentByTag("diameter")).detectionCount());
        // The filter tool on the editing step does it again, for the last log; a crossing perimeter is refused
        click(R.id.btn_filter_logs);
        // Pulling the handle near (703, 433) 600 px left makes the perimeter's sides cross.
        dragHandle(703, 433, -600, 0);
        click(R.id.rl_next_button);
        // The refusal keeps the editing step, and its message explains why.
        assertTrue(shown(R.id.btn_hide_show_logs));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        assertEquals(context.getString(R.string.perimeter_lines_should_not_intersect), message.getText().toString());
        // The handle, now at (103, 433), moves to (657, 411), which leaves the log at (670, 400)
        // outside.
        dragHandle(103, 433, 554, -22);
        click(R.id.rl_next_button);
        click(R.id.rl_next_button);

        List<LogDetection> stored = Injector.component().logDetections().getDetections(saved());
        // 15 logs minus the two left out by the perimeter.
        assertEquals(13, stored.size());
        for (LogDetection log : stored) {
            assertFalse(log.getX() == 230 && log.getY() == 180 || log.getX() == 670 && log.getY() == 400);
        }
    }

    @Test
    public void aDitchExtendsThePictureBelowItsBottomEdge() throws Exception {
        // Type 2 has reference type 0, so the reference line step comes first and needs a
        // confirmation after next.
        open(settings(2));
        click(R.id.rl_next_button);
        confirm();
        // The untouched 300 px reference line is 1 m: a 30 cm ditch adds 90 px below the picture
        click(R.id.btn_measure_ditch);
        // An oversized depth keeps the dialog open with an error on its input.
        android.app.Dialog dialog = answer(R.id.ed_ditch_depth, "9999");
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.ed_ditch_depth)).getError());
        answer(R.id.ed_ditch_depth, "30");
        assertFalse(dialog.isShowing());
        // The picture changes size with the ditch, so the screen waits for it to load again.
        awaitPicture();
        // Step 2: the two ditch lines move together under the finger
        List<EdgeMarkerView> lines = views(screen.findViewById(R.id.rl_camera_view), EdgeMarkerView.class);
        // The lines are in layout order, so get(1) is the lower line.
        float gap = lines.get(1).getY() - lines.get(0).getY();
        View bottom = lines.get(1);
        stroke(bottom, 0, 0, 0, 40, 0, 40);
        assertEquals(gap, lines.get(1).getY() - lines.get(0).getY(), 0.5);
        click(R.id.rl_next_button);
        // The contour's lower corners at y 680 lie below the 600 px photo, inside the ditch area.
        tap(new int[]{200, 100}, new int[]{600, 100}, new int[]{600, 680}, new int[]{200, 680});
        click(R.id.rl_next_button);
        click(R.id.rl_next_button);

        Measurement m = saved();
        // The contour spans 680 - 100 = 580 px, and 300 px make 1 m, so the height is about 1.93
        // m.
        assertEquals(580 / 300.0, m.getPileHeight(), 0.02);
        // 600 px of photo plus 90 px of ditch.
        assertEquals(690, pictureHeight(m));
    }

    @Test
    public void aDitchStaysInTheSavedPictureAfterItsLinesAreHidden() throws Exception {
        open(settings(2));
        click(R.id.rl_next_button);
        confirm();
        click(R.id.btn_measure_ditch);
        answer(R.id.ed_ditch_depth, "30");
        awaitPicture();
        click(R.id.rl_next_button);
        // Back on the contour step the ditch button hides the bottom line; the 30 cm depth stays
        click(R.id.btn_measure_ditch);
        for (EdgeMarkerView line : views(screen.findViewById(R.id.rl_camera_view), EdgeMarkerView.class)) {
            assertFalse(line.isShown());
        }
        // The contour still reaches y 680, in the ditch area that remained after the lines were
        // hidden.
        tap(new int[]{200, 100}, new int[]{600, 100}, new int[]{600, 680}, new int[]{200, 680});
        click(R.id.rl_next_button);
        click(R.id.rl_next_button);

        // The saved picture keeps the 90 px extension.
        assertEquals(690, pictureHeight(saved()));
    }

    /** The height of the measurement's stored picture, read without decoding it. */
    private int pictureHeight(Measurement m) {
        // With inJustDecodeBounds, decodeFile fills only the size fields and allocates no pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(PictureFiles.getPictureFilePath(context, m), size);
        return size.outHeight;
    }

    @Test
    public void theHeightLinesFollowTheContourAndTheOffsetSlider() throws Exception {
        Measurement settings = settings(2);
        // 0.5 m is 150 px at 300 px per metre.
        settings.setHeightLineStep(0.5);
        open(settings);
        click(R.id.rl_next_button);
        confirm();
        // Five points, the last taken back; then the bottom right one dragged 60 px down
        tap(new int[]{200, 100}, new int[]{600, 100}, new int[]{600, 400}, new int[]{200, 400}, new int[]{100, 500});
        click(R.id.rl_targets_remove_last_button);
        click(R.id.rl_next_button);
        // The bottom right corner moves from (600, 400) to (600, 460).
        dragHandle(600, 400, 0, 60);
        click(R.id.rl_next_button);
        // A line every 0.5 m (150 px); the slider halfway moves them 0.25 m (75 px) right of the left edge
        View slider = screen.findViewById(R.id.cstm_offset_slider);
        assertTrue(slider.isShown());
        // A tap at the slider's centre sets it to halfway.
        stroke(slider, slider.getWidth() / 2f, slider.getHeight() / 2f, slider.getWidth() / 2f, slider.getHeight() / 2f);
        click(R.id.rl_next_button);

        Measurement m = saved();
        // The offset is stored in picture pixels: the left edge at 200 plus 75.
        assertEquals(Integer.valueOf(275), m.getHeightLineOffset());
        List<Bounds> lines = Injector.component().pileHeights().getHeightLines(m);
        // Lines at 275, 425 and 575 fit, while 725 lies past the right edge at 600.
        assertEquals(3, lines.size());
        double[] xs = {275, 425, 575};
        for (int i = 0; i < 3; i++) {
            assertEquals(xs[i], lines.get(i).getTop(), 1);
            // The bottom edge falls from y 400 at x 200 to y 460 at x 600
            assertEquals((300 + 60 * (xs[i] - 200) / 400) / 300, lines.get(i).getBottom(), 0.01);
        }
    }

    @Test
    public void culledLogsAndAnAssortmentSetOnOneAreStored() throws Exception {
        // Cull section with id 20 and range 10 to 60, matching the settings' diameter cull.
        Section small = new Section(20, "Under 10 cm");
        small.setStartValue(10f);
        small.setEndValue(60f);
        Injector.component().cullStore().saveAll(Collections.singletonList(small));
        // Two assortments: 7 is the pile's default and 8 is the one chosen for the tapped log.
        Injector.component().getAssortmentStore().saveAll(Arrays.asList(new Species(7, "Pulp"), new Species(8, "Saw")));
        Measurement settings = settings(1);
        settings.setDiameterCull(20);
        settings.piles[0].setAssortmentId(7);
        open(settings);
        click(R.id.rl_next_button);
        // Every log is 9 cm, under the cull's range; a tap on the last one opens its assortment
        tap(new int[]{670, 400});
        Spinner assortments = screen.findViewById(R.id.ZMarkEditorCharacteristic);
        assertTrue(assortments.isShown());
        select(assortments, 8);
        click(R.id.rl_next_button);

        List<LogDetection> stored = Injector.component().logDetections().getDetections(saved());
        assertEquals(15, stored.size());
        for (LogDetection log : stored) {
            // A log counts as the tapped one within 5 px of the tap point. It has assortment 8 and
            // no cull, while each other log has cull 20 and no assortment.
            boolean tapped = Math.hypot(log.getX() - 670, log.getY() - 400) < 5;
            assertEquals(tapped ? null : Integer.valueOf(20), log.getCullType());
            assertEquals(tapped ? Integer.valueOf(8) : null, log.getAssortment());
        }
    }

    @Test
    public void logsEncircledByAFingerGetTheAssortmentChosenForThem() throws Exception {
        Injector.component().getAssortmentStore().saveAll(Arrays.asList(new Species(7, "Pulp"), new Species(8, "Saw")));
        Measurement settings = settings(8);
        // Reference type 0 means open does not wait for the next button, so the test waits for it
        // itself after the confirmation.
        settings.setRefType(0);
        settings.setUseAutoContour(true);
        settings.piles[0].setAssortmentId(7);
        open(settings);
        click(R.id.rl_next_button);
        confirm();
        await(() -> shown(R.id.rl_next_button));
        click(R.id.rl_next_button);
        click(R.id.btn_encircle_assortments);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner assortments = dialog.findViewById(R.id.spn_assortment);
        select(assortments, 8);
        confirm();
        // A loop around the four top left log ends
        strokeOnPicture(170, 120, 400, 120, 400, 350, 170, 350, 170, 125);
        click(R.id.rl_next_button);
        click(R.id.rl_next_button);

        List<LogDetection> stored = Injector.component().logDetections().getDetections(saved());
        assertEquals(15, stored.size());
        for (LogDetection log : stored) {
            // Logs inside the loop get 8, and all others keep the pile's 7.
            assertEquals(log.getX() < 400 && log.getY() < 350 ? 8 : 7, (int) log.getAssortment());
        }
    }

    @Test
    public void theLoadingAlgorithmKeepsTheLogsOfOneLoad() throws Exception {
        // The loading algorithm button depends on this feature being enabled.
        DefaultFeatureSource.INSTANCE.setEnabledFeatures(Collections.singletonList("loading_algorithm"));
        open(settings(1));
        click(R.id.rl_next_button);
        click(R.id.btn_loading_algorithm);
        // 15 logs of 9 cm and 3 m hold 0.29 m3: more is refused, 0.1 m3 selects a load
        android.app.Dialog dialog = answer(R.id.ed_volume, "5");
        assertTrue(dialog.isShowing());
        answer(R.id.ed_volume, "0.1");
        assertFalse(dialog.isShowing());
        assertTrue(shown(R.id.rl_selected_volume));
        click(R.id.rl_next_button);
        click(R.id.rl_next_button);

        Measurement m = saved();
        // One log holds π * 0.045² * 3 ≈ 0.0191 m3, so fifteen logs make about 0.29 m3.
        double log = Math.PI * 0.045 * 0.045 * 3.0;
        // The selected load reaches 0.1 m3 and overshoots it by less than one log.
        assertTrue(m.getVolume() >= 0.1 && m.getVolume() < 0.1 + log);
    }

    @Test
    public void aFractionalLoadingAngleIsAcceptedAndRememberedRoundedUp() throws Exception {
        DefaultFeatureSource.INSTANCE.setEnabledFeatures(Collections.singletonList("loading_algorithm"));
        open(settings(1));
        click(R.id.rl_next_button);
        click(R.id.btn_loading_algorithm);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_loading_algorithm_angle)).setText("30.5");
        answer(R.id.ed_volume, "0.1");
        assertFalse(dialog.isShowing());
        // 30.5 is stored as the integer 31.
        assertEquals(31, PreferencesProvider.getPreferences(context).getInt("loading_algorithm_angle", 0));
    }

    @Test
    public void helpShowsOverTheStepAndBackClosesIt() throws Exception {
        // This flag makes the step's help appear without being asked for.
        PreferencesProvider.getPreferences(context).edit().putBoolean("registered_as_new_account", true).commit();
        open(settings(2));
        // A new account sees the step's help by itself
        View help = screen.findViewById(R.id.help_overlay);
        assertNotNull(help);
        assertEquals(context.getString(R.string.help_reference_step), views(help, TextView.class).get(0).getText().toString());
        // Back removes only the overlay; the screen does not finish.
        click(R.id.button_back);
        assertNull(screen.findViewById(R.id.help_overlay));
        assertFalse(screen.isFinishing());
        click(R.id.button_help);
        // Gives the overlay time to be added before it is looked up.
        idle(100);
        help = screen.findViewById(R.id.help_overlay);
        help.performClick();
        assertNull(screen.findViewById(R.id.help_overlay));
    }

    @Test
    public void aPinchZoomsThePictureAndTheLoupeFollowsAReferenceDrag() throws Exception {
        open(settings(2));
        View image = screen.findViewById(R.id.cstm_image);
        float before = screen.getTransform().getScale();
        PointF c = onScreen(450, 300);
        // Fingers 50 px apart spread to 150 px, so the scale should triple; the check allows 10
        // percent of the starting scale.
        pinch(image, c.x, c.y, 50, 150);
        float scale = screen.getTransform().getScale();
        assertEquals(before * 3, scale, before * 0.3);
        // One finger pans the picture; the handle at the line's lower end (450, 450) moves with it
        View handle = screen.findViewById(R.id.reference_view_2);
        long t0 = SystemClock.uptimeMillis();
        // One finger moved 40 px right and 30 px up pans the picture by the same amount.
        image.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, c.x, c.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1000, MotionEvent.ACTION_MOVE, c.x + 40, c.y - 30, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1000, MotionEvent.ACTION_UP, c.x + 40, c.y - 30, 0));
        idle(0);
        assertEquals(c.x + 40, onScreen(450, 300).x, 1);
        assertEquals(c.y - 30, onScreen(450, 300).y, 1);
        PointF end = ((SemanticImageView) handle).getLocationSemantic();
        // The handle's position follows the panned transform.
        assertEquals(onScreen(450, 450).y, end.y, 1);
        // Dragged 60 screen px down, the line grows by 60 / scale picture px; the loupe shows meanwhile
        long t = SystemClock.uptimeMillis();
        // Coordinates are in the handle's own frame, so this is a 60 screen px drag down.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 60, 0));
        View loupe = screen.findViewById(R.id.image_zoomed_preview);
        // The loupe appears only while the finger is down.
        assertTrue(loupe.isShown());
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 60, 0));
        idle(0);
        assertFalse(loupe.isShown());
        click(R.id.rl_next_button);
        tap(new int[]{200, 100}, new int[]{600, 100}, new int[]{600, 400}, new int[]{200, 400});
        click(R.id.rl_next_button);
        click(R.id.rl_next_button);

        Measurement m = saved();
        // The line's lower end at 450 moves down by 60 / scale picture pixels.
        assertEquals(450 + 60 / scale, m.getReferenceY2(), 1.5);
    }

    /** Two fingers put down d0 apart around (x, y), spread to d1 and lifted. */
    private static void pinch(View v, float x, float y, float d0, float d1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Five steps spread the fingers. Step -1 adds the second finger and step 6 lifts it; d is
        // clamped to d0 on the first and d1 on the last.
        int steps = 5;
        for (int s = -1; s <= steps + 1; s++) {
            // For example, from 50 to 150 px, steps 0 to 5 give 50, 70, 90, 110, 130 and 150.
            float d = d0 + (d1 - d0) * Math.max(0, Math.min(steps, s)) / steps;
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // The fingers sit at x - d/2 and x + d/2, so they are exactly d apart around x.
                coords[i].x = x + (i == 0 ? -d : d) / 2;
                coords[i].y = y;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            // Pointer index 1 in the action marks the second finger as the one going down or up.
            int action = s == -1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : s == steps + 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            if (s == -1) {
                // The first finger goes down alone at time t, before the second finger joins.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // Event times run from t + 20 at step -1 to t + 160 at step 6.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (s + 2), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            if (s == steps + 1) {
                // The final UP, with one pointer, lifts the first finger and ends the gesture.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (s + 3), MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        idle(0);
    }
}
