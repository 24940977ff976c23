/*
 * Drives each tutorial through activities built by Robolectric. open() builds a screen, and next()
 * opens whichever activity the app last asked to start. The click, drag and press helpers send
 * input and then run the main looper. After every action expect() compares TutorialManager's
 * current tutorial state with a step number, and the centre pane's last child with a hint string.
 * The fields controller and screen hold the current activity and are replaced by each open(), so
 * helpers act on the most recently opened screen. The last test saves state, clears singletons and
 * reopens screens to follow the tutorial across process deaths.
 */
package ee.almemex.tutorial;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.almemex.IntroTutorialSelectionActivity;
import ee.almemex.LauncherActivity;
import ee.almemex.MeasurePictureActivity;
import ee.almemex.NewProcess;
import ee.almemex.PileViewActivity;
import ee.almemex.PrincipleShowcaseActivity;
import ee.almemex.R;
import ee.almemex.TestAccounts;
import ee.almemex.TutorialSelectionActivity;
import ee.almemex.capture.GpuShadow;
import ee.almemex.measure.MeasuringScreen;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.StoragePaths;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ee.almemex.NewProcess.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorials as a user goes through them: started from the tutorial lists, through the slides, the
 * sample measurement's settings, the measuring screen's gestures on the sample picture and the saved
 * measurement's screen. Each action on a screen must bring the tutorial to the step it completes, with
 * that step's hint over the picture. A landscape phone screen, as the measuring screen is used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuShadow.class, qualifiers = "w640dp-h360dp-land-xhdpi")
public class TutorialsTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the current screen, kept so a test can pause, save and stop it.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The screen every helper acts on; next() replaces it, and for the measuring screen sets it
     * back after the settings screen.
     */
    private Activity screen;

    /**
     * Like Runnable but allowed to throw, so next and proceed can be passed as method references.
     */
    interface Action {
        void run() throws Exception;
    }

    /** What a process's end takes with it: the tutorial held in memory and its features (each test is a new process). */
    @Before
    public void signedIn() throws Exception {
        TestAccounts.signIn(app, "Oak Ltd");
        // Storage permissions are granted before any screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private TutorialBase tutorial() {
        // Null when no tutorial runs; expect() counts that as step 0.
        return TutorialManager.getInstance(app).getCurrent();
    }

    /** Does the action, then the tutorial is at the given step (0: it has ended) with the given hint shown (0: any). */
    private void expect(int step, int hint, Action action) throws Exception {
        action.run();
        // state is the tutorial's step number, and a null tutorial counts as step 0.
        assertEquals(step, tutorial() == null ? 0 : tutorial().state);
        // A hint of 0 skips the hint check entirely.
        if (hint != 0) {
            ViewGroup pane = screen.findViewById(R.id.layout_center_pane);
            // The hint is taken as the pane's last child, the most recently added view, and must
            // be a shown TextView with the expected text.
            TextView shown = (TextView) pane.getChildAt(pane.getChildCount() - 1);
            assertEquals(app.getString(hint), shown.getText().toString());
            assertTrue(shown.isShown());
        }
    }

    private void open(Class<? extends Activity> type, Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(type, intent);
        // setup(saved) rebuilds the screen from a saved Bundle, as after process death; setup()
        // starts it fresh.
        if (saved == null) controller.setup(); else controller.setup(saved);
        screen = controller.get();
    }

    /**
     * Opens the screen the app started last. The measuring screen opens on its settings first: they are
     * saved as they are, and the picture is drawn until it has loaded.
     */
    private void next() throws Exception {
        // Pending main-looper work runs first, so the start request is recorded before it is read.
        idle(0);
        // getNextStartedActivity consumes the intent, so each started screen is opened once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent, null);
        if (screen instanceof MeasurePictureActivity) {
            MeasurePictureActivity measuring = (MeasurePictureActivity) screen;
            // peek leaves the settings intent queued: the recursive next() opens it as a screen,
            // and it is also kept here as the request the result answers.
            Intent settings = shadowOf(app).peekNextStartedActivity();
            next();
            // Saving the settings unchanged produces a result code and intent, which are delivered
            // to the measuring screen as the settings screen's result.
            click(R.id.rl_save_button);
            shadowOf(measuring).receiveResult(settings, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            // The recursive next() made the settings screen current, so screen is set back to the
            // measuring screen.
            screen = measuring;
            // Drawing continues until isLocked returns true, so the gestures below meet a loaded
            // picture.
            MeasuringScreen.drawUntil(measuring, 100, measuring::isLocked);
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every click ends by running pending main-looper work, so what it posts is done before
        // the next check.
        idle(0);
    }

    private void proceed() throws Exception {
        click(R.id.btn_continue);
        next();
    }

    private void nextStep() {
        click(R.id.rl_next_button);
    }

    private static MotionEvent touch(long down, int action, float x, float y) {
        // down is the gesture's start and the event time is now, so all events of one gesture
        // share a down time; meta state is 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Down at (0, 0), one move to (dx, dy) and up there, in the view's coordinates;
     * drag(R.id.reference_view_1, 30, 40) ends 30 right and 40 down of its start.
     */
    private void drag(int id, float dx, float dy) {
        View view = screen.findViewById(id);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 0, 0));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, dx, dy));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, dx, dy));
        idle(0);
    }

    /** A finger on the picture at a point of the picture, held for the given time. */
    private void press(float x, float y, long ms) {
        View image = screen.findViewById(R.id.cstm_image);
        // x and y are picture coordinates; getTransform maps them into view coordinates, so the
        // touch lands on that point of the picture.
        PointF at = ((MeasurePictureActivity) screen).getTransform().mapPointF(new PointF(x, y));
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, at.x, at.y));
        // The finger is held for ms of main-looper time, so press(..., 50) and press(..., 1000)
        // differ only in how long it stays down.
        idle(ms);
        image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, at.x, at.y));
        idle(1000);
    }

    /**
     * Counts only direct children of the camera view with that id that are shown, so hidden ones
     * do not count.
     */
    private int count(int id) {
        int n = 0;
        ViewGroup camera = screen.findViewById(R.id.rl_camera_view);
        for (int i = 0; i < camera.getChildCount(); i++) {
            if (camera.getChildAt(i).getId() == id && camera.getChildAt(i).isShown()) n++;
        }
        return n;
    }

    /** The saved measurement's screen explains itself at once; closing it ends the tutorial. */
    private void finishOnTheSavedMeasurement(int step) throws Exception {
        // The step is unchanged while the saved measurement's screen opens; closing its dialog
        // then ends the tutorial (step 0) and finishes the screen.
        expect(step, 0, this::next);
        assertTrue(screen instanceof PileViewActivity);
        Dialog explained = ShadowDialog.getLatestDialog();
        assertTrue(explained.isShowing());
        assertEquals(app.getString(R.string.finish_tutorial), ((TextView) explained.findViewById(R.id.popup_title)).getText().toString());
        expect(0, 0, () -> click(R.id.btn_close));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void diameterTutorialFromTheTutorialList() throws Exception {
        open(TutorialSelectionActivity.class, null, null);
        // The short tutorial entry of this list starts a DiameterTutorial at step 1.
        expect(1, 0, () -> { click(R.id.rl_short_tutorial); next(); });
        assertTrue(tutorial() instanceof DiameterTutorial);
        expect(2, 0, this::proceed);
        // Steps need not go one at a time: this continue moves from 2 to 4.
        expect(4, R.string.tutorial_move_refs, this::proceed);
        assertEquals(2, count(R.id.tutorial_arrow));
        expect(5, R.string.tutorial_move_refs, () -> drag(R.id.reference_view_1, 30, 40));
        expect(6, R.string.tutorial_filter, this::nextStep);
        expect(7, R.string.tutorial_select_log, this::nextStep);
        // A 50 ms press at picture point (638, 735) reaches step 8; dragging the diameter marker
        // leaves it there, while moving the position marker gives step 9.
        expect(8, R.string.tutorial_edit_log, () -> press(638, 735, 50));
        expect(8, R.string.tutorial_edit_log, () -> drag(R.id.diameterMarker, 10, 0));
        expect(9, R.string.tutorial_delete_detection, () -> drag(R.id.positionMarker, 5, 5));
        // Held presses of 1000 ms move from 9 to 10, then from 10 to 11.
        expect(10, R.string.tutorial_add_log, () -> press(719, 744, 1000));
        expect(11, R.string.tutorial_finish_measurement, () -> press(833, 738, 1000));
        // Here the last next arrow ends the tutorial before the saved measurement opens; the other
        // tutorials end when that screen's dialog is closed.
        expect(0, 0, this::nextStep);
        next();
        assertTrue(screen instanceof PileViewActivity);
    }

    @Test
    public void shortTutorialFromTheIntroListMarksTheIntroDone() throws Exception {
        open(IntroTutorialSelectionActivity.class, null, null);
        // The intro list's first entry starts the short tutorial, and its second the manual
        // coefficient one.
        expect(1, 0, () -> { ((ViewGroup) screen.findViewById(R.id.ll_tutorials)).getChildAt(0).performClick(); next(); });
        assertTrue(tutorial() instanceof ShortTutorial);
        expect(3, R.string.tutorial_move_refs, this::proceed);
        assertEquals(1, count(R.id.finger_ref_1));
        assertEquals(1, count(R.id.finger_ref_2));
        expect(4, R.string.tutorial_move_refs, () -> drag(R.id.reference_view_1, 30, 40));
        expect(5, R.string.tutorial_short_filter, this::nextStep);
        assertEquals(1, count(R.id.finger_hull_target));
        expect(6, R.string.tutorial_short_last_step, this::nextStep);
        // From 6 the next arrow goes to 8, the step the saved measurement's screen opens at.
        expect(8, 0, this::nextStep);
        finishOnTheSavedMeasurement(8);
        // Finishing from the intro list sets intro_completed and starts LauncherActivity.
        assertTrue(PreferencesProvider.getDefaultPreferences(app).getBoolean("intro_completed", false));
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manualCoefficientTutorialFromTheIntroList() throws Exception {
        open(IntroTutorialSelectionActivity.class, null, null);
        expect(1, 0, () -> { ((ViewGroup) screen.findViewById(R.id.ll_tutorials)).getChildAt(1).performClick(); next(); });
        assertTrue(tutorial() instanceof ManualCoefTutorial);
        expect(3, R.string.coef_tutorial_edit_logs_press_next_hint, this::proceed);
        expect(4, R.string.coef_tutorial_add_points_hint, this::nextStep);
        // Four short presses at the corners of a rectangle in picture points, from about (795,
        // 645) to (1228, 1078), each move one step, from 4 to 8.
        expect(5, R.string.coef_tutorial_add_points_hint, () -> press(800, 647, 50));
        expect(6, R.string.coef_tutorial_add_points_hint, () -> press(1223, 645, 50));
        expect(7, R.string.coef_tutorial_add_points_hint, () -> press(1228, 1078, 50));
        expect(8, R.string.coef_tutorial_add_points_press_next_hint, () -> press(795, 1075, 50));
        expect(9, R.string.coef_tutorial_move_points_press_next_hint, this::nextStep);
        expect(10, 0, this::nextStep);
        finishOnTheSavedMeasurement(10);
    }

    @Test
    public void autoCoefficientTutorialFromTheTutorialList() throws Exception {
        open(TutorialSelectionActivity.class, null, null);
        expect(1, 0, () -> { click(R.id.ll_auto_coef_tutorial); next(); });
        assertTrue(tutorial() instanceof AutoCoefTutorial);
        expect(3, R.string.tutorial_move_refs, this::proceed);
        expect(4, R.string.tutorial_move_refs, () -> drag(R.id.reference_view_1, 30, 40));
        expect(5, R.string.coef_tutorial_edit_logs_press_next_hint, this::nextStep);
        expect(6, R.string.coef_tutorial_edit_contour_press_next_hint, this::nextStep);
        // From 6 the next arrow goes straight to 8.
        expect(8, 0, this::nextStep);
        finishOnTheSavedMeasurement(8);
    }

    @Test
    public void backOnTheMeasuringScreenOffersToLeaveTheTutorial() throws Exception {
        open(TutorialSelectionActivity.class, null, null);
        click(R.id.ll_manual_coef_tutorial);
        next();
        proceed();
        click(R.id.button_back);
        // Back does not leave the screen at once: the tutorial stays at step 3 until the dialog's
        // positive button clears it and finishes the screen.
        assertFalse(screen.isFinishing());
        assertEquals(3, tutorial().state);
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_positive).performClick();
        assertNull(tutorial());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTutorialOutlivesItsProcessUntilTheLauncherResetsIt() throws Exception {
        open(TutorialSelectionActivity.class, null, null);
        click(R.id.rl_short_tutorial);
        next();
        proceed();
        Bundle saved = new Bundle();
        // Pause, save and stop in the order the system uses before a process can die; the
        // tutorial's state file must exist afterwards.
        controller.pause().saveInstanceState(saved).stop();
        File state = new File(StoragePaths.getTutorialStatePath(app));
        assertTrue(state.exists());

        // Clearing singletons drops the in-memory tutorial, so the tutorial found after reopening
        // comes from the saved state.
        NewProcess.clearSingletons();
        // Reopened with the previous screen's intent and the saved bundle.
        open(PrincipleShowcaseActivity.class, screen.getIntent(), saved);
        assertTrue(tutorial() instanceof DiameterTutorial);
        assertEquals(2, tutorial().state);
        // HELP_HINTS reads as off in the restored process.
        assertFalse(FeatureRegistry.isFeatureEnabled(ToolFeature.HELP_HINTS));
        expect(4, R.string.tutorial_move_refs, this::proceed);

        // A new version starts: its launcher drops the tutorial and its saved state
        PreferencesProvider.getDefaultPreferences(app).edit().putBoolean("first_launch", false).commit();
        NewProcess.clearSingletons();
        // With first_launch false, the launcher opened in a fresh process drops the tutorial and
        // deletes its state file.
        open(LauncherActivity.class, null, null);
        assertNull(tutorial());
        assertFalse(state.exists());
    }
}
