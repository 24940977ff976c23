/*
 * Runs the diameter-measurement tutorial as a numbered step machine. The inherited state field
 * holds the current step number, getStep maps that number to a handler built on first use, and
 * each handler's onEvent reacts to integer event codes by logging analytics and calling goToStep
 * with the next number. Steps 1 and 2 show principle screens. Leaving step 2 also copies a sample
 * picture and opens MeasurePictureActivity with a prepared Measurement, hull points and log
 * circles. Steps 3 to 11 draw hints and arrows on that activity's overlay and advance only on the
 * expected action, which the log steps check by distance to fixed coordinates; step 12 opens
 * PileViewActivity and clears the manager's current tutorial.
 */
package ee.almemex.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Vibrator;

import ee.almemex.MeasurePictureActivity;
import ee.almemex.PileViewActivity;
import ee.almemex.PrincipleShowcaseActivity;
import ee.almemex.R;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.inject.Injector;
import ee.almemex.models.Circle;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.color.Field;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.FileUtils;
import ee.almemex.util.DateFormats;
import ee.almemex.util.AnalyticsTracker;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.Feature;
import ee.almemex.util.features.ToolFeature;
import ee.almemex.color.MeasurementFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handlers are inner classes so they share this object's flags and helper methods; step numbers 1
 * to 12 come from each handler's STEP constant.
 */
public class DiameterTutorial extends TutorialBase {

	/**
	 * Always reports true; the sample measurement started in step 2 does carry hull points in its
	 * tut_hull extra.
	 */
	@Override
	public boolean providesHull() {
		return true;
	}
    /**
     * Set when event 2102 arrives in step 8, and together with logDragged it gates the move to
     * step 9. Both flags are only ever set to true here, so they keep their value for the life of
     * this tutorial object.
     */
    private boolean logEdited = false;
    /**
     * Set by event 2103 in step 8; see logEdited for how the pair is checked.
     */
    private boolean logDragged = false;

    /**
     * Handler fields start null and are created on first request in getStep, so each step keeps
     * one instance per tutorial object.
     */
    private DiameterPrincipleStep principleStep;
    private ReferencePrincipleStep referenceStep;
    private SettingsStep settingsStep;
    private ReferenceStartStep referenceStartStep;
    private MoveRefsStep moveRefsStep;
    private FilterStep filterStep;
    private SelectLogStep selectLogStep;
    private EditLogStep editLogStep;
    private DeleteLogStep deleteLogStep;
    private AddLogStep addLogStep;
    private FinishStep finishStep;
    private PileViewStep pileViewStep;

    /**
     * A new tutorial begins at step 1, the diameter principle screen.
     */
    public DiameterTutorial() {
        state = DiameterPrincipleStep.STEP;
    }

    /**
     * Reports a finished step under the fixed tutorial name diameter; start and PileViewStep use
     * the same name for the begin and complete events.
     */
    private void logEvent(String pEventName) {
        AnalyticsTracker.INSTANCE.logTutorialStepComplete("diameter", pEventName);
    }

    /**
     * Prepares the sample image and measurement, then opens MeasurePictureActivity on them. The
     * picture must be copied before its length is read and before the activity starts, since both
     * use destFile.
     */
    private void startSampleMeasurement(Context pContext) {
        File pictureFolder = new File(PictureFiles.getActivePicturesDir(pContext));
        // Creates the active pictures folder and its parents so the asset copy below has a place
        // to land.
        pictureFolder.mkdirs();
        String destFile = PictureFiles.getActivePicturePath(pContext, null);
        FileUtils.copyAsset(pContext, "Tutorials/diameter.jpg", destFile);

        // The injected formatter supplies the unit conversions for both sizes below.
        MeasurementFormatter formatter = Injector.component().measurementFormatter();
        Field.Diameter pDiameterField = Field.Diameter.INSTANCE;
        Field.Radius pRadiusField = Field.Radius.INSTANCE;
        // Reference size is the formatter's secondary scale for the diameter field, converted to
        // the base unit.
        double startDiameter = formatter.toBaseUnit(formatter.secondaryScale(pDiameterField), pDiameterField);
        // Log length for the single pile: when getUnitSystem() returns 65536 it is fixed at 3.0;
        // otherwise 120 is converted to the base unit through the radius field.
        double endDiameter = formatter.getUnitSystem() == 65536 ? 3.0 : formatter.toBaseUnit(120, pRadiusField);

        // The other properties get fixed values so the tutorial always works on the same sample,
        // with zero coordinates and the current time as capture date.
        Measurement measure = Measurement.createFromContext(pContext);
        measure.setLimitDecrease(1.0);
        measure.setLimitType(2);
        measure.setDeviceAngle(90);
        measure.setDateTaken(System.currentTimeMillis());
        measure.setLatitude(0.0);
        measure.setLongitude(0.0);
        measure.setRefType(0);
        measure.setReferenceSize(startDiameter);
        measure.setTimberTypeId(3);
        measure.setFormula(0);
        measure.setDetectorId(0);
        measure.setGroupId(3);
        measure.setStorageId(null);
        measure.setDiameterCull(null);
        measure.setCaptureType(1);
        measure.setType(1);


        // The single pile carries the timber type also set on the measurement and the log length
        // chosen above.
        Pile main = new Pile();

        main.setTimberTypeId(3);
        main.setLogLength(endDiameter);
        measure.setPiles(new Pile[]{main});

        // Runs after setDateTaken, so the name is the fixed text followed by that same capture
        // time in the file timestamp format.
        measure.setPictureName("Diameter Sample  " + DateFormats.fileTimestampFormat.format(measure.getDateTaken()));
        measure.setExtension("jpg");
        // The image hash field receives the copied file's length as returned by
        // MeasurementFiles.getFileLength.
        measure.setImageHash(MeasurementFiles.getFileLength(destFile));
        measure.setImageId(0);

        Intent data = new Intent(pContext, MeasurePictureActivity.class);
        data.putExtra("measurement", measure);
        data.putExtra("old_image", destFile);

        // Hull points and log circles are read from tutorial assets and passed along; the hit
        // tests in later steps use fixed coordinates on this same sample picture.
        data.putExtra("tut_hull", FileUtils.readPoints(pContext, "Tutorials/diameter_hull.points"));
        data.putExtra("tut_detections", FileUtils.readCircles(pContext, "Tutorials/diameter_logs.circles"));

        // Opens the copied picture as a saved image and limits the screen to the current
        // measurement type.
        data.putExtra("measure_intention", MeasureMode.MEASURE_SAVED_IMAGE);
        data.putExtra("current_measurement_type_only", true);
        pContext.startActivity(data);
    }

    /**
     * Entry point: logs the tutorial start, makes a fresh instance the manager's current tutorial,
     * then opens the same diameter principle screen that step 1's onEnter opens.
     */
    public static void start(Activity pActivity) {
        AnalyticsTracker.INSTANCE.logTutorialBegin("diameter");
        DiameterTutorial tutorial = new DiameterTutorial();
        TutorialManager.getInstance(pActivity).setCurrent(tutorial);

        Intent startPrinciple = new Intent(pActivity, PrincipleShowcaseActivity.class);
        startPrinciple.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.DIAMETER_METHOD);
        pActivity.startActivity(startPrinciple);
    }

    /**
     * Saves version 1 together with the current step number.
     */
    @Override
    public TutorialState createState() {
        return new TutorialState(getVersion(), state);
    }

    /**
     * Only the step number is taken from the saved state; handlers are rebuilt lazily when getStep
     * is next called with it.
     */
    @Override
    protected void restoreState(Activity pActivity, TutorialState pState) {
        state = pState.currentStep;
    }

    /**
     * Closes only the activity passed in.
     */
    @Override
    protected void exitTutorial(Activity pActivity) {
        pActivity.finish();
    }

    /**
     * Returns a new empty list on each call.
     */
    @Override
    public List<Feature> getQueuedTips() {
        return new ArrayList<>();
    }

    /**
     * Builds a fresh modifiable list of thirteen fixed features on each call, so a caller may
     * change it without affecting later calls.
     */
    @Override
    public List<Feature> getTipsToShow() {
        return new ArrayList<Feature>(Arrays.asList(new Feature[]{
                ToolFeature.CAPTURE_MODE_POPUP,
                ToolFeature.SETTINGS_FROM_MEASUREMENT,
                ToolFeature.DEFAULT_HINTS,
                ToolFeature.LOG_ASSORTMENT,
                ToolFeature.HELP_HINTS,
                ToolFeature.SETTINGS_ADVANCED_FIELDS,
                ToolFeature.FILTER_LOGS,
                CoreFeature.PANO_CAPTURE,
                CoreFeature.LOADING_ALGORITHM,
                CoreFeature.QR_DETECTION,
                CoreFeature.CLEAR_ALL_LOGS,
                CoreFeature.QR_REF,
                CoreFeature.MINIMUM_DIAMETER_DETECTION
        }));
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Stored with each saved state by createState.
     */
    public int getVersion() {
        return 1;
    }

    /**
     * Maps a step number to its handler, creating it on first use. Any number outside 1 to 12
     * throws IllegalStateException naming that number, for example a restored step 13.
     */
    @Override
    protected StepHandler getStep(int stepNumber) {
        switch (stepNumber) {
            case DiameterPrincipleStep.STEP:
                if (principleStep == null) principleStep = new DiameterPrincipleStep();
                return principleStep;
            case ReferencePrincipleStep.STEP:
                if (referenceStep == null) referenceStep = new ReferencePrincipleStep();
                return referenceStep;
            case SettingsStep.STEP:
                if (settingsStep == null) settingsStep = new SettingsStep();
                return settingsStep;
            case ReferenceStartStep.STEP:
                if (referenceStartStep == null) referenceStartStep = new ReferenceStartStep();
                return referenceStartStep;
            case MoveRefsStep.STEP:
                if (moveRefsStep == null) moveRefsStep = new MoveRefsStep();
                return moveRefsStep;
            case FilterStep.STEP:
                if (filterStep == null) filterStep = new FilterStep();
                return filterStep;
            case SelectLogStep.STEP:
                if (selectLogStep == null) selectLogStep = new SelectLogStep();
                return selectLogStep;
            case EditLogStep.STEP:
                if (editLogStep == null) editLogStep = new EditLogStep();
                return editLogStep;
            case DeleteLogStep.STEP:
                if (deleteLogStep == null) deleteLogStep = new DeleteLogStep();
                return deleteLogStep;
            case AddLogStep.STEP:
                if (addLogStep == null) addLogStep = new AddLogStep();
                return addLogStep;
            case FinishStep.STEP:
                if (finishStep == null) finishStep = new FinishStep();
                return finishStep;
            case PileViewStep.STEP:
                if (pileViewStep == null) pileViewStep = new PileViewStep();
                return pileViewStep;
            default:
                throw new IllegalStateException("State: " + stepNumber);
        }
    }

    /**
     * Step 1 opens the diameter principle screen on entry. Event 50001 logs the step and moves to
     * step 2, 50002 shows the exit dialog and returns false, and every other code returns true.
     */
    protected class DiameterPrincipleStep implements StepHandler {
        public final static int STEP = 1;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 50001:
                    logEvent("01 - DIAMETER PRINCIPLE");
                    goToStep(pActivity, ReferencePrincipleStep.STEP);
                    return true;
                case 50002:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            Intent startPrinciple = new Intent(pActivity, PrincipleShowcaseActivity.class);
            startPrinciple.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.DIAMETER_METHOD);
            pActivity.startActivity(startPrinciple);
        }
    }

    /**
     * Step 2 shows the reference principle screen. Its 50001 also launches the sample measurement
     * before moving to step 3; the later steps cast the activity they receive to
     * MeasurePictureActivity.
     */
    protected class ReferencePrincipleStep implements StepHandler {
        public final static int STEP = 2;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 50001:
                    logEvent("02 - REF PRINCIPLE");
                    // Starts the sample measurement screen and then makes step 3 current; step 3
                    // waits for that screen's events.
                    startSampleMeasurement(pActivity);
                    goToStep(pActivity, SettingsStep.STEP);
                    return true;
                case 50002:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            Intent startPrinciple = new Intent(pActivity, PrincipleShowcaseActivity.class);
            startPrinciple.putExtra("principle", PrincipleShowcaseActivity.PrincipleType.REFERENCE);
            pActivity.startActivity(startPrinciple);
        }
    }

    /**
     * Step 3 has no entry action. Its hint is drawn when event 2012 arrives, and 4001 moves to
     * step 4; the exit dialog here comes on code 4002 rather than 2014.
     */
    protected class SettingsStep implements StepHandler {
        public final static int STEP = 3;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 4001:
                    logEvent("03 - FIRST SETTINGS");
                    goToStep(pActivity, ReferenceStartStep.STEP);
                    return true;
                case 2012:
                    MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
                    MeasurePictureActivity.Overlay overlay = activity.getOverlay();
                    String text = activity.getString(R.string.tutorial_move_refs);
                    overlay.clearOverlays();
                    // Same hint text, placement values and arrows that step 4 shows for 2012.
                    overlay.showCenterHint(text, 0.25f, 0.85f);
                    overlay.addTutorialArrows(false, R.dimen.xxxl);
                    return true;
                case 4002:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {

        }
    }

    /**
     * Step 4: when called from any activity other than MeasurePictureActivity, every event returns
     * false before the switch is reached.
     */
    protected class ReferenceStartStep implements StepHandler {
        public final static int STEP = 4;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            if (!(pActivity instanceof MeasurePictureActivity)) return false;
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();

            switch (pEventCode) {
                // 2001 logs the step and moves to step 5, where 2000 becomes the advancing event.
                case 2001:
                    logEvent("04 - REF START");
                    goToStep(pActivity, MoveRefsStep.STEP);
                    return true;
                case 2000:
                    return false; //Disable moving of refs
                case 2012:
                    overlay.clearOverlays();
                    String text = activity.getString(R.string.tutorial_move_refs);
                    overlay.showCenterHint(text, 0.25f, 0.85f);
                    overlay.addTutorialArrows(false, R.dimen.xxxl);
                    return true;
                // 2005 also returns false in step 5.
                case 2005:
                    return false;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {

        }
    }

    /**
     * Step 5 places two arrows at fixed coordinates, both at angle -90. Event 2000, which returns
     * false in step 4, now advances to step 6, while 2005 still returns false.
     */
    protected class MoveRefsStep implements StepHandler {
        public final static int STEP = 5;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2005:
                    return false;
                case 2000:
                    logEvent("05 - REF MOVE");
                    goToStep(pActivity, FilterStep.STEP);
                    return true;
                case 2012:
                    // re-enter the current step
                    goToStep(pActivity, MoveRefsStep.STEP);
                    return true;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            String text = activity.getString(R.string.tutorial_move_refs);
            overlay.clearOverlays();
            overlay.showCenterHint(text, 0.25f, 0.85f);
            // Arrows at (730, 352) and (723, 611), both at size xxxl.
            overlay.addArrow(new PointF(730, 352), -90, R.dimen.xxxl);
            overlay.addArrow(new PointF(723, 611), -90, R.dimen.xxxl);
        }
    }

    /**
     * Step 6 outlines the hint polygon read from a tutorial asset and waits for 2003 to move to
     * step 7; 2012 re-runs this step as in step 5.
     */
    protected class FilterStep implements StepHandler {
        public final static int STEP = 6;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2003:
                    logEvent("06 FILTER");
                    goToStep(pActivity, SelectLogStep.STEP);
                    return true;
                case 2012:
                    goToStep(pActivity, FilterStep.STEP);
                    return true;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            overlay.clearOverlays();
            String text = activity.getString(R.string.tutorial_filter);
            overlay.showCenterHint(text, 0.25f, 0.85f);
            overlay.drawPolygonEdges(FileUtils.readPoints(pActivity, "Tutorials/diameter_hull_hint.points"));
        }
    }

    /**
     * Step 7: the user must hit one specific log. 2100 advances only when its location lies within
     * 3 of (638, 735).
     */
    protected class SelectLogStep implements StepHandler {
        public final static int STEP = 7;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2100: {
                    // The location extra is taken from the event args as a PointF.
                    PointF point = (PointF) findExtra(pArgs, "location");
                    PointF logPosition = new PointF(638, 735);
                    // Strict less-than: a tap at (640, 736) is about 2.24 away and counts, while
                    // one exactly 3 away does not.
                    boolean hitLog = GeometryUtils.pointFDistance(point, logPosition) < 3;
                    if (hitLog) {
                        logEvent("07 - LOG SELECT");
                        goToStep(pActivity, EditLogStep.STEP);
                        return true;
                    }
                    // A miss returns false and leaves step 7 current.
                    return false;
                }
                // These codes return false throughout this step.
                case 2004:
                case 2104:
                case 2105:
                    return false;
                case 2012:
                    goToStep(pActivity, SelectLogStep.STEP);
                    return true;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            overlay.clearOverlays();
            String text = activity.getString(R.string.tutorial_select_log);
            overlay.showCenterHint(text, 0.25f, 0.25f);
            // The arrow sits 57 below the hit-test point (638, 735), at angle 0.
            overlay.addArrow(new PointF(638, 792), 0, R.dimen.xxl);
            overlay.setDiameterLabelsVisible(true);
        }
    }

    /**
     * Step 8 needs both 2102 and 2103, in either order. Each branch sets its own flag and then
     * checks both, so only the second of the two events moves to step 9.
     */
    protected class EditLogStep implements StepHandler {
        public final static int STEP = 8;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2100:
                case 2101:
                    return false;
                case 2102:
                    logEdited = true;
                    // Example: 2103 first sets only logDragged, so nothing moves; a later 2102
                    // sets logEdited, both are true, and the step is logged and left.
                    if (logDragged && logEdited) {
                        logEvent("08 - LOG EDIT");
                        goToStep(pActivity, DeleteLogStep.STEP);
                    }
                    return true;
                case 2103:
                    logDragged = true;
                    if (logDragged && logEdited) {
                        logEvent("08 - LOG EDIT");
                        goToStep(pActivity, DeleteLogStep.STEP);
                    }
                    return true;
                case 2104:
                case 2105:
                case 2004:
                    return false;
                case 2012:
                    goToStep(pActivity, EditLogStep.STEP);
                    return true;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            overlay.clearOverlays();
            String hint = activity.getString(R.string.tutorial_edit_log);
            overlay.showCenterHint(hint, 0.25f, 0.25f);
        }
    }

    /**
     * Step 9: 2105 advances to step 10 only when its location is within 3 of (719, 744).
     */
    protected class DeleteLogStep implements StepHandler {
        public final static int STEP = 9;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2004:
                case 2100:
                case 2104:
                    return false;
                case 2105: {
                    PointF point = (PointF) findExtra(pArgs, "location");
                    PointF logPosition = new PointF(719, 744);
                    // Same strict distance test as in step 7, against this step's own point.
                    boolean hitLog = GeometryUtils.pointFDistance(point, logPosition) < 3;
                    if (hitLog) {
                        logEvent("09 - LOG DELETE");
                        goToStep(pActivity, AddLogStep.STEP);
                        return true;
                    }
                    return false;
                }
                case 2012:
                    goToStep(pActivity, DeleteLogStep.STEP);
                    return true;

                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            overlay.clearOverlays();
            String text = activity.getString(R.string.tutorial_delete_detection);
            overlay.showCenterHint(text, 0.75f, 0.25f);
            // Arrow 29 below the hit-test point, at angle 0.
            overlay.addArrow(new PointF(719, 773), 0, R.dimen.xxl);
        }
    }

    /**
     * Step 10: 2104 must land inside a circle of radius 29 around (833, 738). A hit vibrates
     * briefly, draws that circle on the overlay and moves to step 11.
     */
    protected class AddLogStep implements StepHandler {
        public final static int STEP = 10;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();

            switch (pEventCode) {
                case 2100:
                    return false;
                case 2104: {
                    PointF point = (PointF) findExtra(pArgs, "location");
                    // A missing location returns false before any distance is taken.
                    if (point == null) return false;
                    PointF logCenter = new PointF(833, 738);
                    final float logRadius = 29;
                    // Example: a tap at (850, 750) is about 20.8 from the center, inside 29, so it
                    // counts; (870, 738) is 37 away and does not.
                    if (GeometryUtils.pointFDistance(point, logCenter) < logRadius) {
                        logEvent("10 - LOG ADD");
                        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 50 milliseconds.
                        vibrator.vibrate(50);
                        // The circle uses the same center, truncated to int, and the test radius,
                        // so the drawn log matches the accepted area.
                        Circle circle = new Circle((int) logCenter.x, (int) logCenter.y, logRadius);
                        overlay.addCircle(circle);
                        goToStep(pActivity, FinishStep.STEP);
                    }
                    // Returns false on a hit as well as on a miss; only the step change above
                    // marks success.
                    return false;
                }
                case 2105:
                    return false;
                case 2012:
                    goToStep(pActivity, AddLogStep.STEP);
                    return true;
                case 2004:
                    return false;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            overlay.clearOverlays();
            String text = activity.getString(R.string.tutorial_add_log);
            overlay.showCenterHint(text, 0.75f, 0.25f);
            // The arrow point (833, 767) lies on the bottom edge of the accepted circle: 738 + 29
            // = 767.
            overlay.addArrow(new PointF(833, 767), 0, R.dimen.xxl);
            // On phones the view is centered on the target circle.
            if (DeviceUtils.isPhone(pActivity)) overlay.centerOn(new PointF(833, 738));
        }
    }

    /**
     * Step 11: 2004, which returns false in steps 7 to 10, now logs the end of editing and moves
     * to step 12.
     */
    protected class FinishStep implements StepHandler {
        public final static int STEP = 11;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2004:
                    logEvent("11 - FINISH EDITING");
                    goToStep(pActivity, PileViewStep.STEP);
                    return true;
                case 2012:
                    goToStep(pActivity, FinishStep.STEP);
                    return true;
                case 2014:
                    showExitDialog(pActivity, pArgs);
                    return false;
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
            MeasurePictureActivity activity = (MeasurePictureActivity) pActivity;
            MeasurePictureActivity.Overlay overlay = activity.getOverlay();
            overlay.clearOverlays();

            String message = activity.getString(R.string.tutorial_finish_measurement);
            overlay.showCenterHint(message, 0.25f, 0.25f);
        }
    }

    /**
     * Step 12 has no entry action; every code returns true, and only 2018 acts.
     */
    protected class PileViewStep implements StepHandler {
        public final static int STEP = 12;

        @Override
        public boolean onEvent(int pEventCode, Activity pActivity, EventArg... pArgs) {
            switch (pEventCode) {
                case 2018: {
                    // The measurement comes from the event's measurement extra and is passed on to
                    // PileViewActivity.
                    Measurement measure = (Measurement) findExtra(pArgs, "measurement");

                    Intent picassoZoom = new Intent(pActivity, PileViewActivity.class);
                    picassoZoom.putExtra("measurement", measure);
                    pActivity.startActivity(picassoZoom);
                    // Clearing the manager's current tutorial ends this flow before completion is
                    // logged.
                    TutorialManager.getInstance(pActivity).setCurrent(null);

                    AnalyticsTracker.INSTANCE.logTutorialComplete("diameter");
                    return true;
                }
            }
            return true;
        }

        @Override
        public void onEnter(Activity pActivity) {
        }
    }

}
