/*
 * Runs a guided tutorial for automatic measurement on a bundled sample picture, as a state machine
 * over eight integer states. The static start method registers a fresh instance as the current
 * tutorial and opens the intro showcase. Activities then pass numbered events to the handler that
 * getStep returns for the current state, and each handler calls goToStep when it sees its own
 * completion event. The intro handler builds the sample Measurement and opens
 * MeasurePictureActivity, the middle handlers draw hints on that activity's overlay, and the save
 * handler carries the saved measurement into PileViewActivity, where the finish handler ends the
 * tutorial.
 */
package ee.almemex.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.PileViewActivity;
import ee.almemex.PrincipleShowcaseActivity;
import ee.almemex.R;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.DateFormats;
import ee.almemex.util.FileUtils;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.ToolFeature;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutoCoefTutorial extends TutorialBase {

    /**
     * Fixed points shared by SettingsStep, ReferenceStep and MoveRefsStep; finger hints and arrows
     * are drawn at these same two positions in every one of those steps.
     */
    private static final PointF refPoint1 = new PointF(1449, 1124);
    private static final PointF refPoint2 = new PointF(1460, 1516);

    /**
     * Every new instance begins at INTRO; restoreState may overwrite this later.
     */
    public AutoCoefTutorial() {
        state = AutoCoef.INTRO;
    }

    /**
     * State values run 1 to 8 in the order the handlers advance through them; getStep maps each
     * one to its handler and throws on any other value.
     */
    private static final class AutoCoef {
        static final int INTRO = 1;
        static final int SETTINGS = 2;
        static final int REFERENCE = 3;
        static final int REFERENCE_PRESS_NEXT = 4;
        static final int EDIT_LOGS = 5;
        static final int EDIT_CONTOUR = 6;
        static final int WAIT_FOR_SAVE = 7;
        static final int FINISH_PRESS_PREVIOUS = 8;
    }

    /**
     * Tags each step with the key "auto_coef", the same key that start uses for the begin event
     * and FinishStep uses for the completion event.
     */
    private void logStep(String step) {
        AnalyticsTracker.INSTANCE.logTutorialStepComplete("auto_coef", step);
    }

    @Override
    public TutorialState createState() {
        // Packs the step count and the current state; restoreState reads back only currentStep, so
        // saving and restoring returns the tutorial to the same state.
        return new TutorialState(getStepCount(), state);
    }

    @Override
    public List<Feature> getQueuedTips() {
        return new ArrayList<>();
    }

    @Override
    public List<Feature> getTipsToShow() {
        // Builds a new ArrayList on each call, so a caller that changes the returned list does not
        // affect later calls.
        return new ArrayList<Feature>(Arrays.asList(
                ToolFeature.SETTINGS_FROM_MEASUREMENT,
                ToolFeature.DEFAULT_HINTS,
                ToolFeature.LOG_ASSORTMENT,
                ToolFeature.HELP_HINTS,
                ToolFeature.SETTINGS_ADVANCED_FIELDS,
                ToolFeature.CHANGE_REF_TYPE,
                ToolFeature.CHANGE_AUTO_CONTOUR_CHECKBOX,
                ToolFeature.FILTER_LOGS,
                CoreFeature.LOADING_ALGORITHM,
                CoreFeature.QR_DETECTION,
                CoreFeature.CLEAR_ALL_LOGS,
                CoreFeature.QR_REF,
                CoreFeature.MINIMUM_DIAMETER_DETECTION
        ));
    }

    @Override
    protected StepHandler getStep(int newState) {
        // Each handler is created the first time its state is requested and then cached in its
        // field, so a state that is visited again reuses the same handler object.
        switch (newState) {
            case AutoCoef.INTRO:
                if (introStep == null)
                    introStep = new IntroStep();
                return introStep;
            case AutoCoef.SETTINGS:
                if (settingsStep == null)
                    settingsStep = new SettingsStep();
                return settingsStep;
            case AutoCoef.REFERENCE:
                if (referenceStep == null)
                    referenceStep = new ReferenceStep();
                return referenceStep;
            case AutoCoef.REFERENCE_PRESS_NEXT:
                if (moveRefsStep == null)
                    moveRefsStep = new MoveRefsStep();
                return moveRefsStep;
            case AutoCoef.EDIT_LOGS:
                if (editLogsStep == null)
                    editLogsStep = new EditLogsStep();
                return editLogsStep;
            case AutoCoef.EDIT_CONTOUR:
                if (editContourStep == null)
                    editContourStep = new EditContourStep();
                return editContourStep;
            case AutoCoef.WAIT_FOR_SAVE:
                if (waitSaveStep == null)
                    waitSaveStep = new WaitSaveStep();
                return waitSaveStep;
            case AutoCoef.FINISH_PRESS_PREVIOUS:
                if (finishStep == null)
                    finishStep = new FinishStep();
                return finishStep;
        }
        throw new IllegalStateException("State: " + newState);
    }

    @Override
    protected void exitTutorial(Activity activity) {
        // Only finishes the given activity; unlike the completion path in FinishStep, it does not
        // clear TutorialManager's current tutorial.
        activity.finish();
    }

    @Override
    protected void restoreState(Activity activity, TutorialState state) {
        // Only the step index is restored, and the handler fields stay as they are, so getStep
        // creates or reuses handlers for the restored state on demand.
        this.state = state.currentStep;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    public int getStepCount() {
        return 5;
    }

    /**
     * These stay null until getStep first asks for their state. None of the handler classes has
     * fields of its own, so reusing one instance carries nothing over between visits.
     */
    private IntroStep introStep;
    private SettingsStep settingsStep;
    private ReferenceStep referenceStep;
    private MoveRefsStep moveRefsStep;
    private EditLogsStep editLogsStep;
    private EditContourStep editContourStep;
    private WaitSaveStep waitSaveStep;
    private FinishStep finishStep;

    protected class IntroStep implements StepHandler {

        @Override
        public void onEnter(Activity activity) {
            // Opens the same intro showcase, with the same principle extra, that start opens.
            Intent intent = new Intent(activity, PrincipleShowcaseActivity.class);
            intent.putExtra("principle",
                    PrincipleShowcaseActivity.PrincipleType.AUTO_COEF_TUTORIAL_INTRO);
            activity.startActivity(intent);
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            switch (event) {
                // Order matters here: the sample measurement activity is launched first, then the
                // showcase is finished, and only then does the state move to SETTINGS, whose
                // handler expects events from MeasurePictureActivity.
                case 50001:
                    logStep("01 - INTRO");
                    startSampleMeasurement(activity);
                    activity.finish();
                    goToStep(activity, AutoCoef.SETTINGS);
                    return true;
                case 50002:
                    // Exit requests across all steps go through showExitDialog with the event
                    // arguments and answer false; unhandled events answer true with no action.
                    showExitDialog(activity, args);
                    return false;
            }
            return true;
        }
    }

    protected class SettingsStep implements StepHandler {
        /**
         * Nothing is drawn on entry; the reference hints appear only when event 2012 arrives.
         */
        @Override
        public void onEnter(Activity activity) {
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            switch (event) {
                // Advances to REFERENCE without touching the overlay, so whatever event 2012 drew
                // stays on screen.
                case 4001:
                    logStep("02 - SETTINGS");
                    goToStep(activity, AutoCoef.REFERENCE);
                    return true;
                case 4002:
                    showExitDialog(activity, args);
                    return false;
                case 2012:
                    // The cast assumes event 2012 comes from MeasurePictureActivity; any other
                    // activity would throw ClassCastException here.
                    MeasurePictureActivity mpa = (MeasurePictureActivity) activity;
                    MeasurePictureActivity.Overlay overlay = mpa.getOverlay();
                    // Clearing first keeps earlier hints from piling up before the text, arrows
                    // and two finger hints at refPoint1 and refPoint2 are drawn.
                    overlay.clearOverlays();
                    overlay.showCenterHint(mpa.getString(R.string.tutorial_move_refs), 0.25f, 0.85f);
                    overlay.addTutorialArrows(false, R.dimen.xxxl);
                    overlay.showFingerRefHints(refPoint1, refPoint2);
                    return true;
            }
            return true;
        }
    }

    protected class ReferenceStep implements StepHandler {
        @Override
        public void onEnter(Activity activity) {

        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            // Events from any other activity answer false before the overlay is read. The later
            // steps do not check this; they cast unconditionally.
            if (!(activity instanceof MeasurePictureActivity))
                return false;

            MeasurePictureActivity mpa = (MeasurePictureActivity) activity;
            MeasurePictureActivity.Overlay overlay = mpa.getOverlay();

            switch (event) {
                case 2014:
                    showExitDialog(activity, args);
                    return false;
                // Events 2000 and 2005 answer false and do nothing else in this state; 2000
                // becomes the completion event only in MoveRefsStep.
                case 2000:
                    return false;
                case 2005:
                    return false;
                case 2015:
                    // 2015 and 2016 choose which of the two finger hint views, finger_ref_1 or
                    // finger_ref_2, the overlay uses.
                    overlay.setFingerHintMode(R.id.finger_ref_1);
                    return false;
                case 2016:
                    overlay.setFingerHintMode(R.id.finger_ref_2);
                    return false;
                case 2012:
                    // Repeats SettingsStep's drawing, so the same hints appear whichever of the
                    // two states receives event 2012.
                    overlay.clearOverlays();
                    overlay.showCenterHint(mpa.getString(R.string.tutorial_move_refs), 0.25f, 0.85f);
                    overlay.addTutorialArrows(false, R.dimen.xxxl);
                    overlay.showFingerRefHints(refPoint1, refPoint2);
                    return true;
                case 2001:
                    // Event 2001 completes this state and moves to REFERENCE_PRESS_NEXT.
                    logStep("03 - RE");
                    goToStep(activity, AutoCoef.REFERENCE_PRESS_NEXT);
                    return true;
            }
            return true;
        }
    }

    protected class MoveRefsStep implements StepHandler {
        @Override
        public void onEnter(Activity activity) {
            // Replaces the arrows and finger hints of the previous state with two arrows, one at
            // each reference point, rotated -90, under the same center text.
            MeasurePictureActivity mpa = (MeasurePictureActivity) activity;
            MeasurePictureActivity.Overlay overlay = mpa.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(mpa.getString(R.string.tutorial_move_refs), 0.25f, 0.85f);
            overlay.addArrow(refPoint1, -90, R.dimen.xxxl);
            overlay.addArrow(refPoint2, -90, R.dimen.xxxl);
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            // Casts without the instanceof guard that ReferenceStep uses, so this state assumes
            // every event comes from MeasurePictureActivity.
            MeasurePictureActivity.Overlay overlay = ((MeasurePictureActivity)activity).getOverlay();

            switch (event) {
                case 2014:
                    showExitDialog(activity, args);
                    return false;
                case 2005:
                    return false;
                case 2015:
                    overlay.setFingerHintMode(R.id.finger_ref_1);
                    return false;
                case 2016:
                    overlay.setFingerHintMode(R.id.finger_ref_2);
                    return false;
                // Event 2000 is the completion event here. The finger hint is hidden before the
                // state changes so that it does not stay visible during EDIT_LOGS.
                case 2000:
                    logStep("04 - REF_PRESS_NEXT");
                    overlay.hideFingerHint();
                    goToStep(activity, AutoCoef.EDIT_LOGS);
                    return true;
            }
            return true;
        }
    }

    protected class EditLogsStep implements StepHandler {
        @Override
        public void onEnter(Activity activity) {
            // Clears the reference arrows and shows the log-editing hint, which is placed at
            // 0.25f, 0.25f rather than at the 0.85f used by the reference hints.
            MeasurePictureActivity mpa = (MeasurePictureActivity) activity;
            MeasurePictureActivity.Overlay overlay = mpa.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(mpa.getString(R.string.coef_tutorial_edit_logs_press_next_hint), 0.25f, 0.25f);
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            MeasurePictureActivity.Overlay overlay = ((MeasurePictureActivity)activity).getOverlay();

            switch (event) {
                case 2014:
                    showExitDialog(activity, args);
                    return false;
                // The overlay is cleared before the move to EDIT_CONTOUR; that state's onEnter
                // clears again and then draws its own hint.
                case 2004:
                    logStep("05 - EDIT_LOGS");
                    overlay.clearOverlays();
                    goToStep(activity, AutoCoef.EDIT_CONTOUR);
                    return true;
            }
            return true;
        }
    }

    protected class EditContourStep implements StepHandler {
        @Override
        public void onEnter(Activity activity) {
            // Same pattern as EditLogsStep: clear the overlay, then show one center hint with the
            // contour-editing text.
            MeasurePictureActivity mpa = (MeasurePictureActivity) activity;
            MeasurePictureActivity.Overlay overlay = mpa.getOverlay();
            overlay.clearOverlays();
            overlay.showCenterHint(mpa.getString(R.string.coef_tutorial_edit_contour_press_next_hint), 0.25f, 0.25f);
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            MeasurePictureActivity.Overlay overlay = ((MeasurePictureActivity)activity).getOverlay();

            switch (event) {
                case 2014:
                    showExitDialog(activity, args);
                    return false;
                // Event 2006 completes this state. The overlay is left empty while the tutorial
                // waits for the save event.
                case 2006:
                    logStep("06 - EDIT_CONTOUR");
                    overlay.clearOverlays();
                    goToStep(activity, AutoCoef.WAIT_FOR_SAVE);
                    return true;
            }
            return true;
        }
    }

    protected class WaitSaveStep implements StepHandler {
        @Override
        public void onEnter(Activity activity) {
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            switch (event) {
                // Event 2018 must carry a "measurement" argument, which findExtra looks up among
                // args. The measurement is handed to PileViewActivity with short_tutorial set, the
                // measuring activity is finished, and the state moves to FINISH_PRESS_PREVIOUS.
                // Unlike the other advancing cases, this one returns false.
                case 2018:
                    logStep("07 - WAIT_FOR_SAVE");
                    Measurement measurement = (Measurement) findExtra(args, "measurement");
                    Intent intent = new Intent(activity, PileViewActivity.class);
                    intent.putExtra("measurement", measurement);
                    intent.putExtra("short_tutorial", true);
                    activity.startActivity(intent);
                    activity.finish();
                    goToStep(activity, AutoCoef.FINISH_PRESS_PREVIOUS);
                    return false;
            }
            return true;
        }
    }

    protected class FinishStep implements StepHandler {
        @Override
        public void onEnter(Activity activity) {
        }

        @Override
        public boolean onEvent(int event, Activity activity, EventArg... args) {
            switch (event) {
                case 70001:
                    // Assumes event 70001 comes from PileViewActivity and shows the finish title
                    // and the results hint there.
                    PileViewActivity pileViewActivity = (PileViewActivity) activity;
                    pileViewActivity.showMeasureTutorial(pileViewActivity.getString(R.string.finish_tutorial),
                            pileViewActivity.getString(R.string.coef_tutorial_view_results_hint));
                    return false;
                case 70002:
                    showExitDialog(activity, args);
                    return false;
                case 70003:
                    // Completion logs the analytics event, then setCurrent(null) removes this
                    // tutorial from TutorialManager, undoing the registration done in start, and
                    // then the activity is finished.
                    AnalyticsTracker.INSTANCE.logTutorialComplete("auto_coef");
                    TutorialManager.getInstance(activity).setCurrent(null);
                    activity.finish();
                    return false;
            }
            return true;
        }
    }

    private void startSampleMeasurement(Context context) {

        // The pictures directory is created before the asset is written, so the target path has a
        // parent directory.
        new File(PictureFiles.getActivePicturesDir(context)).mkdirs();
        String path = PictureFiles.getActivePicturePath(context, null);

        // The copy has to happen before getFileLength below, because the image hash is taken from
        // the file written here.
        FileUtils.saveAssetAsJpeg(context, "Tutorials/auto_coef.jpeg", path);

        // Apart from the date taken, which is the current time, every field gets a fixed value, so
        // each run of the tutorial measures the same sample setup.
        Measurement measurement = Measurement.createFromContext(context);
        measurement.setType(4);
        measurement.setRefType(0);
        measurement.setUseAutoContour(true);

        measurement.setReferenceSize(1.0);
        measurement.setLimitDecrease(1.0);
        measurement.setLimitType(2);
        measurement.setDeviceAngle(90);
        measurement.setDateTaken(System.currentTimeMillis());
        measurement.setLatitude(0d);
        measurement.setLongitude(0d);

        measurement.setTimberTypeId(3);
        measurement.setFormula(0);
        measurement.setGroupId(3);

        measurement.setStorageId(null);
        measurement.setCaptureType(1);

        // The single pile uses timber type 3, matching the measurement, and a log length of 3.0.
        Pile pile = new Pile();
        pile.setTimberTypeId(3);
        pile.setLogLength(3.);

        measurement.setPiles(new Pile[]{pile});
        // The name ends with the dateTaken set above, formatted by fileTimestampFormat, so two
        // runs started at different times get different names.
        measurement.setPictureName("Automatic Density Sample " + " " +
                DateFormats.fileTimestampFormat.format(measurement.getDateTaken()));
        measurement.setExtension("jpg");
        // The image hash is the byte length of the copied JPEG at path.
        measurement.setImageHash(MeasurementFiles.getFileLength(path));
        measurement.setImageId(0);
        Intent intent = new Intent(context, MeasurePictureActivity.class);
        intent.putExtra("measurement", measurement);
        intent.putExtra("old_image", path);
        // Precomputed detections are read from a bundled circles asset and passed with the picture
        // path. The saved-image intention and the current_measurement_type_only flag are passed as
        // well.
        intent.putExtra("tut_detections", FileUtils.readCircles(context, "Tutorials/auto_coef_logs.circles"));
        intent.putExtra("measure_intention", MeasureMode.MEASURE_SAVED_IMAGE);
        intent.putExtra("current_measurement_type_only", true);
        context.startActivity(intent);
    }

    /**
     * Entry point for the tutorial. A fresh instance, starting at INTRO, is registered as current
     * before the showcase opens, and the begin event uses the same "auto_coef" key as the step and
     * completion events.
     */
    public static void start(Activity context) {
        AnalyticsTracker.INSTANCE.logTutorialBegin("auto_coef");
        TutorialManager.getInstance(context).setCurrent(new AutoCoefTutorial());
        Intent intent = new Intent(context, PrincipleShowcaseActivity.class);
        intent.putExtra("principle",
                PrincipleShowcaseActivity.PrincipleType.AUTO_COEF_TUTORIAL_INTRO);
        context.startActivity(intent);
    }
}
